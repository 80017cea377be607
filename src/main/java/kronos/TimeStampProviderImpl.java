/*
 * Builds time-stamp requests over a hash of file content, sends them to a time-stamp authority
 * over HTTP (optionally wrapped in a CMS signature), and checks responses against a file hash, a
 * certificate, the original request and a CRL. The setters are the shared state: the generate,
 * send and sign methods read the hash algorithm, TSA URL, proxy, port, key and certificate from
 * fields. So the matching setters, and setKeystoreInfo for signing, must be called first.
 * Verification returns an int code from TimeStampConstants for most check failures, and throws
 * TimeStampException only when the inputs or setup make a check impossible.
 */
package kronos;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kronos.asn1.HttpTimeStampConnector;
import kronos.asn1.TSQ;
import kronos.asn1.TSR;
import kronos.util.CryptoLibrary;
import kronos.util.FileOperator;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

class TimeStampProviderImpl implements TimeStampProvider{
	/**
	 * Hashes fileContent with the configured hashAlgorithm, so setHashAlgorithm must have been
	 * called first. Each clientInfo entry is optional, and a null map gives a request with no
	 * policy, no nonce and no certReq flag set.
	 */
	public TSQ generateStampRequest(byte[] fileContent, Map<String, Object> clientInfo) throws TimeStampException {
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		
		String digestAlgorithm = TimeStampConstants.getOIDAlgorithm(this.hashAlgorithm);
		byte[] hashedMessage = CryptoLibrary.calculateHash(this.hashAlgorithm, fileContent);
		BigInteger nonce = null;
		
		// Each value is cast to its expected type inside a try block. A value of the wrong type is
		// reported as a TimeStampException that names the expected type instead of escaping as a
		// ClassCastException.
		if (clientInfo != null) {
			if (clientInfo.containsKey(TimeStampConstants.REQ_POLICY)) {
				try {
					generator.setReqPolicy((String) clientInfo.get(TimeStampConstants.REQ_POLICY));
				} catch (Exception e) {
					throw new TimeStampException(
							"Unvalid REQ_POLICY, was expecting a String");
				}
			}
			if (clientInfo.containsKey(TimeStampConstants.NONCE)) {
				try {
					// A missing NONCE entry leaves nonce null, and that null is passed unchanged
					// to generate.
					nonce = (BigInteger) clientInfo.get(TimeStampConstants.NONCE);
				} catch (Exception e) {
					throw new TimeStampException(
							"Unvalid NONCE, was expecting a BigInteger");
				}
			}
			if (clientInfo.containsKey(TimeStampConstants.CERT_REQ)) {
				try {
					// Only a true value sets certReq; false leaves the generator's default. A null
					// value fails on unboxing, and the broad catch reports it as a type error.
					if ((Boolean) clientInfo.get(TimeStampConstants.CERT_REQ)) {
						generator.setCertReq(true);
					}
				} catch (Exception e) {
					throw new TimeStampException(
							"Unvalid CERT_REQ, was expecting a Boolean");
				}
			}
			if (clientInfo.containsKey(TimeStampConstants.EXTENSIONS)) {
				try {
					@SuppressWarnings("unchecked")
					Collection<TimeStampExtension> extensions = (Collection<TimeStampExtension>) clientInfo.get(TimeStampConstants.EXTENSIONS);
					// The unchecked cast is not verified per element, so a foreign element fails
					// with ClassCastException when the loop reaches it. Extensions added before
					// that point have already been added to the generator.
					for (TimeStampExtension extension : extensions) {
						generator.addExtension(extension.getExtensionOID(), extension.getIsACriticalExtension(), extension.getExtensionValue());
					}
				} catch (ClassCastException e) {
					throw new TimeStampException(
							"Unvalid EXTENSIONS, was expecting a Collection<TimeStampExtension>");
				}
			}
		}
		
		// digestAlgorithm is the OID of the same algorithm used for hashedMessage, so the
		// request's imprint and algorithm agree.
		TimeStampRequest request = generator.generate(digestAlgorithm, hashedMessage, nonce);
		
		try {
			byte[] asnRequest = request.getEncoded();
			return new TSQ(asnRequest);
		} catch (IOException e) {
			throw new TimeStampException("Unable to create the TimeStampRequest. "+e.getMessage());
		}
	}
	
	/**
	 * Reads the whole file into memory, then delegates to the byte-array overload.
	 */
	public TSQ generateStampRequest(String filePath, Map<String, Object> clientInfo) throws TimeStampException {
		byte[] fileContent = new FileOperator().readFileToByteArray(filePath);
		return generateStampRequest(fileContent, clientInfo);
	}
	
	public TSR sendStampRequest(TSQ request, boolean signed) throws TimeStampException {
		
		try {
			HttpTimeStampConnector connector;
			// A null proxy means a direct connection; port is used only with a proxy.
			if (this.proxy == null){
				connector = new HttpTimeStampConnector(this.tsaURL);
			}else{
				connector = new HttpTimeStampConnector(this.tsaURL, this.proxy, this.port);
			}
			byte[] encodedRequest;
			// When signed, the body is a CMS SignedData around the DER request, which requires the
			// key and certificate loaded by setKeystoreInfo. Otherwise the bare DER request is
			// sent.
			if(signed){
				
				encodedRequest=this.signTSQ(request);
			}
			else{
				encodedRequest = request.getDerEncoded();
			}
			
			byte [] respuesta=connector.sendTimestamp(encodedRequest);
			
			
			return new TSR(respuesta);
		} catch (IOException e) {
			throw new TimeStampException("Unable to send the stamp request. " + e.getMessage());
		}
	}

	/**
	 * Encapsulates the DER request as signed content with a SHA-1 digest through the "BC"
	 * provider. That provider is registered by setKeystoreInfo; without that call, generate can
	 * fail with NoSuchProviderException.
	 */
	public byte[] signTSQ(TSQ request)throws TimeStampException
	{
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSigner(key,certificate , CMSSignedGenerator.DIGEST_SHA1);
		CMSSignedData signedData;
		try {
			signedData = gen.generate(new CMSProcessableByteArray(request.getDerEncoded()), true, "BC" );
		
		
		return signedData.getEncoded();
		} catch (NoSuchAlgorithmException e) {
			throw new TimeStampException(e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new TimeStampException("Error in the environment, BC not found. " + e.getMessage());
		} catch (CMSException e) {
			throw new TimeStampException("Error during the request signing. " + e.getMessage());
		} catch (TimeStampException e) {
			throw e;
		} catch (IOException e) {
			throw new TimeStampException("Error enconding the signing request. " + e.getMessage());
		}
	}
	
	/**
	 * Convenience path: builds the request from configured settings and sends it in one call.
	 */
	public TSR generateAndSendStampRequest(byte[] fileContent,
			Map<String, Object> clientInfo, boolean signed) throws TimeStampException {
		
		TSQ request = generateStampRequest(fileContent, clientInfo);
		return sendStampRequest(request, signed);
	}
	
	public int verifyFileStamp(byte[] fileContent, TSR stamp,
			Map<String, Object> additionalInfo) throws TimeStampException {
		// The digest algorithm comes from the stamp's message imprint, not from the hashAlgorithm
		// field, so verification does not depend on how this object is configured.
		String hashOid = stamp.getHashAlgorithmOid();

		if (hashOid == null) {
			throw new TimeStampException("No MessageImprint in the TSR");
		}

		String hashAlg = TimeStampConstants.getAlgorithm(hashOid);

		byte[] fileHash = CryptoLibrary.calculateHash(hashAlg, fileContent);

		return verifyHashStamp(fileHash, stamp, additionalInfo);
	}
	
	public int verifyFileStamp(String filePath, TSR stamp,
			Map<String, Object> additionalInfo) throws TimeStampException {
		// Same steps as the byte-array overload, after reading the file into memory.
		byte[] fileContent = new FileOperator().readFileToByteArray(filePath);
		
		String hashOid = stamp.getHashAlgorithmOid();

		if (hashOid == null) {
			throw new TimeStampException("No MessageImprint in the TSR");
		}

		String hashAlg = TimeStampConstants.getAlgorithm(hashOid);

		byte[] fileHash = CryptoLibrary.calculateHash(hashAlg, fileContent);

		return verifyHashStamp(fileHash, stamp, additionalInfo);
	}
	
	/**
	 * Checks run in a fixed order: certificate source, status, hash, token signature, request
	 * match, then CRL. The first failing check decides the returned code, and later checks are
	 * skipped.
	 */
	public int verifyHashStamp(byte[] fileHash, TSR stamp,
			Map<String, Object> additionalInfo) throws TimeStampException {
		
		// First, we load the TSA certificate.
		X509Certificate cert = null;
		
		// If the certificate entry exist in the additionalInfo
		if (additionalInfo != null && additionalInfo.containsKey(TimeStampConstants.CERTIFICATE)) {
			// The CERTIFICATE value is a file path. A certificate loaded from it takes precedence
			// over one attached to the response.
			String certPath = (String) additionalInfo
					.get(TimeStampConstants.CERTIFICATE);

			try {
				CertificateFactory certFactory = CertificateFactory.getInstance("X509");
				FileInputStream in = new FileInputStream(certPath);
				cert = (X509Certificate) certFactory.generateCertificate(in);
			} catch (CertificateException e) {
				throw new TimeStampException("Unable to load the certificate. " + e.getMessage());
			} catch (FileNotFoundException e) {
				throw new TimeStampException("Unable to load the certificate from the given path. " + certPath + " " + e.getMessage());
			}
		}
		
		if (cert == null) {
			// Check if the exist one attached on the response
			if (!stamp.isCertificateAttached()) {
				throw new TimeStampException(
						"If certificate is not attached on response, " +
						"certificate entry must be provided.");
			}
			cert = stamp.getTSACertificate();
		}
		
		// Check if the stamp has been issue with success
		int stampStatus = stamp.getStatus();
		// Any status other than the two granted values throws instead of returning a code.
		if (stampStatus != TimeStampConstants.GRANTED && stampStatus != TimeStampConstants.GRANTED_WITH_MODS) {
			throw new TimeStampException(
					"Unable to validate the stamp its status. Response status: " + stampStatus);
		}
		
		if (fileHash == null) {
			throw new TimeStampException(
					"Unable to validate the stamp. The file hash should be provided");
		}
		
		byte[] stampHash = stamp.getHashedMsg();
		// The lengths are compared first. For example, a 20-byte imprint against a 32-byte hash
		// returns DIFFERENT_FILE_HASH before the byte loop runs.
		if (stampHash.length != fileHash.length) {
			return TimeStampConstants.DIFFERENT_FILE_HASH;
		}

		for (int i = 0; i < stampHash.length; i++) {
			if (stampHash[i] != fileHash[i]) {
				return TimeStampConstants.DIFFERENT_FILE_HASH;
			}
		}
		
		try {
			// Library failures are mapped to codes by searching the exception message for fixed
			// phrases. Any message that matches none of them falls through to UNKNOWN_ERROR.
			stamp.validateToken(cert);
		} catch (CertificateExpiredException e) {
			return TimeStampConstants.EXPIRED_KEY_SIGNATURE;
		} catch (CertificateNotYetValidException e) {
			return TimeStampConstants.CERTIFICATE_NOT_YET_VALID;
		} catch (TSPValidationException e) {
			String message = e.getMessage();
			if (message
					.contains("certificate hash does not match certID hash.")) {
				return TimeStampConstants.DIFFERENT_CERT_HASH;
			} else if (message
					.contains("certificate serial number does not match certID for signature.")) {
				return TimeStampConstants.DIFFERENT_CERT_ID;
			} else if (message
					.contains("certificate name does not match certID for signature. ")) {
				return TimeStampConstants.DIFFERENT_CERT_NAME;
			} else if (message
					.contains("signature not created by certificate.")) {
				return TimeStampConstants.FOREIGN_SIGNATURE;
			}
			return TimeStampConstants.UNKNOWN_ERROR;
		} catch (NoSuchProviderException e) {
			return TimeStampConstants.UNKNOWN_ERROR;
		} catch (TimeStampException e) {
			throw e;
		} catch (TSPException e) {
			String message = e.getMessage();
			if (message.contains("problem processing certificate")) {
				return TimeStampConstants.INVALID_CERT_FORMAT;
			} else if (message.contains("cannot find algorithm:")) {
				return TimeStampConstants.INVALID_ALGORITHM;
			} else if (message.contains("CMS exception")) {
				return TimeStampConstants.CMS_ERROR;
			}
			return TimeStampConstants.UNKNOWN_ERROR;
		}
		
		// Check if the requesting exist to check each entry
		if (additionalInfo != null && additionalInfo.containsKey(TimeStampConstants.TIME_STAMP_REQ)) {
			TSQ tsq = (TSQ) additionalInfo.get(TimeStampConstants.TIME_STAMP_REQ);
			
			try {
				BigInteger requestNonce = tsq.getNonce();
				BigInteger stampNonce = stamp.getNonce();
				
				// A nonce in the response when the request had none is rejected here. A mismatch
				// when both have one is caught by validateRequest below.
				if (requestNonce == null && stampNonce != null) {
					return TimeStampConstants.INVALID_REQUEST_NONCE;
				}
				
				boolean requestCertReq = tsq.getCertReq();
				boolean stampHasCert = stamp.isCertificateAttached();
				// Certificate presence must match the request's certReq flag in both directions.
				if (!requestCertReq && stampHasCert) {
					return TimeStampConstants.NO_CERTIFICATE_EXPECTED_BUT_FOUND;
				} else if (requestCertReq && !stampHasCert) {
					return TimeStampConstants.CERTIFICATE_EXPECTED_BUT_NOT_FOUND;
				}
				
				// Validates the response against the request; mismatches
				// are reported through a TSPException
				stamp.validateRequest(tsq);
				
				
			} catch (TSPException e) {
				String message = e.getMessage();
			
				// The message is mapped to a code by phrase. Both an unknown policy and a wrong
				// TSA policy yield INVALID_REQUEST_POLICY.
				if (message.contains("response contains wrong nonce value.")) {
					return TimeStampConstants.INVALID_REQUEST_NONCE;
				} else if (message.contains("request contains unknown algorithm.")) {
					return TimeStampConstants.INVALID_REQUEST_ALGORITHM;
				} else if (message.contains("request contains unknown policy.")) {
					return TimeStampConstants.INVALID_REQUEST_POLICY;
				} else if (message.contains("request contains unknown extension.")) {
					return TimeStampConstants.INVALID_REQUEST_EXTENSIONS;
				} else if (message.contains("imprint digest the wrong length.")) {
					return TimeStampConstants.INVALID_REQUEST_DIGEST_LENGHT;
				} else if (message.contains("TSA policy wrong for request.")) {
					return TimeStampConstants.INVALID_REQUEST_POLICY;
				} else if (message.contains("no time stamp token found and one expected.")) {
					return TimeStampConstants.NO_TOKEN_FOUND_BUT_EXPECTED;
				}
				
				return TimeStampConstants.UNKNOWN_ERROR;
			} catch (IOException e) {
				// An IOException while reading fields from the TSQ or the response is reported as
				// a malformed request.
				return TimeStampConstants.REQUEST_MALFORMED;
			}
			
		}
		
		// Check the certificate against the given CRL.
		if (additionalInfo != null && additionalInfo.containsKey(TimeStampConstants.CRL)) {
			String crlPath = (String) additionalInfo.get(TimeStampConstants.CRL);
			try {
				FileInputStream in = new FileInputStream(crlPath);
				
				CertificateFactory certFactory = CertificateFactory.getInstance("X509");
				X509CRL x509crl = (X509CRL) certFactory.generateCRL(in);
				
				// A certificate not listed in the CRL ends verification with OK.
				if (!x509crl.isRevoked(cert)) {
					return TimeStampConstants.OK;
				}
				
				Date stampSignatureTime = stamp.getTime();
				
				X509CRLEntry entry = 
					x509crl.getRevokedCertificate(cert.getSerialNumber());
				Date revocationDate = entry.getRevocationDate();
				
				if (!stampSignatureTime.after(revocationDate)) {
					return TimeStampConstants.OK;
				}
				
				return TimeStampConstants.CERTIFICATE_REVOKED;
				
			} catch (FileNotFoundException e) {
				throw new TimeStampException("Unable to open the specify CRL list." + e.getMessage());
			} catch (CertificateException e) {
				throw new TimeStampException("Error checking the CRL list" + e.getMessage());
			} catch (CRLException e) {
				throw new TimeStampException("Unable to open the specify CRL list." + e.getMessage());
			}
			
		}
		 // If nothing fails.
		return TimeStampConstants.OK;
	}
    
	/**
	 * The name must be one that both CryptoLibrary.calculateHash and
	 * TimeStampConstants.getOIDAlgorithm accept.
	 */
	public void setHashAlgorithm(String hash){
		this.hashAlgorithm = hash;
	}
	
	public void setURL(String URL){
		this.tsaURL = URL;
	}
	
	/**
	 * Leaving this null selects a direct connection in sendStampRequest.
	 */
	public void setProxy(String proxy){
		this.proxy = proxy;
	}
	
	/**
	 * Read only when a proxy is set.
	 */
	public void setPort(int port){
		this.port = port;
	}
	
	/**
	 * Registers the BouncyCastle provider on every call, even with a null or empty map. In that
	 * case it returns without loading a key, so signed requests cannot be built. Registering an
	 * already present provider is a no-op. PATH and PASSWORD are required, and ALIAS is optional.
	 */
	public void setKeystoreInfo(Map<String, Object> keystoreInfo) throws TimeStampException{
        Security.addProvider(new BouncyCastleProvider());
		if (keystoreInfo == null || keystoreInfo.isEmpty()) {
			return;
		}
		
		// Checking that all fields exist
		String[] entries = { TimeStampConstants.KEYSTORE_PATH, TimeStampConstants.KEYSTORE_PASSWORD };
		
		for (int q = 0; q < entries.length; q++) {
			if (!keystoreInfo.containsKey(entries[q])) {
				throw new TimeStampException(
						"Keystore info does't contain entry:" +	entries[q]);
			}
		}
		
		try {
			
			this.keystorePath = (String) keystoreInfo.get(TimeStampConstants.KEYSTORE_PATH);
			this.password = (String) keystoreInfo.get(TimeStampConstants.KEYSTORE_PASSWORD);
			this.alias = (String) keystoreInfo.get(TimeStampConstants.KEYSTORE_ALIAS);
			
			// The store type is fixed to PKCS12, and the same password opens both the store and
			// the key.
			this.keystore = KeyStore.getInstance("PKCS12");
			
			FileInputStream inStream = new FileInputStream(keystorePath);
			
			this.keystore.load(inStream, password.toCharArray());
			
			// Without an alias, the first key entry in the store's alias enumeration is used. That
			// order is set by the keystore, not by this code.
			if (this.alias == null) {
				
				for (String al : Collections.list(this.keystore.aliases())) {
					if (this.keystore.isKeyEntry(al)) {
						this.alias = al;
						break;
					}
				}
				// No key entry has been found.
				if (this.alias == null) {
					throw new TimeStampException(
							"Keystore info does't contain entry: alias");
				}
			}
			
			// The certificate and key fetched here are the signer used by signTSQ.
			this.certificate = (X509Certificate) this.keystore
					.getCertificate(this.alias);
			
			this.key = (PrivateKey) this.keystore.getKey(this.alias,
					this.password.toCharArray());
			
		} catch (FileNotFoundException e1) {
			throw new TimeStampException("Keystore not found. " + e1.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new TimeStampException(
					"Key algorithm not found. " + e.getMessage());
		} catch (IOException e) {
			throw new TimeStampException("Keystore not found. " + e.getMessage());
		} catch (UnrecoverableKeyException e) {
			throw new TimeStampException(
					"Keystore invalid format. It should be PKCS#12. " + e.getMessage());
		} catch (KeyStoreException e) {
			throw new TimeStampException(e.getMessage());
		} catch (CertificateException e) {
			throw new TimeStampException("Certificate exception. " + e.getMessage());
		}
		
	}
	
	/**
	 * Set by setHashAlgorithm and read when building requests.
	 */
	private String hashAlgorithm;
	private String tsaURL;
	private String proxy;
	private int port;
	/**
	 * This field and the five below are filled only by setKeystoreInfo and stay null until it
	 * loads a keystore.
	 */
	private KeyStore keystore = null;
	private String keystorePath = null;
	private String password = null;
	private String alias = null;
	private X509Certificate certificate = null;
	private PrivateKey key= null;
	
}
