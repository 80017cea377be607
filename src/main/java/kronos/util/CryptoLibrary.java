package kronos.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kronos.TimeStampException;

/**
 * Funciones criptograficas usadas por el proveedor.
 */
public class CryptoLibrary {

	/**
	 * Calcula el hash de los datos.
	 * @param algorithm nombre del algoritmo, uno de los de {@link kronos.TimeStampConstants} (MD5, SHA-1, SHA-256, SHA-384, SHA-512).
	 * @param data {@code byte[]} datos a hashear.
	 * @return {@code byte[]} hash de los datos.
	 * @throws TimeStampException Si el algoritmo es invalido.
	 */
	public static byte[] calculateHash(String algorithm, byte[] data) throws TimeStampException {
		try {
			// Takes JCA names only, so "SHA256" without the dash ends up as a TimeStampException.
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new TimeStampException("Invalid algorithm: " + algorithm);
		}
	}
}
