package kronos;

import java.io.Serializable;

/**
 * Representa una extension de un TimeStampToken.
 */
public class TimeStampExtension implements Serializable {

	//OID de la extension
	private String OID;
	//Indica si es o no una extension critica.
	private boolean critical;
	//Valor de la extension.
	private byte[] value;
	
	/**
	 * Constructor.
	 * @param extensionOID OID de la extension.
	 * @param isCritical indica si la extension es o no critica.
	 * @param extensionValue {@code byte[]}. Valor de la extension.
	 */
	public TimeStampExtension(String extensionOID, boolean isCritical, byte[] extensionValue) {
		// The array is stored as given, so later changes by the caller are visible through
		// getExtensionValue.
		OID = extensionOID;
		critical = isCritical;
		value = extensionValue;
	}
	
	/**
	 * Obtiene el valor de la extension.
	 * @return {@code byte[]} valor de la extension.
	 */
	public byte[] getExtensionValue() {
		// Returns the stored array itself, so callers can alter this extension's value.
		return value;
	}
	
	/**
	 * Obtiene el OID de la extension.
	 * @return OID.
	 */
	public String getExtensionOID() {
		return OID;
	}
	
	/**
	 * Indica si la extension es o no critica.
	 * @return true si es critica.
	 */
	public boolean getIsACriticalExtension() {
		return critical;
	}
}
