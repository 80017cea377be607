package kronos;

import java.util.Map;

import kronos.asn1.TSQ;
import kronos.asn1.TSR;

/**
 * Provee una interfaz para acceder a los metodos de son necesarios para el manejo de timestamping dentro de la estampacion de tiempos.
 */
public interface TimeStampProvider {
	
	/**
	 * Genera un TimeStampReq.
	 * @param file {@code byte[]} archivo a ser estampado.
	 * @param customFields {@link Map} donde se insertan parametros adicionales.
	 * @return {@link TSQ} estructura con el requerimiento hecho al TSA.
	 * @throws TimeStampException Si ocurre un error.
	 */
	public TSQ generateStampRequest(byte[] file, Map<String, Object> customFields) throws TimeStampException;
	
	/**
	 * Same as the byte[] overload, with the file given as a String.
	 */
	public TSQ generateStampRequest(String file, Map<String, Object> customFields) throws TimeStampException;
	
	/**
	 * signed selects whether the request goes to the TSA signed with the keystore key (CMS) or as plain DER.
	 */
	public TSR sendStampRequest(TSQ tsq, boolean signed) throws TimeStampException;
	
	public TSR generateAndSendStampRequest(byte[] file, Map<String, Object> customFields, boolean signed) throws TimeStampException;
	
	/**
	 * Returns one of the TimeStampConstants error codes, OK (0) when the stamp is valid.
	 */
	public int verifyFileStamp(byte[] originalFile, TSR timeStampResponse, Map<String, Object> customFields) throws TimeStampException;
	
	public int verifyFileStamp(String originalFile, TSR timeStampResponse, Map<String, Object> customFields) throws TimeStampException;
	
	/**
	 * Verifies against a hash already computed instead of the file contents.
	 */
	public int verifyHashStamp(byte[] originalHash, TSR timeStampResponse, Map<String, Object> customFields) throws TimeStampException;
	
	public byte[] signTSQ(TSQ timeStampQuery) throws TimeStampException;
}
