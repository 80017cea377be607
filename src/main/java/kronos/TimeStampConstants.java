package kronos;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

/**
 * Error codes, map keys and algorithm names and OIDs shared by the timestamp provider.
 */
public class TimeStampConstants {

	//CODIGOS DE ERROR

	//si la firma es valida
	public static final int OK = 0;
	//si hubo cambios entre el datafile y el hash firmado
	public static final int DIFFERENT_FILE_HASH = 1;
	//si hubo cambios entre el hash del certificado del tsr y el del timeStampCA
	public static final int DIFFERENT_CERT_HASH = 2;
	//si hubo cambios entre el id del certificado del tsr y el id del timeStampCA
	public static final int DIFFERENT_CERT_ID = 3;
	//si hubo cambios entre el nombre dado en el TSA al generar el certificado de timestamp y el nombre del tsr
	public static final int DIFFERENT_CERT_NAME = 4;
	//si el tsr no fue firmado por la TSA que se esta utilizando
	public static final int FOREIGN_SIGNATURE = 5;
	//si el formato del certificado no es de tipo X509
	public static final int INVALID_CERT_FORMAT = 6;
	//error desconocido.
	public static final int UNKNOWN_ERROR = 7;
	//algoritmo invalido
	public static final int INVALID_ALGORITHM = 8;
	/**
	 * Codes 9 to 21 continue the verification result codes above; OK is 0 and the rest are
	 * distinct.
	 */
	public static final int CMS_ERROR = 9;
	public static final int EXPIRED_KEY_SIGNATURE = 10;
	public static final int CERTIFICATE_NOT_YET_VALID = 11;
	public static final int INVALID_REQUEST_ALGORITHM = 12;
	public static final int INVALID_REQUEST_POLICY = 13;
	public static final int INVALID_REQUEST_EXTENSIONS = 14;
	public static final int INVALID_REQUEST_DIGEST_LENGHT = 15;
	public static final int INVALID_REQUEST_NONCE = 16;
	public static final int REQUEST_MALFORMED = 17;
	public static final int NO_TOKEN_FOUND_BUT_EXPECTED = 18;
	public static final int NO_CERTIFICATE_EXPECTED_BUT_FOUND = 19;
	public static final int CERTIFICATE_EXPECTED_BUT_NOT_FOUND = 20;
	public static final int CERTIFICATE_REVOKED = 21;

	//Constantes del TimeStampReq

	public static final String VERSION = "version";
	/**
	 * Keys looked up in the customFields maps; the string values must match what callers put in
	 * the map.
	 */
	public static final String REQ_POLICY = "reqPolicy";
	public static final String NONCE = "nonce";
	public static final String CERT_REQ = "certReq";
	public static final String IMPRINT_HASH_ALGORITHM = "hashAlgorithm";
	public static final String IMPRINT_HASHED_MESSAGE = "hashedMessage";
	public static final String EXTENSIONS = "extensions";

	//Algoritmos

	public static final String MD5 = "MD5";
	/**
	 * Names use the hyphenated form expected by java.security.MessageDigest.
	 */
	public static final String SHA_1 =  "SHA-1";
	public static final String SHA_256 = "SHA-256";
	public static final String SHA_384 = "SHA-384";
	public static final String SHA_512 = "SHA-512";

	//OIDs algoritmos

	public static final String oidMD5 = "1.2.840.113549.2.5";
	public static final String oidSHA1 = "1.3.14.3.2.26";
	/**
	 * The SHA-2 OIDs are taken from Bouncy Castle rather than written out, while MD5 and SHA-1 are
	 * literal.
	 */
	public static final String oidSHA256 = NISTObjectIdentifiers.id_sha256.getId();
	public static final String oidSHA384 = NISTObjectIdentifiers.id_sha384.getId();
	public static final String oidSHA512 = NISTObjectIdentifiers.id_sha512.getId();

	public static final String DATE = "time";
	public static final String SERIAL_NUMBER = "serialNumber";
	public static final String ORDERING = "ordering";
	public static final String TAG_GENERAL_NAME = "tagGeneralName";
	public static final String GENERAL_NAME = "generalName";
	public static final String POLICY_ID = "policyID";
	public static final String ACCURACY_SECONDS = "seconds";
	public static final String ACCURACY_MICROS = "micros";
	public static final String ACCURACY_MILLIS = "millis";


	//Constantes del Status

	public static final int GRANTED = 0;
	/**
	 * Values follow the PKIStatus numbering of RFC 3161 timestamp responses.
	 */
	public static final int GRANTED_WITH_MODS = 1;
	public static final int REJECTION = 2;
	public static final int WAITING = 3;
	public static final int REVOCATION_WARNING = 4;
	public static final int REVOCATION_NOTIFICATION = 5;

	//Constantes de los Fallos

	public static final int BAD_ALG = 0;
	/**
	 * Values are bit positions of PKIFailureInfo, which is why they are not contiguous.
	 */
	public static final int BAD_REQUEST = 2;
	public static final int BAD_DATA_FORMAT = 5;
	public static final int TIME_NOT_AVAILABLE = 14;
	public static final int UNACCEPTED_POLICY = 15;
	public static final int UNACCEPTED_EXTENSIONS = 16;
	public static final int ADD_INFO_NOT_AVAILABLE = 17;
	public static final int SYSTEM_FAILURE = 25;
	
	public static final String KEYSTORE_PATH = "path";
	public static final String KEYSTORE_PASSWORD = "password";
	public static final String KEYSTORE_ALIAS = "alias";
	public static final String CERTIFICATE = "certificate";
	
	/**
	 * Unlike the other constants these are not final, so they can be reassigned at runtime.
	 */
	public static String TIME_STAMP_REQ = "timeStampReq";
	public static String CRL = "crl";
	
	/**
	 * Retorno el OID del algoritmo de hasheo.
	 * @param algorithmName Algoritmo de hasheo que se utilizo para extraer el hash del mensaje.
	 * @return Contnete el OID del algoritmo.
	 * @throws TimeStampException Si el algoritmo es invalido
	 */
	public static String getOIDAlgorithm(String algorithmName) throws TimeStampException {
		// Names are matched exactly and case-sensitively; "sha-256" or "SHA256" is rejected, and
		// null falls through to the exception.
		String oidAlgorithm = null;
		if(MD5.equals(algorithmName)) {
			oidAlgorithm = oidMD5;
		} else if(SHA_1.equals(algorithmName)) {
			oidAlgorithm = oidSHA1;
		} else if(SHA_256.equals(algorithmName)) {
			oidAlgorithm = oidSHA256;
		} else if(SHA_384.equals(algorithmName)) {
			oidAlgorithm = oidSHA384;
		} else if(SHA_512.equals(algorithmName)) {
			oidAlgorithm = oidSHA512;
		} else {
			throw new TimeStampException("Invalid algorithm: " + algorithmName);
		}
		
		return oidAlgorithm;
	}
	
	/**
	 * Retorna el nombre del algoritmo de acuerdo con su OID.
	 * @param algorithmOID OID del algoritmo.
	 * @return Nombre del algoritmo.
	 * @throws TimeStampException Si el OID es invalido.
	 */
	public static String getAlgorithm(String algorithmOID) throws TimeStampException {
		// Exact inverse of getOIDAlgorithm; an OID outside the five supported ones, or null,
		// throws.
		String algorithm = null;
		if(oidMD5.equals(algorithmOID)) {
			algorithm = MD5;
		} else if(oidSHA1.equals(algorithmOID)) {
			algorithm = SHA_1;
		} else if(oidSHA256.equals(algorithmOID)) {
			algorithm = SHA_256;
		} else if(oidSHA384.equals(algorithmOID)) {
			algorithm = SHA_384;
		} else if(oidSHA512.equals(algorithmOID)) {
			algorithm = SHA_512;
		} else {
			throw new TimeStampException("Invalid algorithm OID: " + algorithmOID);
		}
		
		return algorithm;
	}

}
