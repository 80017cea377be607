/*
 * Builds and holds one kronos TimeStampProvider from a TSA URL and a hash algorithm, optionally
 * with a PKCS#12 keystore path and password, and optionally through a proxy host and port. Each of
 * the four constructors stores its settings in the fields and then asks TimeStampProviderFactory
 * for a provider, turning any failure into error code 1. getCurrentTSPProvider returns that
 * provider, ready to pass to TimeStampRequest or TimeStampVerify, which both take one in their
 * constructors. The fields are read only during construction, so the setters change them without
 * building a new provider.
 */
package co.com.garribex.timeStampObject.model;

import co.com.garribex.timeStampObject.exception.TimeStampObjectException;

import java.util.HashMap;
import java.util.Map;

import kronos.TimeStampConstants;
import kronos.TimeStampProvider;
import kronos.TimeStampProviderFactory;

public class TimeStampObjectFactory {

    private String pkcs12Path;
    private String pkcs12password;
    private String tsaURL;
    private String hashAlgorithm;
    private TimeStampProvider currentTSPProvider;
    private String proxy;
    private int port;

    public TimeStampObjectFactory(String pkcs12Path, String pkcs12password,
            String tsaURL, String hashAlgorithm) throws TimeStampObjectException {
        this.pkcs12Path = pkcs12Path;
        this.pkcs12password = pkcs12password;
        this.tsaURL = tsaURL;
        this.hashAlgorithm = hashAlgorithm;
        this.proxy = null;
        // -1 records that no proxy port was given; this constructor calls the createInstance
        // overload that takes no proxy arguments.
        this.port = -1;

        // Keystore credentials reach the provider factory only through this map, keyed by the
        // kronos constants.
        Map<String, Object> timeStampCredentials = new HashMap<String, Object>();
        timeStampCredentials.put(TimeStampConstants.KEYSTORE_PATH, this.pkcs12Path);
        timeStampCredentials.put(TimeStampConstants.KEYSTORE_PASSWORD, this.pkcs12password);
        try {
            this.currentTSPProvider = TimeStampProviderFactory.createInstance(
                    timeStampCredentials, this.tsaURL, this.hashAlgorithm);
        } catch (Exception ex) {
            // Any exception, checked or not, becomes code 1 with the cause's message; the cause
            // itself is not chained.
            throw new TimeStampObjectException(ex.getMessage(), 1);
        }
    }

    public TimeStampObjectFactory(String pkcs12Path, String pkcs12password,
            String tsaURL, String hashAlgorithm, String proxy, int port)
            throws TimeStampObjectException {
        this.pkcs12Path = pkcs12Path;
        this.pkcs12password = pkcs12password;
        this.tsaURL = tsaURL;
        this.hashAlgorithm = hashAlgorithm;
        // Proxy and port are passed on as given, with no check here that the port is positive or
        // the proxy non-null.
        this.proxy = proxy;
        this.port = port;

        Map<String, Object> timeStampCredentials = new HashMap<String, Object>();
        timeStampCredentials.put(TimeStampConstants.KEYSTORE_PATH, this.pkcs12Path);
        timeStampCredentials.put(TimeStampConstants.KEYSTORE_PASSWORD, this.pkcs12password);
        try {
            this.currentTSPProvider = TimeStampProviderFactory.createInstance(
                    timeStampCredentials, this.tsaURL, this.hashAlgorithm,
                    this.proxy, this.port);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 1);
        }
    }
    
    /**
     * Variant without a keystore: the provider gets an empty credentials map, and pkcs12Path and
     * pkcs12password stay null.
     */
    public TimeStampObjectFactory(String tsaURL, String hashAlgorithm)
            throws TimeStampObjectException {
        this.pkcs12Path = null;
        this.pkcs12password = null;
        this.tsaURL = tsaURL;
        this.hashAlgorithm = hashAlgorithm;
        this.proxy = null;
        this.port = -1;
        try {
            this.currentTSPProvider = TimeStampProviderFactory.createInstance(
                    new HashMap<String, Object>(), this.tsaURL,
                    this.hashAlgorithm);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 1);
        }
    }
    
    /**
     * Variant without a keystore that still goes through the given proxy and port.
     */
    public TimeStampObjectFactory(String tsaURL, String hashAlgorithm,
            String proxy, int port) throws TimeStampObjectException {
        this.pkcs12Path = null;
        this.pkcs12password = null;
        this.tsaURL = tsaURL;
        this.hashAlgorithm = hashAlgorithm;
        this.proxy = proxy;
        this.port = port;
        try {
            this.currentTSPProvider = TimeStampProviderFactory.createInstance(
                    new HashMap<String, Object>(), this.tsaURL,
                    this.hashAlgorithm, this.proxy, this.port);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 1);
        }
    }

    public String getHashAlgorithm() {
        return this.hashAlgorithm;
    }

    public String getPkcs12password() {
        return this.pkcs12password;
    }

    public String getPkcs12Path() {
        return this.pkcs12Path;
    }

    public String getTsaURL() {
        return this.tsaURL;
    }

    public TimeStampProvider getCurrentTSPProvider() {
        return this.currentTSPProvider;
    }

    public int getPort() {
        return this.port;
    }

    public String getProxy() {
        return this.proxy;
    }

    /**
     * A change made after construction only alters what getHashAlgorithm reports;
     * currentTSPProvider keeps the algorithm it was created with.
     */
    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setPkcs12password(String pkcs12password) {
        this.pkcs12password = pkcs12password;
    }

    public void setPkcs12Path(String pkcs12Path) {
        this.pkcs12Path = pkcs12Path;
    }

    public void setTsaURL(String tsaURL) {
        this.tsaURL = tsaURL;
    }

    /**
     * Lets a caller swap in a provider built elsewhere; the stored URL, algorithm and credentials
     * are not updated to match it.
     */
    public void setCurrentTSPProvider(TimeStampProvider currentTSPProvider) {
        this.currentTSPProvider = currentTSPProvider;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

}// end TimeStampObjectFactory
