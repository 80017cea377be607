/*
 * Drives the facade classes that the console programs use against the TSA on port 9235, directly
 * and through the proxy on port 8888. Each failure must surface as a TimeStampObjectException
 * whose numeric code, and sometimes description, the tests pin down. The refused helper turns an
 * expected exception into a return value, so each assertion follows its call at once. Verification
 * is checked on a freshly stored stamp, by file paths, by raw bytes and against the TSA root
 * certificate.
 */
package co.com.garribex.timeStampObject.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.com.garribex.timeStampObject.exception.TimeStampObjectException;
import co.com.garribex.timeStampObject.utils.Util;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;

import kronos.TimeStampProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The facade as the programs use it, against the TSA stand-in and tinyproxy of stubs/start.sh.
 */
public class TimeStampFacadeTest {

	static final String P12 = "keyStorePath/Test_Password_Password1.p12";
	static final String PASSWORD = "<keystore-password>";
	static final String TSA = "http://tsa.example:9235";
	static final String INPUT = "testFiles/inputs/testFile.txt";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Works like a Runnable that may throw checked exceptions, so constructors and calls that
	 * declare them fit in a lambda.
	 */
	interface Call {
		void run() throws Exception;
	}

	/**
	 * Returns the caught exception so its code can be checked. Any other exception propagates, and
	 * no exception at all fails the test, so the return null is never reached.
	 */
	static TimeStampObjectException refused(Call call) throws Exception {
		try {
			call.run();
		} catch (TimeStampObjectException ex) {
			return ex;
		}
		fail("no TimeStampObjectException");
		return null;
	}

	@Test
	public void stampsWithoutCredentialsDirectlyAndThroughTheProxy() throws Exception {
		byte[] data = Files.readAllBytes(new File(INPUT).toPath());
		// The same request goes once directly and once through the proxy. Both must come back with
		// status 0, which RFC 3161 defines as granted, and with the SHA-256 digest of the data.
		TimeStampObjectFactory[] factories = { new TimeStampObjectFactory(TSA, "SHA-256"),
				new TimeStampObjectFactory(TSA, "SHA-256", "127.0.0.1", 8888) };
		for (TimeStampObjectFactory factory : factories) {
			TimeStampRequest request = new TimeStampRequest(factory.getCurrentTSPProvider(), false);
			request.getTimeStamp(data);

			assertEquals(0, request.getResponse().getStatus());
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), request.getResponse().getHashedMsg());
		}
	}

	@Test
	public void stampingFailuresCarryTheirCodes() throws Exception {
		// A missing keystore and a wrong password share code 1, and both are raised by the factory
		// constructor itself.
		assertEquals(1, refused(() -> new TimeStampObjectFactory("keyStorePath/none.p12", PASSWORD, TSA, "SHA-1")).getCodigo());
		assertEquals(1, refused(() -> new TimeStampObjectFactory(P12, "wrong-password", TSA, "SHA-1")).getCodigo());

		// The factory accepts the misspelt algorithm name, so code 2 only appears once a stamp is
		// requested.
		TimeStampProvider badHash = new TimeStampObjectFactory(TSA, "SHA256").getCurrentTSPProvider();
		assertEquals(2, refused(() -> new TimeStampRequest(badHash, false).getTimeStamp(INPUT)).getCodigo());
		// Nothing listens on port 1 of the loopback, so sending fails and gives code 3 with the
		// send-or-read description.
		TimeStampProvider noTsa = new TimeStampObjectFactory("http://127.0.0.1:1", "SHA-1").getCurrentTSPProvider();
		TimeStampObjectException unreachable = refused(() -> new TimeStampRequest(noTsa, false).getTimeStamp(INPUT));
		assertEquals(3, unreachable.getCodigo());
		assertEquals("No se pudo enviar el requerimiento a la TSA o leer su respuesta.", unreachable.getDescripcion());
	}

	@Test
	public void verifiesByPathBytesAndWithTheTsaCertificate() throws Exception {
		TimeStampRequest stamp = new TimeStampRequest(
				new TimeStampObjectFactory(P12, PASSWORD, TSA, "SHA-1").getCurrentTSPProvider(), true);
		stamp.getTimeStamp(INPUT);
		File tsr = new File(tmp.getRoot(), "stamp.tsr");
		stamp.getResponse().storeToFile(tsr.getPath());
		TimeStampVerify verify = new TimeStampVerify(stamp.getCurrentTSPProvider());

		assertTrue(verify.verifyTimeStamp(INPUT, tsr.getPath()));
		assertTrue(verify.verifyTimeStamp(Util.getBytesFromFile(INPUT), Util.getBytesFromFile(tsr.getPath())));
		// Once the root certificate is set, the same stamp must still verify.
		verify.setTsaTimeStampRootCertificatePath("stubs/tsa.cer");
		assertTrue(verify.verifyTimeStamp(INPUT, tsr.getPath()));

		TimeStampObjectException altered = refused(() -> verify.verifyTimeStamp("otros datos".getBytes(), stamp.getResponse().getDerEncoded()));
		assertEquals(12, altered.getCodigo());
		assertEquals("El hash del archivo no coincide con el hash estampado.", altered.getDescripcion());
		File other = tmp.newFile("other.txt");
		// An empty file fails the hash check with the same code 12 as the altered bytes.
		assertEquals(12, refused(() -> verify.verifyTimeStamp(other.getPath(), tsr.getPath())).getCodigo());
	}

	@Test
	public void verificationFailuresCarryTheirCodes() throws Exception {
		TimeStampProvider provider = new TimeStampObjectFactory(TSA, "SHA-1").getCurrentTSPProvider();
		byte[] data = Util.getBytesFromFile(INPUT);
		// Stamped without certReq, so the token carries no certificate.
		byte[] noCert = provider.generateAndSendStampRequest(data, new HashMap<String, Object>(), false).getDerEncoded();
		TimeStampVerify verify = new TimeStampVerify(provider);

		// Without a root certificate, a token that lacks its certificate gives code 9; once the
		// root certificate is set, the same token gives 31.
		assertEquals(9, refused(() -> verify.verifyTimeStamp(data, noCert)).getCodigo());
		verify.setTsaTimeStampRootCertificatePath("stubs/tsa.cer");
		assertEquals(31, refused(() -> verify.verifyTimeStamp(data, noCert)).getCodigo());
		assertEquals(7, refused(() -> verify.verifyTimeStamp(data, "no es un TSR".getBytes())).getCodigo());
		// Codes 8 and 6 show that the input file is checked before the TSR: when both are missing,
		// only the input's code comes back.
		assertEquals(8, refused(() -> verify.verifyTimeStamp(INPUT, "testFiles/none.tsr")).getCodigo());
		assertEquals(6, refused(() -> verify.verifyTimeStamp("testFiles/none.txt", "testFiles/none.tsr")).getCodigo());
	}

	@Test
	public void parsingFailuresCarryTheirCodes() throws Exception {
		assertEquals(11, refused(() -> new TimeStampParser("testFiles/none.tsr")).getCodigo());
		assertEquals(10, refused(() -> new TimeStampParser("no es un TSR".getBytes())).getCodigo());
		// Reading a missing file through Util gives its own code, 35, which differs from the
		// parser's 11.
		assertEquals(35, refused(() -> Util.getBytesFromFile("testFiles/none.tsr")).getCodigo());
	}

	@Test
	public void everyCodeHasItsDescription() {
		// Each code from 1 to 36 must have its own description; a description starting with that
		// text counts as a code without one.
		for (int code = 1; code <= 36; code++) {
			String description = new TimeStampObjectException("x", code).getDescripcion();
			assertFalse(code + ": " + description, description.startsWith("No se puede cargar"));
		}
	}
}
