package kronos.asn1;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import kronos.TimeStampConstants;
import kronos.TimeStampException;
import kronos.util.FileOperator;
import kronos.util.TSPDate;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERSequenceParser;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.GenTimeAccuracy;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * The Class TSR is the representation of a Time Stamp Response
 * (TSR) in ASN.1 specified in RFC 3161.
 */
public class TSR implements Serializable {
	/**
	 * generated serial version UID
	 */
	private static final long serialVersionUID = -5229235032284484275L;
	/**
	 * Parsed response kept for re-encoding and for the validate methods. It is not serializable,
	 * so writeObject stores its encoding and readObject parses it again.
	 */
	private transient TimeStampResponse bcResponse = null;

	/** 0: Granted, 1: Granted with modifications. */
	private int status = -1;
	/** The fail info. */
	private String failInfo = null;

	/* The fail code. */
	private int failCode = -1;

	/* The tsa name. */
	private String tsaName = null;

	/** The public key of the time stamping authority. */
	private byte[] tsaPublicKey = null;

	/* The tsa key algorithm. */
	private String tsaKeyAlgorithm = null;

	/* The TSA signer certificate. */
	X509Certificate tsaCertificate = null;

	/* The hashed msg. */
	private byte[] hashedMsg = null;

	/* The hash algorithm oid. */
	private String hashAlgorithmOid = null;

	/* The nonce. */
	private BigInteger nonce = null;

	/* The policy id. */
	private String policyId = null;

	/* The serial number. */
	private BigInteger serialNumber = null;

	/* The time. */
	private Date time;

	/* The accuracy seconds. */
	private int accuracySeconds = 0;

	/* The accuracy millis. */
	private int accuracyMillis = 0;

	/* The accuracy micros. */
	private int accuracyMicros = 0;

	/* The tsa time. */
	private String tspTimeString = null;

	/* The tsa tsp time. */
	private TSPDate tspTime = null;
	
	/* Certificates */
	private List<X509Certificate> lstCertificates = new Vector<X509Certificate>();

	/**
	 * Instantiates a new Time Stamp Response.
	 * 
	 * @param asn
	 *            the byte array of the TSR in DER format.
	 * @throws TimeStampException
	 *             the time stamp exception
	 */
	public TSR(byte[] asn) throws TimeStampException {
		this.initialize(asn);
	}

	public TSR(String respPath) throws TimeStampException {
		FileOperator fileOperator = new FileOperator();

		byte[] content = fileOperator.readFileToByteArray(respPath);
		this.initialize(content);
	}

	/**
	 * Initialize this TSR from an ASN1 3161 TimeStampResponse
	 * 
	 * @param asn
	 *            The byte array with the TimeStampResponse in DER format
	 * @throws TimeStampException
	 */
	private void initialize(byte[] asn) throws TimeStampException {

		try {
			// Registers the BouncyCastle provider that validateToken names as "BC".
			Security.addProvider(new BouncyCastleProvider());
			this.bcResponse = new TimeStampResponse(asn);
			this.status = this.bcResponse.getStatus();
			PKIFailureInfo failureInformation = this.bcResponse.getFailInfo();

			if (failureInformation != null) {
				// failInfo and failCode are only set when a PKIFailureInfo is present.
				this.failInfo = this.bcResponse.getFailInfo().toString();
				this.failCode = this.bcResponse.getFailInfo().intValue();
			}
			TimeStampToken stampToken = this.bcResponse.getTimeStampToken();
			// A rejected response has no token, so every token-derived field stays null and the
			// accuracy fields stay 0.
			if (stampToken != null) {
				TimeStampTokenInfo stampInfo = stampToken.getTimeStampInfo();
				// A token without accuracy leaves the three fields at 0.
				GenTimeAccuracy accuracy = stampInfo.getGenTimeAccuracy();
				if (accuracy != null) {
					this.accuracySeconds = accuracy.getSeconds();
					this.accuracyMillis = accuracy.getMillis();
					this.accuracyMicros = accuracy.getMicros();
				}
				this.nonce = stampInfo.getNonce();
				this.time = stampInfo.getGenTime();
				// Re-parses the encoded TSTInfo to read GeneralizedTime as its raw string, which
				// keeps the fractional seconds that the Date from getGenTime can drop.
				DERSequenceParser enc = (DERSequenceParser) new ASN1StreamParser(
						stampInfo.getEncoded()).readObject();

				ASN1Sequence seq = (ASN1Sequence) enc.getDERObject();
				this.tspTimeString = TSTInfo.getInstance(seq).getGenTime()
						.getTime();

				// TSPDate is built from that raw time string.
				this.tspTime = new TSPDate(this.tspTimeString);
				this.policyId = stampInfo.getPolicy();
				this.serialNumber = stampInfo.getSerialNumber();
				this.hashAlgorithmOid = stampInfo.getMessageImprintAlgOID();
				this.hashedMsg = stampInfo.getMessageImprintDigest();

				// The "Collection" store holds only the certificates embedded in the token; it is
				// empty if the TSA sent none.
				CertStore lista = stampToken.getCertificatesAndCRLs(
						"Collection", null);

				Collection<X509Certificate> lst = (Collection<X509Certificate>) lista
						.getCertificates(null);

				for (X509Certificate cert : lst) {
					
					// Every embedded certificate is kept, including CA certificates, not only the
					// signer.
					this.lstCertificates.add(cert);
					
					try {
						List<String> extendedUsage = cert.getExtendedKeyUsage();
						if (extendedUsage != null) {
							// id-kp-timeStamping: the TSA signer certificate
							if (extendedUsage.contains("1.3.6.1.5.5.7.3.8")) {
								// If more than one certificate has timeStamping usage, the last
								// one in iteration order wins.
								this.tsaCertificate = cert;
								this.tsaPublicKey = cert.getPublicKey()
										.getEncoded();
								// This is the OID of the algorithm that signed the certificate,
								// not the algorithm of the TSA key.
								this.tsaKeyAlgorithm = cert.getSigAlgOID();
								this.tsaName = cert.getSubjectDN().toString();
							}
						}
					} catch (CertificateParsingException e) {
						// A certificate with unparsable extended key usage aborts the whole
						// construction.
						throw new TimeStampException(
								"Unable to parse the response certificate. "
										+ e.getMessage());
					}

				}

			}
		} catch (CertStoreException e) {
			throw new TimeStampException("Unable to get certificates: "
					+ e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new TimeStampException("Unable to get certificates: "
					+ e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new TimeStampException("Unable to get certificates:"
					+ e.getMessage());
		} catch (CMSException e) {
			throw new TimeStampException("Unable to get certificates: "
					+ e.getMessage());
		} catch (TSPException e) {
			throw new TimeStampException(
					"Unable to inicialized an instance of a TSR object. "
							+ e.getMessage());
		} catch (IOException e) {
			throw new TimeStampException(
					"Unable to inicialized an instance of a TSR object. "
							+ e.getMessage());
		}

	}

	/**
	 * Gets the TSR as DER enconded Byte Array.
	 * 
	 * @return the der enconded
	 * @throws TimeStampException
	 *             the time stamp exception
	 */
	public byte[] getDerEncoded() throws TimeStampException {
		try {
			return this.bcResponse.getEncoded();
		} catch (IOException e) {
			throw new TimeStampException("Unable to enconde the TSR object. "
					+ e.getMessage());
		}
	}

	/**
	 * Gets the status of the issued Time Stamp Request.
	 * 
	 * @return the status Could be: 0 Granted. 1 Granted with modifications.
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Gets the fail info.
	 * 
	 * @return the fail info
	 */
	public String getFailInfo() {
		return this.failInfo;
	}

	/**
	 * Gets the fail code.
	 * 
	 * @return the fail code
	 */
	public int getFailCode() {
		return this.failCode;
	}
	
	/**
	 * Gets the TSA name.
	 * 
	 * @return the subject DN of the TSA certificate
	 */
	public String getTsaName() {
		return this.tsaName;
	}
	
	/**
	 * Gets the TSA certificate, if it was included in the response.
	 * 
	 * @return the TSA certificate
	 */
	public X509Certificate getTSACertificate() {
		return this.tsaCertificate;
	}

	/**
	 * Gets the public key of the Time Stamping Authority, taken from the TSA
	 * certificate included in the response.
	 * 
	 * @return the TSA public key in DER enconding
	 */
	public byte[] getTsaPublicKey() {
		return this.tsaPublicKey;
	}

	/**
	 * Gets the signature algorithm of the TSA certificate.
	 * 
	 * @return the TSA key algorithm as Object Identifier String
	 */
	public String getTsaKeyAlgorithm() {
		return this.tsaKeyAlgorithm;
	}

	/**
	 * Gets the hashed message.
	 * 
	 * @return the hashed message
	 */
	public byte[] getHashedMsg() {
		return this.hashedMsg;
	}

	/**
	 * Gets the algorithm used to hash the message.
	 * 
	 * @return the hash algorithm OID
	 */
	public String getHashAlgorithmOid() {
		return this.hashAlgorithmOid;
	}

	/**
	 * Gets the nonce used in the request.
	 * 
	 * @return the nonce
	 */
	public BigInteger getNonce() {
		return this.nonce;
	}

	/**
	 * Gets the policy identifier, in Object Identifier format.
	 * 
	 * @return the policy id
	 */
	public String getPolicyId() {
		return this.policyId;
	}

	/**
	 * Gets the serial number of the response.
	 * 
	 * @return the serial number
	 */
	public BigInteger getSerialNumber() {
		return this.serialNumber;
	}

	/**
	 * Gets the time contained in the Time Stamp Response.
	 * 
	 * @return the time
	 */
	public Date getTime() {
		return this.time;
	}
	
	/**
	 * Gets the Seconds of accuracy of the Time Stamp Response.
	 * 
	 * @return the accuracy seconds as int
	 */
	public int getAccuracySeconds() {
		return this.accuracySeconds;
	}

	/**
	 * Gets the Milliseconds of accuracy of the Time Stamp Response.
	 * 
	 * 
	 * @return the accuracy millis as int
	 */
	public int getAccuracyMillis() {
		return this.accuracyMillis;
	}

	/**
	 * Gets the Microseconds of accuracy of the Time Stamp Response.
	 * 
	 * @return the accuracy micros as int
	 */
	public int getAccuracyMicros() {
		return this.accuracyMicros;
	}

	/**
	 * Checks if is certificate attached.
	 * 
	 * @return true, if is certificate attached
	 */
	public boolean isCertificateAttached() {
		// True only if some embedded certificate has the timeStamping usage; other embedded
		// certificates do not count.
		if (this.tsaCertificate != null)
			return true;
		return false;
	}
	
	/**
	 * Validate token.
	 *
	 * @param cert
	 *            the certificate to validate the token with
	 * @throws TimeStampException
	 *             the time stamp exception
	 * @throws CertificateExpiredException
	 *             the certificate expired exception
	 * @throws CertificateNotYetValidException
	 *             the certificate not yet valid exception
	 * @throws TSPValidationException
	 *             the TSP validation exception
	 * @throws NoSuchProviderException
	 *             the no such provider exception
	 * @throws TSPException
	 *             the TSP exception
	 */
	public void validateToken(X509Certificate cert)
			throws TimeStampException, CertificateExpiredException,
			CertificateNotYetValidException, TSPValidationException,
			NoSuchProviderException, TSPException {
		// Only statuses 0 (granted) and 1 (granted with modifications) carry a token, so anything
		// else is rejected before validation.
		if (this.status == TimeStampConstants.GRANTED || this.status == TimeStampConstants.GRANTED_WITH_MODS) {
			TimeStampToken token = this.bcResponse.getTimeStampToken();
			// Checks the token signature against cert, and checks that cert is within its validity
			// period at the token time.
			token.validate(cert, "BC");
		} else {
			throw new TimeStampException(
					"Time Stamp Not Granted, cannot be validated.");
		}
	}

    public void validateRequest(TSQ tsq) throws TSPException, IOException, TimeStampException{
        // Re-parses the request from its DER so BouncyCastle compares the nonce, imprint and
        // policy against this response.
        TimeStampRequest request = new TimeStampRequest(tsq.getDerEncoded());
        this.bcResponse.validate(request);
     }

	/**
	 * Saves an encoded returned TSR to a file.
	 * 
	 * @param filePath
	 *            the output file path.
	 * @throws TimeStampException
	 *             the time stamp exception
	 */
	public void storeToFile(String filePath) throws TimeStampException {
		byte[] derEncoded = this.getDerEncoded();
		FileOperator fileOperator = new FileOperator();
		fileOperator.saveFileFromByte(filePath, derEncoded);

	}

	/**
	 * Prints the TSR.
	 */
	public void printResponse() {
		System.out.println("_____________________________________________________");
		System.out.println("RESPONSE CONTENT ");
		System.out.println("\t Status: " + this.status);
		System.out.println("\t Fail info: " + ((this.failCode == -1) ? "No error" : this.failCode));
		System.out.println("\t TSA singer algorithm: " + ((this.tsaKeyAlgorithm == null) ? "Not available" : this.tsaKeyAlgorithm));
		System.out.println("\t Accuracy");
		System.out.println("\t \t Accuracy seconds: " + this.accuracySeconds);
		System.out.println("\t \t Accuracy micros: " + this.accuracyMicros);
		System.out.println("\t \t Accuracy millis: " + this.accuracyMillis);
		System.out.println("\t Nonce: " + this.nonce);
		System.out.println("\t Time: " + this.time);
		System.out.println("\t Policy id: " + this.policyId);
		System.out.println("\t Serial number: " + ((this.serialNumber == null) ? "Serial number not available " : this.serialNumber));
		System.out.println("\t TSA name: " + this.tsaName);
		System.out.println("\t Hash algorithm oid: " + this.hashAlgorithmOid);
		System.out.println("\t Hashed message: " + Arrays.toString(this.hashedMsg));
		System.out.println("");
		System.out.println("\t Certificates: ");
		// Reports whether any certificate was embedded, not just a TSA signer certificate.
		if(this.lstCertificates.size()!=0) {
			int cont=0;
			for (X509Certificate cert : this.lstCertificates) {
				cont++;
				System.out.println("\t -------------------------");
				System.out.println(" \t Certificate " + cont);
				try {
					List<String> extendedUsage = cert.getExtendedKeyUsage();
					if (extendedUsage != null) {
						for(String ext : extendedUsage) {
							System.out.println("\t Extended usage: " + ext);
						}
					}
				} catch (CertificateParsingException e) {
					System.out.println("Error printing the TSR.");
					e.printStackTrace();
				}
				System.out.println("\t DN subject: " + cert.getSubjectDN());
				System.out.println("\t DN issur name" + cert.getIssuerDN());
				System.out.println("\t -------------------------");
			}
		} else {
			System.out.println("\t \t Certificate not included ");
		}
		System.out.println("END RESPONSE CONTENT");
		System.out.println("_____________________________________________________");
	}
	
	public TSPDate getTspTime() {
		return tspTime;
	}

	public String getTspTimeString() {
		return tspTimeString;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(this.bcResponse.getEncoded());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			this.bcResponse = new TimeStampResponse((byte[]) in.readObject());
		} catch (TSPException e) {
			throw new IOException(e.getMessage());
		}
	}
}
