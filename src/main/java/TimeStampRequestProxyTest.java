/*
 * Requests a time stamp for a fixed input file from a time-stamping server through an HTTP proxy,
 * saves the reply and prints its time. The factory takes a PKCS#12 keystore path and password, the
 * server URL, a hash algorithm name and the proxy host and port. Its current provider feeds a
 * TimeStampRequest, and getTimeStamp is called before the response is read. Errors fall into three
 * groups: library exceptions print their own code, while kronos TimeStampException and any other
 * exception print -1.
 */
import co.com.garribex.timeStampObject.exception.TimeStampObjectException;
import co.com.garribex.timeStampObject.model.TimeStampObjectFactory;
import co.com.garribex.timeStampObject.model.TimeStampRequest;

import kronos.TimeStampException;

public class TimeStampRequestProxyTest {

	public static void main(String[] args){
		generateTimeStampFromFile();
	}
	
	public static void generateTimeStampFromFile(){
		try{
			String keystorePath = "keyStorePath/Test_Password_Password1.p12";
			String keystorePassword = "<keystore-password>";
			String tsaURL = "http://tsa.example:9235";
			String file2stamp = "testFiles/inputs/testFile.txt";
			String stampPath = "testFiles/outputs/";
			String stampFileName = "testFile.txt.tsr";
			String tsqFileName = "testFile.txt.tsq";
			String hashAlgorithm = "SHA-1";
			// The proxy host and port can be overridden with -Dproxy and -Dport.
			// Integer.getInteger falls back to 80 when the port property is missing or is not a
			// valid integer.
			String proxy = System.getProperty("proxy", "192.168.150.4");
			int port = Integer.getInteger("port", 80);
	
			TimeStampObjectFactory timeStampObjectFactory = new TimeStampObjectFactory(keystorePath, keystorePassword, tsaURL, hashAlgorithm, proxy, port);
			TimeStampRequest timeStampRequest = new TimeStampRequest(timeStampObjectFactory.getCurrentTSPProvider(), true);			
			timeStampRequest.getTimeStamp(file2stamp);
			// Both calls store the object returned by getResponse, first under the .tsq name and
			// then under the .tsr name.
			timeStampRequest.getResponse().storeToFile(stampPath + tsqFileName);
			timeStampRequest.getResponse().storeToFile(stampPath + stampFileName);
			System.out.println(timeStampRequest.getResponse().getTime());
			System.out.println(timeStampRequest.getResponse().getTspTimeString());
			
			// The stamp time is split into parts, from year down to microseconds.
			System.out.println(timeStampRequest.getResponse().getTspTime().getYear());
			System.out.println(timeStampRequest.getResponse().getTspTime().getMonth());
			System.out.println(timeStampRequest.getResponse().getTspTime().getDay());
			System.out.println(timeStampRequest.getResponse().getTspTime().getHour());
			System.out.println(timeStampRequest.getResponse().getTspTime().getMinutes());
			System.out.println(timeStampRequest.getResponse().getTspTime().getSeconds());
			System.out.println(timeStampRequest.getResponse().getTspTime().getMillis());
			System.out.println(timeStampRequest.getResponse().getTspTime().getMicros());
					
			// This line is reached only if no earlier step threw.
			System.out.println("Estampa de tiempo generada de forma satisfactoria.");
		}catch(TimeStampObjectException ex){
			System.out.println("Falla en el proceso de generaciOn de estampa de tiempo.");
			System.out.println("COdigo de error: " + ex.getCodigo());
			System.out.println("DescripciOn de error: " + ex.getDescripcion());
		}	
		catch(TimeStampException ex){
			// TimeStampException offers no code accessor here, so -1 stands in its place.
			System.out.println("Falla en el proceso de generaciOn de estampa de tiempo.");
			System.out.println("COdigo de error: -1");
			System.out.println("DescripciOn de error: " + ex.getLocalizedMessage());
		}catch(Exception ex){
			System.out.println("Error no controlado.");
			System.out.println("COdigo de error: -1");
			System.out.println("DescripciOn de error: " + ex.getLocalizedMessage());
		}
	}
}
