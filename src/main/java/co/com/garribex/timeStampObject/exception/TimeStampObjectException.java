/*
 * Carries a numeric error code with the message and, when built, looks up a readable description
 * for that code in the errores resource bundle. Every class in this document throws it, with a
 * code that identifies the step that failed.
 */
package co.com.garribex.timeStampObject.exception;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TimeStampObjectException extends Exception {

    private static final long serialVersionUID = 1L;

    private int codigo;

    /**
     * Static, so every constructor call fetches the bundle again and replaces this one reference,
     * which all instances share.
     */
    private static ResourceBundle configuracion;

    private String descripcion;

    public int getCodigo() {
        return this.codigo;
    }

    public String getDescripcion() {
        return this.descripcion;
    }

    /**
     * The description is looked up in the error bundle using the code as key.
     */
    public TimeStampObjectException(String mensaje, int codigo) {
        super(mensaje);
        String rutaConfiguracion = "co.com.garribex.timeStampObject.exception.errores";
        try {
            configuracion = ResourceBundle.getBundle(rutaConfiguracion);
            this.codigo = codigo;
            this.descripcion = configuracion.getString(Integer
                    .toString(codigo));
        } catch (java.lang.NullPointerException ex) {
            this.codigo = codigo;
            // The code is set in every branch, so getCodigo works even when no description could
            // be loaded; this fallback text holds the bundle path and the original message
            // instead.
            this.descripcion = "No se puede cargar el archivo de configuraciOn de errores (NullPointerException) : "
                    + rutaConfiguracion + ": " + mensaje;
        } catch (MissingResourceException ex) {
            this.codigo = codigo;
            this.descripcion = "No se puede cargar el archivo de configuraciOn de errores (MissingResourceException) : "
                    + rutaConfiguracion + ": " + mensaje;
        }

    }
}// end TimeStampObjectException
