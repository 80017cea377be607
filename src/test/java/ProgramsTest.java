/*
 * Runs the four console programs in-process through their main methods, captures what each prints
 * to System.out, and checks the printed messages and the TSR files they write. Three of the four
 * tests stamp a file first, because verification and parsing need a stored TSR. The proxy test
 * also depends on the HTTP proxy on port 8888 and on its log under target growing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import kronos.asn1.TSR;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the four console programs as the README does, against the TSA stand-in and tinyproxy that
 * stubs/start.sh started.
 */
public class ProgramsTest {

	static final String P12 = "keyStorePath/Test_Password_Password1.p12";
	static final String PASSWORD = "<keystore-password>";
	static final String INPUT = "testFiles/inputs/testFile.txt";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Swaps System.out for an autoflushing in-memory stream and restores the original in finally,
	 * so a program that throws still leaves the console as it was. The captured text is decoded
	 * with the platform charset.
	 */
	static String console(Runnable program) {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			program.run();
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}

	static String stamp(String file, String tsr) {
		// Passes the arguments in the order the stamp program takes them: data file, TSR output
		// path, PKCS#12 keystore, then its password.
		return console(() -> TimeStampRequestTest.main(new String[] { file, tsr, P12, PASSWORD }));
	}

	@Test
	public void stampsAFileAndWritesItsTsr() throws Exception {
		String tsr = tmp.getRoot() + "/testFile.txt.tsr";
		String out = stamp(INPUT, tsr);

		assertTrue(out, out.contains("Estampa de tiempo generada de forma satisfactoria."));
		// The stored TSR must carry the SHA-1 digest of the input file, so the stamp program has
		// to request a SHA-1 stamp.
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(new File(INPUT).toPath()));
		assertArrayEquals(sha1, new TSR(tsr).getHashedMsg());
	}

	@Test
	public void stampsThroughTheProxy() throws Exception {
		// Deletes the fixed output paths first, so the isFile check below proves that this run
		// wrote them.
		File tsr = new File("testFiles/outputs/testFile.txt.tsr");
		File tsq = new File("testFiles/outputs/testFile.txt.tsq");
		tsr.delete();
		tsq.delete();
		File proxyLog = new File("target/tinyproxy.log");
		// The log keeps growing across runs, so only text written after this offset belongs to
		// this test.
		long before = proxyLog.length();
		System.setProperty("proxy", "127.0.0.1");
		System.setProperty("port", "8888");
		String out;
		try {
			out = console(() -> TimeStampRequestProxyTest.main(new String[0]));
		} finally {
			// Clears the properties in finally, so later tests in the same JVM stamp directly.
			System.clearProperty("proxy");
			System.clearProperty("port");
		}

		assertTrue(out, out.contains("Estampa de tiempo generada de forma satisfactoria."));
		assertTrue(tsr.isFile() && tsq.isFile());
		// Parses the stored file only to check that it reads as a TSR.
		new TSR(tsr.getPath());
		String proxied = new String(Files.readAllBytes(proxyLog.toPath())).substring((int) before);
		assertTrue(proxied, proxied.contains("\"tsa.example\""));
	}

	@Test
	public void parsesTheStoredStampByPathAndBytes() throws Exception {
		// On a system without drive letters, this creates a relative directory named C:, so the
		// fixed path below can be written.
		new File("C:").mkdirs();
		stamp(INPUT, "C:/formato7_mal.xlsx.p7z.tsr");
		TSR tsr = new TSR("C:/formato7_mal.xlsx.p7z.tsr");
		// The unpadded M, d, H, m and s patterns match the parser's plain integers, so a stamp at
		// 09:07:02 gives Hora: 9, Minuto: 7, Segundo: 2 rather than 09, 07, 02. UTC is used to
		// match the GMT time stored in the stamp.
		SimpleDateFormat utc = new SimpleDateFormat("'Anio: 'yyyy'\nMes: 'M'\nDia: 'd'\nHora: 'H'\nMinuto: 'm'\nSegundo: 's");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Carriage returns are dropped, so output printed with CRLF line ends still matches the
		// newline-joined expected text.
		String out = console(() -> TimeStampParserTest.main(new String[0])).replace("\r", "");

		String fields = utc.format(tsr.getTime()) + "\nMilisegundo: 0\n";
		// First and last index differ only if the field block appears at least twice in the
		// parser's output.
		assertTrue(out, out.indexOf(fields) >= 0 && out.indexOf(fields) != out.lastIndexOf(fields));
		assertTrue(out, out.contains("Fecha de la estampa: " + tsr.getTspTimeString()));
		// The stand-in's accuracy: 1 s, 500 ms, 250 us.
		assertTrue(out, out.contains("Accuracy seconds: 1") && out.contains("Accuracy millis: 500")
				&& out.contains("Accuracy micros: 250"));
	}

	@Test
	public void verifiesAStampAndRefusesAnAlteredFile() throws Exception {
		String tsr = tmp.getRoot() + "/testFile.txt.tsr";
		stamp(INPUT, tsr);
		File altered = tmp.newFile("altered.txt");
		Files.write(altered.toPath(), "otro contenido".getBytes());

		String good = console(() -> TimeStampVerifyTest.main(new String[] { tsr, INPUT, P12, PASSWORD }));
		String bad = console(() -> TimeStampVerifyTest.main(new String[] { tsr, altered.getPath(), P12, PASSWORD }));

		assertTrue(good, good.contains("Estampa de tiempo verificada de forma satisfactoria."));
		// The altered file must be reported on the console with code 12, not through an exception
		// escaping main.
		assertTrue(bad, bad.contains("COdigo de error: 12"));
	}
}
