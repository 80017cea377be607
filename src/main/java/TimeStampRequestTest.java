/*
 * Command-line version of the time-stamp request. It takes four positional arguments: the file to
 * stamp, the output file, the keystore path and the keystore password. It builds the factory
 * without a proxy, measures how long the getTimeStamp call takes, stores the response and prints
 * its time fields. Errors are reported in three groups with the same messages as the proxy
 * variant. createFileFromBytes is a standalone helper that main does not call.
 */
import co.com.garribex.timeStampObject.exception.TimeStampObjectException;
import co.com.garribex.timeStampObject.model.TimeStampObjectFactory;
import co.com.garribex.timeStampObject.model.TimeStampRequest;

import java.io.FileOutputStream;
import java.io.IOException;

import kronos.TimeStampException;

public class TimeStampRequestTest {

	public static void main(String[] args){
		// At least four arguments are needed. With fewer, ArrayIndexOutOfBoundsException is thrown
		// here, before the try block, so no handler catches it.
		generateTimeStampFromFile(args[0],args[1],args[2],args[3]);
	}
	
	public static void generateTimeStampFromFile(String file2stamp, String stampFileName, String keystorePath, String keystorePassword){
		try{
			String tsaURL = "http://tsa.example:9235";
			String hashAlgorithm = "SHA-1";
	
			// This four-argument constructor takes no proxy host or port.
			TimeStampObjectFactory timeStampObjectFactory = new TimeStampObjectFactory(keystorePath, keystorePassword, tsaURL, hashAlgorithm);
			TimeStampRequest timeStampRequest = new TimeStampRequest(timeStampObjectFactory.getCurrentTSPProvider(), true);			
			// The timing covers only the getTimeStamp call. For example, ini 1000 and fin 1350
			// print 350 milliseconds.
			long ini = System.currentTimeMillis();
			timeStampRequest.getTimeStamp(file2stamp);
			long fin = System.currentTimeMillis();
			System.out.println("Tiempo de servicio: "+ (fin-ini));
			// The response is written to exactly the path given as the second argument.
			timeStampRequest.getResponse().storeToFile(stampFileName);
			System.out.println(timeStampRequest.getResponse().getTime());
			System.out.println(timeStampRequest.getResponse().getTspTimeString());
			
			System.out.println(timeStampRequest.getResponse().getTspTime().getYear());
			System.out.println(timeStampRequest.getResponse().getTspTime().getMonth());
			System.out.println(timeStampRequest.getResponse().getTspTime().getDay());
			System.out.println(timeStampRequest.getResponse().getTspTime().getHour());
			System.out.println(timeStampRequest.getResponse().getTspTime().getMinutes());
			System.out.println(timeStampRequest.getResponse().getTspTime().getSeconds());
			System.out.println(timeStampRequest.getResponse().getTspTime().getMillis());
			System.out.println(timeStampRequest.getResponse().getTspTime().getMicros());
					
			System.out.println("Estampa de tiempo generada de forma satisfactoria.");
		}catch(TimeStampObjectException ex){
			System.out.println("Falla en el proceso de generaciOn de estampa de tiempo.");
			System.out.println("COdigo de error: " + ex.getCodigo());
			System.out.println("DescripciOn de error: " + ex.getDescripcion());
		}catch(TimeStampException ex){
			System.out.println("Falla en el proceso de generaciOn de estampa de tiempo.");
			System.out.println("COdigo de error: -1");
			System.out.println("DescripciOn de error: " + ex.getLocalizedMessage());
		}catch(Exception ex){
			System.out.println("Error no controlado.");
			System.out.println("COdigo de error: -1");
			System.out.println("DescripciOn de error: " + ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Creates the file at path, or truncates an existing one, and writes the whole array to it. An
	 * IOException goes to the caller.
	 */
	public static void createFileFromBytes(String path, byte[] bytesFile)throws IOException{
		FileOutputStream fileOutputStream = new FileOutputStream(path);
		fileOutputStream.write(bytesFile);
		fileOutputStream.close();
	}
}
