/*
 * Runs two manual checks that load one time-stamp response from a fixed path and print its decoded
 * date and time fields. One gives the path string to TimeStampParser; the other reads the file
 * into a byte array first and passes the array. Each calls processStamp before reading the
 * getters, then prints the object returned by getResponse. A TimeStampObjectException is reported
 * with its own code and description, and any other exception with code -1.
 */
import co.com.garribex.timeStampObject.exception.TimeStampObjectException;
import co.com.garribex.timeStampObject.model.TimeStampParser;
import co.com.garribex.timeStampObject.utils.Util;

public class TimeStampParserTest {
	public static void main(String[] args){
		// The byte-based check still runs if the path-based one fails, because every exception is
		// caught inside each method.
		parserTimeStampFromFile();
		parserTimeStampFromBytes();
	}
	
	public static void parserTimeStampFromFile(){
		try{
			String file2saveStamp = "C:/formato7_mal.xlsx.p7z.tsr";
			TimeStampParser timeStampParser = new TimeStampParser(file2saveStamp);
			// processStamp runs before any field getter is read.
			timeStampParser.processStamp();
			
			System.out.println("Anio: " + timeStampParser.getYear());
			System.out.println("Mes: " + timeStampParser.getMonth());
			System.out.println("Dia: " + timeStampParser.getDay());
			System.out.println("Hora: " + timeStampParser.getHour());
			System.out.println("Minuto: " + timeStampParser.getMinute());
			System.out.println("Segundo: " + timeStampParser.getSecond());
			System.out.println("Milisegundo: " + timeStampParser.getMillisecond());
			// Only the path-based check prints the combined stamp information.
			System.out.println("Fecha de la estampa: " + timeStampParser.getTimeStampInfo());
			
			
			timeStampParser.getResponse().printResponse();
					
		}catch(TimeStampObjectException ex){
			System.out.println("Falla en el proceso de verificaciOn de estampa de tiempo.");
			System.out.println("COdigo de error: " + ex.getCodigo());
			System.out.println("DescripciOn de error: " + ex.getDescripcion());
		}
		catch(Exception ex){
			// Any other exception has no code of its own here, so a fixed -1 is printed with its
			// localized message.
			System.out.println("Error no controlado.");
			System.out.println("COdigo de error: -1");
			System.out.println("DescripciOn de error: " + ex.getLocalizedMessage());
		}	
	}
	
	public static void parserTimeStampFromBytes(){
		try{
			String file2saveStamp = "C:/formato7_mal.xlsx.p7z.tsr";
			// Util.getBytesFromFile reads the same path, so the byte-array constructor gets the
			// same content as the path-based check.
			TimeStampParser timeStampParser = new TimeStampParser(Util.getBytesFromFile(file2saveStamp));
			timeStampParser.processStamp();
			
			System.out.println("Anio: " + timeStampParser.getYear());
			System.out.println("Mes: " + timeStampParser.getMonth());
			System.out.println("Dia: " + timeStampParser.getDay());
			System.out.println("Hora: " + timeStampParser.getHour());
			System.out.println("Minuto: " + timeStampParser.getMinute());
			System.out.println("Segundo: " + timeStampParser.getSecond());
			System.out.println("Milisegundo: " + timeStampParser.getMillisecond());
			
			timeStampParser.getResponse().printResponse();
					
		}catch(TimeStampObjectException ex){
			System.out.println("Falla en el proceso de verificaciOn de estampa de tiempo.");
			System.out.println("COdigo de error: " + ex.getCodigo());
			System.out.println("DescripciOn de error: " + ex.getDescripcion());
		}
		catch(Exception ex){
			System.out.println("Error no controlado.");
			System.out.println("COdigo de error: -1");
			System.out.println("DescripciOn de error: " + ex.getLocalizedMessage());
		}
		
	}	
}
