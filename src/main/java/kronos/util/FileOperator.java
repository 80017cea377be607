package kronos.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import kronos.TimeStampException;

/**
 * Lee y escribe los archivos que usa el proveedor (datos a estampar, TSR almacenados).
 */
public class FileOperator {

	/**
	 * Lee un archivo completo.
	 * @param filePath ruta del archivo.
	 * @return {@code byte[]} contenido del archivo.
	 * @throws TimeStampException Si el archivo no se puede leer.
	 */
	public byte[] readFileToByteArray(String filePath) throws TimeStampException {
		try {
			// Reads the whole file into memory. A missing path or a directory gives IOException,
			// which is rethrown with the path.
			return Files.readAllBytes(new File(filePath).toPath());
		} catch (IOException e) {
			throw new TimeStampException("Unable to read the file " + filePath + ". " + e);
		}
	}

	/**
	 * Crea el archivo, o reemplaza su contenido, con los bytes dados.
	 * @param filePath ruta del archivo.
	 * @param content {@code byte[]} contenido a escribir.
	 * @throws TimeStampException Si el archivo no se puede escribir.
	 */
	public void saveFileFromByte(String filePath, byte[] content) throws TimeStampException {
		try {
			// With no open options this creates the file or truncates an existing one. The parent
			// folder must already exist.
			Files.write(new File(filePath).toPath(), content);
		} catch (IOException e) {
			throw new TimeStampException("Unable to write the file " + filePath + ". " + e);
		}
	}
}
