/*
 * Checks a stored time-stamp response against the file it covers. main passes four arguments to
 * verifyTimeStampFromFile, which parses the response with kronos TSR and prints its hash OID and
 * hashed message in Base64. It then builds a fresh request for the same file and prints that
 * request's hash, so the two hashes can be compared. Last, it runs TimeStampVerify through a
 * keystore-backed factory and prints the stamp time on success. Two other routines, not called
 * from main, check 50 numbered response files and an in-memory byte array. Local helpers read a
 * whole file into bytes and wrap BouncyCastle Base64.
 */
import co.com.garribex.timeStampObject.exception.TimeStampObjectException;
import co.com.garribex.timeStampObject.model.TimeStampObjectFactory;
import co.com.garribex.timeStampObject.model.TimeStampParser;
import co.com.garribex.timeStampObject.model.TimeStampVerify;
import co.com.garribex.timeStampObject.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.TreeMap;

import kronos.TimeStampConstants;
import kronos.TimeStampProvider;
import kronos.TimeStampProviderFactory;
import kronos.asn1.TSQ;
import kronos.asn1.TSR;

import org.bouncycastle.util.encoders.Base64;

public class TimeStampVerifyTest {
	public static void main(String[] args){
		// The argument order is: response file, stamped file, PKCS#12 path, password. With fewer
		// than four arguments, an exception is thrown outside any try block.
		verifyTimeStampFromFile(args[0],args[1],args[2],args[3]); 
	}
	
	/**
	 * Reads the whole file into one array and closes the stream through try-with-resources. An
	 * empty file gives an empty array, because the read loop never runs.
	 */
	public static byte[] getBytesFromFile(String path) throws Exception{
		File file2process = new File(path);
        try (InputStream is = new FileInputStream(file2process)) {
            long length = file2process.length();
            // Java arrays are indexed by int, so a file longer than Integer.MAX_VALUE bytes cannot
            // fit.
            if (length > Integer.MAX_VALUE) {
            	throw new Exception("::getBytesFromFile:: File too long. ");
            }
            byte[] bytes = new byte[(int)length];
            int offset = 0;
            int numRead = 0;
            // A read may return fewer bytes than asked for. The loop keeps filling from offset
            // until the array is full or read returns -1 at end of file. For example, a 10-byte
            // file read as 6 and then 4 bytes moves offset to 6, then to 10.
            while (offset < bytes.length
                   && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }
            // The stream ended before the length measured earlier, for example because the file
            // shrank in between.
            if (offset < bytes.length) {
            	throw new Exception("::getBytesFromFile:: Could not completely read file "+path);
            }
            return bytes;
        }
        		
	}
	
	public static byte[] base64decode(byte[] bytes2decode){
		return Base64.decode(bytes2decode);
	}
	
	public static String base64encode(byte[] bytes2encode){
		// Base64 output is plain ASCII, so building the String with the default charset keeps it
		// unchanged.
		return new String(Base64.encode(bytes2encode));
	}
	
	public static void verifyTimeStampFromFile(String file2saveStamp, String file2stamp, String pkcs12Path, String pkcs12password){
		try{
			String tsaURL = "http://tsa.example:9235";
			String hashAlgorithm = "SHA-1";
			
			TSR tsr = new TSR(getBytesFromFile(file2saveStamp));
			tsr.printResponse();
			System.out.println(tsr.getHashAlgorithmOid());
			System.out.println(base64encode(tsr.getHashedMsg()));
			// This provider gets only the hash algorithm. It is used here just to build a local
			// request for the hash comparison.
			TimeStampProvider providerInstance = TimeStampProviderFactory.createInstance(null, null, hashAlgorithm);
			TreeMap<String, Object> params = new TreeMap<String, Object>();
			// The request parameters carry CERT_REQ set to true.
			params.put(TimeStampConstants.CERT_REQ, true);
			TSQ tsq = providerInstance.generateStampRequest(file2stamp, params);
			tsq.printRequest();
			System.out.println(base64encode(tsq.getHashedMsg()));
			
			
			// The response hash is printed again, next to the request hash, so the two Base64
			// values can be compared by eye.
			System.out.println(base64encode(tsr.getHashedMsg()));
			
			
			TimeStampObjectFactory timeStampObjectFactory = new TimeStampObjectFactory(pkcs12Path, pkcs12password, tsaURL, hashAlgorithm);
			TimeStampVerify timeStampVerify = new TimeStampVerify(timeStampObjectFactory.getCurrentTSPProvider());
			// Only a true result prints a message; a false result prints nothing.
			if(timeStampVerify.verifyTimeStamp(file2stamp, file2saveStamp)){
				System.out.println("Estampa de tiempo verificada de forma satisfactoria. " + tsr.getTspTimeString() + " " + tsr.getTime().toGMTString() );
			}
					
		}catch(TimeStampObjectException ex){
			System.out.println("Falla en el proceso de verificaciOn de estampa de tiempo. ");
			System.out.println("COdigo de error: " + ex.getCodigo());
			System.out.println("DescripciOn de error: " + ex.getDescripcion());
		}
		catch(Exception ex){
			// Any other exception prints its stack trace instead of a code.
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Loops i from 0 to 49 and verifies the same file against garribexBachStamp_i.tsr, for example
	 * garribexBachStamp_7.tsr. The factory is rebuilt on every pass. A TimeStampObjectException is
	 * caught inside the loop, so one failure does not stop the batch, but an unchecked exception
	 * ends it.
	 */
	public static void verifyTimeStampBach(){
		for(int i=0;i<50;i++){
			try{
				String pkcs12Path = "C:/Documents and Settings/usuario.prueba/Mis documentos/usuario.prueba.p12";
				String pkcs12password = "<keystore-password>";
				String tsaURL = "http://tsa.example/";
				String hashAlgorithm = "SHA-1";
				String file2stamp ="C:/temp/garribexCRL.log";
				String file2saveStamp = "C:/temp/garribexBachStamp";
				
				TimeStampObjectFactory timeStampObjectFactory = new TimeStampObjectFactory(pkcs12Path, pkcs12password, tsaURL, hashAlgorithm);
				TimeStampVerify timeStampVerify = new TimeStampVerify(timeStampObjectFactory.getCurrentTSPProvider());
				if(timeStampVerify.verifyTimeStamp(file2stamp, file2saveStamp+"_"+i+".tsr")){	
					// The parser is built directly from the verified response object, not from a
					// file.
					TimeStampParser timeStampParser = new TimeStampParser(timeStampVerify.getResponse());
					System.out.println(timeStampParser.getTimeStampInfo());
				}
						
			}catch(TimeStampObjectException ex){
				System.out.println("Falla en el proceso de verificaciOn de estampa de tiempo.");
				System.out.println("COdigo de error: " + ex.getCodigo());
				System.out.println("DescripciOn de error: " + ex.getDescripcion());
			}
		}
	}
	
	public static void verifyTimeStampFromBytes(){
		try{
			String pkcs12Path = "C:/Documents and Settings/usuario.prueba/Mis documentos/usuario.prueba.p12";
			String pkcs12password = "<keystore-password>";
			String tsaURL = "http://tsa.example/";
			String hashAlgorithm = "SHA-1";
			// getBytes uses the platform default charset, so the bytes checked depend on that
			// encoding.
			byte[] data2stamp = "InformaciOn a estampar cronolOgicamente".getBytes();
			String file2saveStamp = "C:/temp/garribexCRLBytes.tsr";
			
			TimeStampObjectFactory timeStampObjectFactory = new TimeStampObjectFactory(pkcs12Path, pkcs12password, tsaURL, hashAlgorithm);
			TimeStampVerify timeStampVerify = new TimeStampVerify(timeStampObjectFactory.getCurrentTSPProvider());
			// Uses the byte-array overload, with the response loaded through Util.getBytesFromFile
			// rather than the local helper.
			if(timeStampVerify.verifyTimeStamp(data2stamp, Util.getBytesFromFile(file2saveStamp))){
				System.out.println("Estampa de tiempo verificada de forma satisfactoria.");
			}
					
		}catch(TimeStampObjectException ex){
			System.out.println("Falla en el proceso de verificaciOn de estampa de tiempo.");
			System.out.println("COdigo de error: " + ex.getCodigo());
			System.out.println("DescripciOn de error: " + ex.getDescripcion());
		}
	}
	
}
