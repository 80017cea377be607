package kronos.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Envia un requerimiento de estampa codificado a la TSA por HTTP POST, directamente o a traves de
 * un proxy HTTP, y retorna la respuesta de la TSA.
 */
public class HttpTimeStampConnector {

	private String url;
	/**
	 * Proxy.NO_PROXY by default, so the one-argument constructor connects directly.
	 * openConnection(proxy) takes no null here.
	 */
	private Proxy proxy = Proxy.NO_PROXY;

	/**
	 * Constructor.
	 * @param url URL de la TSA.
	 */
	public HttpTimeStampConnector(String url) {
		this.url = url;
	}

	/**
	 * Constructor que pasa por un proxy HTTP.
	 * @param url URL de la TSA.
	 * @param proxy servidor proxy.
	 * @param port puerto del proxy.
	 */
	public HttpTimeStampConnector(String url, String proxy, int port) {
		this.url = url;
		// InetSocketAddress tries to resolve the proxy host at once. A port outside 0 to 65535
		// throws IllegalArgumentException.
		this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy, port));
	}

	/**
	 * Envia el requerimiento a la TSA.
	 * @param request {@code byte[]} requerimiento codificado (TSQ en DER, o firmado en CMS).
	 * @return {@code byte[]} respuesta de la TSA.
	 * @throws IOException Si la TSA no se alcanza o no responde con exito.
	 */
	public byte[] sendTimestamp(byte[] request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		try {
			// This must be set before getOutputStream. The same content type is sent for DER and
			// CMS-signed requests.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/timestamp-query");
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			// Any answer other than a success throws IOException here.
			InputStream in = connection.getInputStream();
			byte[] response = in.readAllBytes();
			in.close();
			return response;
		} finally {
			// Runs also when getInputStream throws on an error answer, so the connection is
			// released either way.
			connection.disconnect();
		}
	}
}
