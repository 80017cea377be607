/*
 * Reads a whole file into a byte array and writes a byte array out to a file, turning I/O failures
 * into TimeStampObjectException with numeric codes. The two static methods share no state.
 */
package co.com.garribex.timeStampObject.utils;

import co.com.garribex.timeStampObject.exception.TimeStampObjectException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {

	public static byte[] getBytesFromFile(String filePath) throws TimeStampObjectException {
		
		File file = new File(filePath);
		try (InputStream is = new FileInputStream(file)) {

			long length = file.length();

			// The array is indexed by int, so a file longer than Integer.MAX_VALUE bytes is
			// refused with code 33 before any allocation.
			if (length > Integer.MAX_VALUE) {
				throw new TimeStampObjectException("MAximo tamanio superado.", 33);
			}

			byte[] byteArray = new byte[(int) length];

			int offset = 0;
			int numRead = 0;

			// read may return fewer bytes than asked, so offset advances until the array is full
			// or read returns -1; e.g. a 10-byte file read as 6 then 4 stops at offset 10.
			while (offset < byteArray.length && (numRead = is.read(byteArray,
					offset, byteArray.length - offset)) >= 0) {
				offset += numRead;
			}

			// If the stream ended before length bytes arrived, part of the array would be
			// unfilled, so code 34 is raised instead of returning it.
			if (offset < byteArray.length) {
				throw new TimeStampObjectException("Error de lectura.", 34);
			}

			return byteArray;
		} catch(FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException and is caught first, so it gets
			// code 35 and every other I/O failure gets 36.
			throw new TimeStampObjectException(e.getMessage(), 35);
		} catch(IOException e) {
			throw new TimeStampObjectException(e.getMessage(), 36);
		}

	}

	public static void createFileFromBytes(String filePath, byte[]fileBytes) throws TimeStampObjectException {
		
		try (FileOutputStream fOut = new FileOutputStream(filePath)) {
			fOut.write(fileBytes);
		} catch (FileNotFoundException e) {
			throw new TimeStampObjectException(e.getMessage(), 35);
		} catch (IOException e) {
			throw new TimeStampObjectException(e.getMessage(), 36);
		}
	}
}
