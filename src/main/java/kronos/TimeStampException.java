package kronos;

/**
 * Excepcion de timeStamp.
 * Contiene un mensaje con una descripcion de la excepcion.
 */
public class TimeStampException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Every message carries this prefix, e.g. new TimeStampException("x").getMessage() returns
	 * "Kronos. x".
	 */
	private String message = "Kronos. ";
	/**
	 * Constructor.
	 * @param msg mensaje de la excepcion.
	 */
	public TimeStampException(String msg) {
		message += msg;
	}
	
	/**
	 * Obtiene el mensaje de la excepcion.
	 * @return mensaje de texto.
	 */
	public String getMessage() {
		return message;
	}
}
