package kronos.asn1;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import kronos.TimeStampException;
import kronos.TimeStampExtension;

import org.bouncycastle.tsp.TimeStampRequest;

/**
* The Class TSQ is the representation of a Time Stamp Request (TSQ) based on
* RFC 3161 and allows you to get all its parameters.
* 
*/
public class TSQ implements Serializable {
	/**
	 * generated serial version UID
	 */
	private static final long serialVersionUID = 2851071959405476744L;

	/**
	 * Optional policy OID from the request; stays null when the request carries none.
	 */
	private String reqPolicy = null;

	/* The nonce. */
	private BigInteger nonce = null;

	/* The cert req. */
	private boolean certReq = false;

	/* The extensions. */
	private Collection<TimeStampExtension> extensions = new Vector<TimeStampExtension>();

	/* The hash algorithm oid. */
	private String hashAlgorithmOid = null;

	/* The hashed msg. */
	private byte[] hashedMsg = null;

	/**
	 * Parsed request kept so getDerEncoded can re-emit the exact received encoding; null when
	 * built with the no-argument constructor. It is not serializable, so writeObject stores its
	 * encoding and readObject parses it again.
	 */
	private transient TimeStampRequest bcRequest;

	/**
	 * Instantiates a new Time Stamp Request instance with no parameters set.
	 */
	public TSQ() {
	}

	/**
	 * Instantiates a new Time Stamp Request instance based on a given DER
	 * encoded TimeStampRequest.
	 * 
	 * @param asnRequest
	 *            the ASN request
	 * @throws TimeStampException
	 *             the time stamp exception
	 */
	public TSQ(byte[] asnRequest) throws TimeStampException {

		try {
			// Fails with IOException on malformed DER, which is rethrown as TimeStampException
			// below.
			this.bcRequest = new TimeStampRequest(asnRequest);
			this.hashedMsg = this.bcRequest.getMessageImprintDigest();
			this.hashAlgorithmOid = this.bcRequest.getMessageImprintAlgOID();
			this.reqPolicy = this.bcRequest.getReqPolicy();
			this.nonce = this.bcRequest.getNonce();
			this.certReq = this.bcRequest.getCertReq();
			// Critical extensions are added before non-critical ones, so getExtensions lists them
			// in that order.
			Set<String> criticalExtensions = this.bcRequest
					.getCriticalExtensionOIDs();
			// A request without extensions yields null sets rather than empty ones, hence the null
			// checks.
			if (criticalExtensions != null) {
				Iterator<String> itCriticalExtensions = criticalExtensions
						.iterator();
				while (itCriticalExtensions.hasNext()) {
					String oidExtension = itCriticalExtensions.next();
					byte[] value = this.bcRequest
							.getExtensionValue(oidExtension);
					TimeStampExtension tspExtension = new TimeStampExtension(
							oidExtension, true, value);
					this.extensions.add(tspExtension);
				}
			}

			Set<String> nonCriticalExtensions = this.bcRequest
					.getNonCriticalExtensionOIDs();
			// Returning here still leaves every other field filled in, because the non-critical
			// pass is the last step.
			if (nonCriticalExtensions == null)
				return;

			Iterator<String> itNonCriticalExtensions = nonCriticalExtensions
					.iterator();
			while (itNonCriticalExtensions.hasNext()) {
				String oidExtension = itNonCriticalExtensions.next();

				byte[] value = this.bcRequest.getExtensionValue(oidExtension);
				TimeStampExtension tspExtension = new TimeStampExtension(
						oidExtension, false, value);
				this.extensions.add(tspExtension);
			}

		} catch (IOException e) {
			throw new TimeStampException(
					"Unable to create a TSP based on the asn sequence. "
							+ e.getMessage());
		}
	}

	/* Getters */

	/**
	 * Gets the req policy.
	 * 
	 * @return the req policy
	 */
	public String getReqPolicy() {
		return this.reqPolicy;
	}

	/**
	 * Gets the nonce.
	 * 
	 * @return the nonce
	 */
	public BigInteger getNonce() {
		return this.nonce;
	}

	/**
	 * Gets the cert req.
	 * 
	 * @return the cert req
	 */
	public boolean getCertReq() {
		return this.certReq;
	}

	/**
	 * Gets the extensions.
	 * 
	 * @return the extensions
	 */
	public Collection<TimeStampExtension> getExtensions() {
		return this.extensions;
	}

	/**
	 * Gets the hash algorithm oid.
	 * 
	 * @return the hash algorithm oid
	 */
	public String getHashAlgorithmOid() {
		return this.hashAlgorithmOid;
	}

	/**
	 * Gets the hashed msg.
	 * 
	 * @return the hashed msg
	 */
	public byte[] getHashedMsg() {
		return this.hashedMsg;
	}

	/**
	 * Gets the DER encoded 3161 Time Stamp Request, this enconded request is
	 * ready to send to the TSA server.
	 * 
	 * @return The byte array of the encoded time stamp request.
	 * @throws TimeStampException
	 *             the time stamp exception
	 */
	public byte[] getDerEncoded() throws TimeStampException {
		// With the no-argument constructor bcRequest is null, so this throws NullPointerException
		// rather than TimeStampException.
		try {
			return this.bcRequest.getEncoded();
		} catch (IOException e) {
			throw new TimeStampException("Unable to codificate the TSP. "
					+ e.getMessage());
		}
	}

	/**
	 * Prints the TSQ.
	 */
	public void printRequest() {
		System.out.println("");
		System.out.println("REQUEST CONTENT ");
		System.out.println("\t Hashed message: " + Arrays.toString(this.hashedMsg));
		System.out.println("\t Hash algorithm OID: " + this.hashAlgorithmOid);
		System.out.println("\t Request policy: " + this.reqPolicy);
		System.out.println("\t Nonce: " + this.nonce);
		System.out.println("\t CertReq: " + this.certReq);

		Iterator<TimeStampExtension> it = this.extensions.iterator();
		System.out.println("\t Extensions: ");
		int q = 1;
		while (it.hasNext()) {

			System.out.println("\t \t Extension " + q + ": ");
			TimeStampExtension ex = it.next();
			System.out.println("\t \t OID: " + ex.getExtensionOID()
					+ " Is critical: " + ex.getIsACriticalExtension()
					+ " Value: " + Arrays.toString(ex.getExtensionValue()));

			q++;
		}
		// q starts at 1 and is incremented once per extension, so q == 1 means the collection was
		// empty.
		System.out
				.println((q == 1) ? "\t \t No extensions available." : "");

		System.out.println("END REQUEST CONTENT");
		System.out.println("");
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject((this.bcRequest == null) ? null : this.bcRequest.getEncoded());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		byte[] encoded = (byte[]) in.readObject();
		if (encoded != null) {
			this.bcRequest = new TimeStampRequest(encoded);
		}
	}
}
