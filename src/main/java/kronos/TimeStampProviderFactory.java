/*
 * Builds TimeStampProviderImpl objects configured with keystore data, a TSA URL and a hash
 * algorithm, optionally also a proxy host and port. Each public createInstance lazily creates one
 * shared factory object on first use, then delegates to the matching private initImplementation
 * overload. That overload calls the setters on a new provider, so every call returns a distinct
 * provider even though the factory is reused.
 */
package kronos;

import java.util.Map;

public class TimeStampProviderFactory {

	/**
	 * Set on the first createInstance call and reused afterwards; it carries no fields of its own.
	 */
	private static TimeStampProviderFactory instance;

	public static TimeStampProvider createInstance(Map<String, Object> keystoreInfo, String tsaURL, String hashAlgorithm) throws Exception {
		try {
			if(instance == null) {
				instance = new TimeStampProviderFactory();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance.initImplementation(keystoreInfo, tsaURL, hashAlgorithm);
	}
	
	public static TimeStampProvider createInstance(Map<String, Object> keystoreInfo, String tsaURL, String hashAlgorithm, String proxy, int port) throws Exception {
		try {
			if(instance == null) {
				instance = new TimeStampProviderFactory();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance.initImplementation(keystoreInfo, tsaURL, hashAlgorithm, proxy, port);
	}

	private TimeStampProviderImpl initImplementation(Map<String, Object> keystoreInfo, String tsaURL, String hashAlgorithm) throws Exception {
		TimeStampProviderImpl impl = new TimeStampProviderImpl();
		impl.setHashAlgorithm(hashAlgorithm);
		impl.setKeystoreInfo(keystoreInfo);
		impl.setURL(tsaURL);

		return impl;
	}

	private TimeStampProviderImpl initImplementation(Map<String, Object> keystoreInfo, String tsaURL, String hashAlgorithm, String proxy, int port) throws Exception {
		TimeStampProviderImpl impl = new TimeStampProviderImpl();
		impl.setHashAlgorithm(hashAlgorithm);
		impl.setKeystoreInfo(keystoreInfo);
		impl.setURL(tsaURL);
		// Only this overload sets proxy and port; providers from the three-argument path keep
		// whatever TimeStampProviderImpl holds by default.
		impl.setProxy(proxy);
		impl.setPort(port);

		return impl;
	}
}
