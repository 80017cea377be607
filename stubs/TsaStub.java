/*
 * Stand-in for the time-stamping authority (TSA) that this machine lacks: not part of the library.
 * It answers RFC 3161 requests sent by HTTP POST to 127.0.0.1:9235 with BouncyCastle 1.46's own
 * TimeStampResponseGenerator and TimeStampTokenGenerator: real tokens signed with the key in the
 * given PKCS#12 (made by stubs/start.sh with keytool), nonce and certReq honoured, an accuracy set
 * and a serial number that grows. It takes plain DER requests and CMS-signed ones, whose signed
 * content is the request (the signature is not checked: the request carries no certificate).
 *
 * Run from the repo root: java -cp "target/classes:target/dependency/*" stubs/TsaStub.java <p12> <password>
 */
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TsaStub {

	static final String POLICY = "1.2.3.4.1";

	public static void main(String[] args) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		keystore.load(new FileInputStream(args[0]), args[1].toCharArray());
		String alias = keystore.aliases().nextElement();
		X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
		PrivateKey key = (PrivateKey) keystore.getKey(alias, args[1].toCharArray());

		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(key, cert, TSPAlgorithms.SHA1, POLICY);
		tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singleton(cert)), "BC"));
		tokens.setAccuracySeconds(1);
		tokens.setAccuracyMillis(500);
		tokens.setAccuracyMicros(250);

		long[] serial = { System.currentTimeMillis() };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9235), 0);
		server.createContext("/", exchange -> {
			byte[] answer;
			int httpStatus = 200;
			try {
				byte[] body = exchange.getRequestBody().readAllBytes();
				ASN1Sequence outer = (ASN1Sequence) new ASN1InputStream(body).readObject();
				// A CMS ContentInfo starts with its content type OID, a TimeStampReq with its version.
				if (outer.getObjectAt(0) instanceof DERObjectIdentifier) {
					body = (byte[]) new CMSSignedData(body).getSignedContent().getContent();
				}
				TimeStampRequest request = new TimeStampRequest(body);
				BigInteger number;
				synchronized (serial) {
					number = BigInteger.valueOf(++serial[0]);
					// The response generator keeps its status between calls, so each request gets its own.
					answer = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
							.generate(request, number, new Date(), "BC").getEncoded();
				}
				exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
				System.out.println(new Date() + " stamped serial " + number + (request.getNonce() == null ? "" : " nonce " + request.getNonce()));
			} catch (Exception e) {
				httpStatus = 400;
				answer = ("Bad time stamp request: " + e).getBytes();
				System.out.println(new Date() + " refused: " + e);
			}
			exchange.sendResponseHeaders(httpStatus, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		System.out.println("TSA stand-in listening on 127.0.0.1:9235, certificate " + cert.getSubjectX500Principal());
	}
}
