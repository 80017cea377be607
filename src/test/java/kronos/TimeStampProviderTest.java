/*
 * Exercises TimeStampProvider against the TSA on port 9235. It builds a TSQ from a field map,
 * sends it, reads the TSR, and checks the code that verifyHashStamp or verifyFileStamp returns for
 * a matching stamp and for each kind of mismatch. The fields helper turns alternating keys and
 * values into the map the provider reads, so each test can vary a single request field.
 * Certificate and CRL files are written into a temporary folder, and TSPDate's handling of the
 * time fraction is checked on its own with literal strings.
 */
package kronos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kronos.asn1.TSQ;
import kronos.asn1.TSR;
import kronos.util.TSPDate;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The provider against the TSA stand-in of stubs/start.sh: requests, responses and the
 * verification codes of TimeStampConstants.
 */
public class TimeStampProviderTest {

	static final String TSA = "http://tsa.example:9235";
	static final String TSA_CERT = "stubs/tsa.cer";
	static final byte[] DATA = "InformaciOn a estampar cronolOgicamente".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each test gets its own SHA-1 provider pointed at the TSA.
	 */
	static TimeStampProvider provider() throws Exception {
		return TimeStampProviderFactory.createInstance(null, TSA, TimeStampConstants.SHA_1);
	}

	/**
	 * Takes keys and values in alternation. An odd count throws ArrayIndexOutOfBoundsException at
	 * the last key, and a repeated key keeps its later value.
	 */
	static Map<String, Object> fields(Object... keysAndValues) {
		Map<String, Object> fields = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return fields;
	}

	@Test
	public void buildsARequestAndTheTsaAnswersIt() throws Exception {
		TimeStampProvider provider = provider();
		TimeStampExtension extension = new TimeStampExtension("1.2.3.4.5", false, new byte[] { 4, 1, 7 });
		// Sets the policy, the nonce, certReq and one extension, so each can be seen in the TSQ
		// and, where the TSA echoes it, in the TSR.
		TSQ tsq = provider.generateStampRequest(DATA, fields(TimeStampConstants.REQ_POLICY, "1.2.3.4.2",
				TimeStampConstants.NONCE, BigInteger.valueOf(4711), TimeStampConstants.CERT_REQ, true,
				TimeStampConstants.EXTENSIONS, Arrays.asList(extension)));

		assertEquals("1.2.3.4.2", tsq.getReqPolicy());
		assertEquals(BigInteger.valueOf(4711), tsq.getNonce());
		assertTrue(tsq.getCertReq());
		assertEquals(TimeStampConstants.oidSHA1, tsq.getHashAlgorithmOid());
		assertEquals("1.2.3.4.5", tsq.getExtensions().iterator().next().getExtensionOID());

		TSR tsr = provider.sendStampRequest(tsq, false);
		assertEquals(BigInteger.valueOf(4711), tsr.getNonce());
		assertEquals("1.2.3.4.2", tsr.getPolicyId());
		assertTrue(tsr.isCertificateAttached());
		// Passing the TSQ lets verification compare its nonce, policy and certReq with the token;
		// the mismatch test below shows each of these comparisons.
		assertEquals(TimeStampConstants.OK, provider.verifyHashStamp(tsq.getHashedMsg(), tsr,
				fields(TimeStampConstants.TIME_STAMP_REQ, tsq)));

		// The provider accepts a null field map. The same data gives the same hash, and the TSA's
		// serial numbers grow, so the second stamp's serial must be the larger.
		TSR again = provider.generateAndSendStampRequest(DATA, null, false);
		assertArrayEquals(tsq.getHashedMsg(), again.getHashedMsg());
		assertTrue(again.getSerialNumber().compareTo(tsr.getSerialNumber()) > 0);
	}

	/** A serialized request and its stamp still verify once read back. */
	@Test
	public void aRequestAndItsStampSurviveSerialization() throws Exception {
		TimeStampProvider provider = provider();
		TSQ tsq = provider.generateStampRequest(DATA, fields(TimeStampConstants.NONCE, BigInteger.ONE, TimeStampConstants.CERT_REQ, true,
				TimeStampConstants.EXTENSIONS, Arrays.asList(new TimeStampExtension("1.2.3.4.5", false, new byte[] { 4, 1, 7 }))));
		TSR tsr = provider.sendStampRequest(tsq, false);
		// Both objects go through one stream and are read back in the same order.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(tsq);
		out.writeObject(tsr);
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		TSQ readTsq = (TSQ) in.readObject();
		TSR readTsr = (TSR) in.readObject();

		assertArrayEquals(tsr.getDerEncoded(), readTsr.getDerEncoded());
		assertEquals(tsr.getTspTime().getSeconds(), readTsr.getTspTime().getSeconds());
		// The read-back request and token must verify just as the originals did.
		assertEquals(TimeStampConstants.OK, provider.verifyHashStamp(tsq.getHashedMsg(), readTsr,
				fields(TimeStampConstants.TIME_STAMP_REQ, readTsq)));
	}

	@Test
	public void requestFieldsOfTheWrongTypeAreRefused() throws Exception {
		TimeStampProvider provider = provider();
		// Only these three fields are checked for refusing a String value; each refusal must give
		// a message starting with Kronos. Unvalid.
		for (String field : new String[] { TimeStampConstants.NONCE, TimeStampConstants.CERT_REQ, TimeStampConstants.EXTENSIONS }) {
			try {
				provider.generateStampRequest(DATA, fields(field, "texto"));
				fail(field);
			} catch (TimeStampException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Kronos. Unvalid"));
			}
		}
	}

	@Test
	public void aCrlRevokingTheTsaCertificateCountsOnlyBeforeTheStamp() throws Exception {
		TimeStampProvider provider = provider();
		TSQ tsq = provider.generateStampRequest(DATA, fields(TimeStampConstants.CERT_REQ, true));
		TSR tsr = provider.sendStampRequest(tsq, false);
		// The certificate, and later the CRL, are passed as file paths.
		Map<String, Object> info = fields(TimeStampConstants.CERTIFICATE, TSA_CERT, TimeStampConstants.TIME_STAMP_REQ, tsq);

		// A revocation 60 s before the stamp time counts, and one 60 s after does not. For a stamp
		// at 12:00:00, the first CRL revokes at 11:59:00 and gives CERTIFICATE_REVOKED; the second
		// revokes at 12:01:00 and gives OK.
		info.put(TimeStampConstants.CRL, crl(new Date(tsr.getTime().getTime() - 60000)));
		assertEquals(TimeStampConstants.CERTIFICATE_REVOKED, provider.verifyHashStamp(tsq.getHashedMsg(), tsr, info));
		info.put(TimeStampConstants.CRL, crl(new Date(tsr.getTime().getTime() + 60000)));
		assertEquals(TimeStampConstants.OK, provider.verifyHashStamp(tsq.getHashedMsg(), tsr, info));
	}

	static KeyStore keystore(String path, String password) throws Exception {
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		keystore.load(new FileInputStream(path), password.toCharArray());
		return keystore;
	}

	/** A CRL of the TSA (its certificate is self-signed) that revokes its certificate at the given time. */
	String crl(Date revocation) throws Exception {
		// The TSA's own keystore signs the CRL, so the CRL's issuer is the same name as the
		// certificate it revokes.
		KeyStore keystore = keystore("stubs/tsa.p12", "tsa-password");
		X509Certificate cert = (X509Certificate) keystore.getCertificate("tsa");
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		generator.setIssuerDN(cert.getSubjectX500Principal());
		generator.setThisUpdate(new Date());
		// The CRL stays current for one day: 86400000 ms is 24 h.
		generator.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		generator.addCRLEntry(cert.getSerialNumber(), revocation, CRLReason.keyCompromise);
		File file = tmp.newFile();
		// Signing names the BC provider, which must be registered in the JVM for generate to find
		// it.
		Files.write(file.toPath(), generator.generate((PrivateKey) keystore.getKey("tsa", "tsa-password".toCharArray()), "BC").getEncoded());
		return file.getPath();
	}

	@Test
	public void verificationReportsEachMismatchWithItsCode() throws Exception {
		TimeStampProvider provider = provider();
		// One stamp with nonce 1 and certReq is reused. Each request below differs from it in
		// exactly one field, so each code comes from that field alone.
		TSQ withNonce = provider.generateStampRequest(DATA, fields(TimeStampConstants.NONCE, BigInteger.ONE, TimeStampConstants.CERT_REQ, true));
		TSR stamp = provider.sendStampRequest(withNonce, false);
		byte[] hash = withNonce.getHashedMsg();

		// No info map is needed to catch different data, because its hash alone differs from the
		// token's.
		assertEquals(TimeStampConstants.DIFFERENT_FILE_HASH, provider.verifyFileStamp("otros".getBytes(), stamp, null));
		TSQ otherNonce = provider.generateStampRequest(DATA, fields(TimeStampConstants.NONCE, BigInteger.TEN, TimeStampConstants.CERT_REQ, true));
		assertEquals(TimeStampConstants.INVALID_REQUEST_NONCE, provider.verifyHashStamp(hash, stamp, fields(TimeStampConstants.TIME_STAMP_REQ, otherNonce)));
		TSQ noNonce = provider.generateStampRequest(DATA, fields(TimeStampConstants.CERT_REQ, true));
		// A request without a nonce fails against a stamp that has one, with the same code as a
		// differing nonce.
		assertEquals(TimeStampConstants.INVALID_REQUEST_NONCE, provider.verifyHashStamp(hash, stamp, fields(TimeStampConstants.TIME_STAMP_REQ, noNonce)));
		TSQ noCertReq = provider.generateStampRequest(DATA, fields(TimeStampConstants.NONCE, BigInteger.ONE));
		assertEquals(TimeStampConstants.NO_CERTIFICATE_EXPECTED_BUT_FOUND, provider.verifyHashStamp(hash, stamp, fields(TimeStampConstants.TIME_STAMP_REQ, noCertReq)));
		TSQ otherPolicy = provider.generateStampRequest(DATA, fields(TimeStampConstants.NONCE, BigInteger.ONE, TimeStampConstants.CERT_REQ, true,
				TimeStampConstants.REQ_POLICY, "1.2.3.4.9"));
		// The stamp was requested without a policy, so the token holds the TSA's own policy, which
		// differs from 1.2.3.4.9.
		assertEquals(TimeStampConstants.INVALID_REQUEST_POLICY, provider.verifyHashStamp(hash, stamp, fields(TimeStampConstants.TIME_STAMP_REQ, otherPolicy)));

		// Another certificate than the TSA's: the token's certID names the TSA's.
		File other = tmp.newFile("other.cer");
		KeyStore keystore = keystore("keyStorePath/Test_Password_Password1.p12", "<keystore-password>");
		// Writes the client keystore's first certificate, in encoded form, to a file, because
		// CERTIFICATE takes a path.
		Files.write(other.toPath(), keystore.getCertificate(keystore.aliases().nextElement()).getEncoded());
		assertEquals(TimeStampConstants.DIFFERENT_CERT_HASH, provider.verifyHashStamp(hash, stamp, fields(TimeStampConstants.CERTIFICATE, other.getPath())));
	}

	@Test
	public void hashAlgorithmsMapToTheirOidsAndBack() throws Exception {
		for (String name : new String[] { "MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512" }) {
			// Each name must map to an OID and back to exactly the same name.
			assertEquals(name, TimeStampConstants.getAlgorithm(TimeStampConstants.getOIDAlgorithm(name)));
		}
		// Names are matched exactly, so lower case, a missing hyphen and null are all refused.
		for (String name : new String[] { "sha-256", "SHA256", null }) {
			try {
				TimeStampConstants.getOIDAlgorithm(name);
				fail(name);
			} catch (TimeStampException expected) {
			}
		}
	}

	@Test
	public void theTimeFractionGivesMillisAndMicros() {
		TSPDate whole = new TSPDate("20261212134248GMT+00:00");
		assertEquals(Arrays.asList(2026, 12, 12, 13, 42, 48, 0, 0), Arrays.asList(whole.getYear(), whole.getMonth(),
				whole.getDay(), whole.getHour(), whole.getMinutes(), whole.getSeconds(), whole.getMillis(), whole.getMicros()));
		// The six fraction digits 123456 split into 123 ms and 456 us.
		TSPDate fine = new TSPDate("20261212134248.123456GMT+00:00");
		assertEquals(Arrays.asList(123, 456), Arrays.asList(fine.getMillis(), fine.getMicros()));
		// A single digit is padded to 500000, which gives 500 ms and 0 us; with no fraction, as
		// above, both stay 0.
		TSPDate tenth = new TSPDate("20261212134248.5GMT+00:00");
		assertEquals(Arrays.asList(500, 0), Arrays.asList(tenth.getMillis(), tenth.getMicros()));
	}
}
