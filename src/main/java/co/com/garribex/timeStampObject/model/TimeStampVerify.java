/*
 * Checks a time-stamp response against the data it was meant to stamp, using a supplied
 * TimeStampProvider. verifyTimeStamp rebuilds a TSQ from the request data with the certificate
 * requested and parses the response into a TSR. It then hands the raw data, the TSR and a map to
 * the provider's verifyFileStamp; the map holds the rebuilt TSQ and, if set, the root certificate
 * path. The integer result becomes true, or a TimeStampObjectException with a code from 12 to 32,
 * or 4 for any value not listed. Each call overwrites request, response and both info maps.
 */
package co.com.garribex.timeStampObject.model;

import co.com.garribex.timeStampObject.exception.TimeStampObjectException;

import java.util.HashMap;
import java.util.Map;

import kronos.TimeStampConstants;
import kronos.TimeStampException;
import kronos.TimeStampProvider;
import kronos.asn1.TSQ;
import kronos.asn1.TSR;

public class TimeStampVerify {

	private TimeStampProvider currentTSPProvider;
	private TSQ request;
	private TSR response;
	/**
	 * Holds the flags used to rebuild the request; only buildTSQ writes it.
	 */
	private Map<String, Object> infoRequest;
	private Map<String, Object> infoResponse;
        /**
         * Optional: while it is null, verifyFileStamp gets no CERTIFICATE entry, and it must be
         * set before verifyTimeStamp to take effect.
         */
        private String tsaTimeStampRootCertificatePath;


	/**
	 * Only the provider is set; the root certificate path stays null until
	 * setTsaTimeStampRootCertificatePath is called.
	 */
	public TimeStampVerify(TimeStampProvider currentTSPProvider) {
        this.currentTSPProvider = currentTSPProvider;
    }

        /**
         * The request is regenerated before the response is parsed, so a bad request fails first
         * with code 6, then a bad response with code 8; those TimeStampObjectExceptions, and the
         * codes of processValidationResult, reach the caller unchanged.
         */
        public boolean verifyTimeStamp(String requestData, String responseData) throws TimeStampObjectException {
        try {
            buildTSQ(requestData);
            buildTSR(responseData);
            // A new map on each call, so a certificate path cleared with the setter does not carry
            // over from an earlier verification.
            this.infoResponse = new HashMap<String, Object>();
            this.infoResponse.put(TimeStampConstants.TIME_STAMP_REQ, this.request);
            if (this.tsaTimeStampRootCertificatePath != null) {
                this.infoResponse.put(TimeStampConstants.CERTIFICATE, this.tsaTimeStampRootCertificatePath);
            }
            return processValidationResult(this.currentTSPProvider.verifyFileStamp(requestData, this.response, this.infoResponse));
        } catch (TimeStampObjectException ex) {
            throw ex;
        } catch (TimeStampException ex) {
            // Only a TimeStampException from verifyFileStamp reaches this catch, because the build
            // methods convert their own; it becomes code 9.
            throw new TimeStampObjectException(ex.getMessage(), 9);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 4);
        }
	}
	
	/**
	 * Byte form of the method above; its build errors are codes 5 and 7.
	 */
	public boolean verifyTimeStamp(byte[] requestData, byte[] responseData) throws TimeStampObjectException {
        try {
            buildTSQ(requestData);
            buildTSR(responseData);
            this.infoResponse = new HashMap<String, Object>();
            this.infoResponse.put(TimeStampConstants.TIME_STAMP_REQ, this.request);
            if (this.tsaTimeStampRootCertificatePath != null) {
                this.infoResponse.put(TimeStampConstants.CERTIFICATE, this.tsaTimeStampRootCertificatePath);
            }
            return processValidationResult(this.currentTSPProvider.verifyFileStamp(requestData, this.response, this.infoResponse));
        } catch (TimeStampObjectException ex) {
            throw ex;
        } catch (TimeStampException ex) {
            throw new TimeStampObjectException(ex.getMessage(), 9);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 4);
        }
	}

    /**
     * Maps the provider's verification result to an error code; 0 means success.
     */
    private boolean processValidationResult(int validationResult) throws TimeStampObjectException {
        // Codes follow the order of the cases, from 12 up to 32: for example, DIFFERENT_CERT_ID
        // yields code 14 and CERTIFICATE_REVOKED yields code 32. All failures share the same
        // message, so callers must tell them apart by getCodigo or by the bundle description.
        switch (validationResult) {
            case TimeStampConstants.OK: return true;
            case TimeStampConstants.DIFFERENT_FILE_HASH: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 12);
            case TimeStampConstants.DIFFERENT_CERT_HASH: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 13);
            case TimeStampConstants.DIFFERENT_CERT_ID: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 14);
            case TimeStampConstants.DIFFERENT_CERT_NAME: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 15);
            case TimeStampConstants.FOREIGN_SIGNATURE: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 16);
            case TimeStampConstants.INVALID_CERT_FORMAT: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 17);
            case TimeStampConstants.UNKNOWN_ERROR: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 18);
            case TimeStampConstants.INVALID_ALGORITHM: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 19);
            case TimeStampConstants.CMS_ERROR: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 20);
            case TimeStampConstants.EXPIRED_KEY_SIGNATURE: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 21);
            case TimeStampConstants.CERTIFICATE_NOT_YET_VALID: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 22);
            case TimeStampConstants.INVALID_REQUEST_ALGORITHM: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 23);
            case TimeStampConstants.INVALID_REQUEST_POLICY: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 24);
            case TimeStampConstants.INVALID_REQUEST_EXTENSIONS: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 25);
            case TimeStampConstants.INVALID_REQUEST_DIGEST_LENGHT: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 26);
            case TimeStampConstants.INVALID_REQUEST_NONCE: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 27);
            case TimeStampConstants.REQUEST_MALFORMED: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 28);
            case TimeStampConstants.NO_TOKEN_FOUND_BUT_EXPECTED: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 29);
            case TimeStampConstants.NO_CERTIFICATE_EXPECTED_BUT_FOUND: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 30);
            case TimeStampConstants.CERTIFICATE_EXPECTED_BUT_NOT_FOUND: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 31);
            case TimeStampConstants.CERTIFICATE_REVOKED: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 32);
            // Any other value falls into the generic code 4, which the other methods use for
            // unexpected exceptions.
            default: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 4);
        }
    }

	private void buildTSQ(byte[] requestData) throws TimeStampObjectException {
        try {
            // A new map each time keeps flags from earlier calls out; CERT_REQ set to true asks
            // for the TSA certificate in the rebuilt request.
            this.infoRequest = new HashMap<String, Object>();
            this.infoRequest.put(TimeStampConstants.CERT_REQ, Boolean.TRUE);
            this.request = this.currentTSPProvider.generateStampRequest(requestData, this.infoRequest);
        } catch (TimeStampException ex) {
            // Byte data that the provider cannot turn into a request gives code 5; the String
            // overload below uses 6.
            throw new TimeStampObjectException(ex.getMessage(), 5);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 4);
        }
	}

	private void buildTSQ(String requestData) throws TimeStampObjectException {
        try {
            this.infoRequest = new HashMap<String, Object>();
            this.infoRequest.put(TimeStampConstants.CERT_REQ, Boolean.TRUE);
            this.request = this.currentTSPProvider.generateStampRequest(requestData, this.infoRequest);
        } catch (TimeStampException ex) {
            throw new TimeStampObjectException(ex.getMessage(), 6);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 4);
        }
	}
	
	private void buildTSR(byte[] responseData) throws TimeStampObjectException {
        try {
            // Parse errors from TSR give code 7 here and 8 in the String form; the request has
            // already been built by this point.
            this.response = new TSR(responseData);
        } catch (TimeStampException ex) {
            throw new TimeStampObjectException(ex.getMessage(), 7);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 4);
        }
	}

	private void buildTSR(String responseData) throws TimeStampObjectException {
        try {
            this.response = new TSR(responseData);
        } catch (TimeStampException ex) {
            throw new TimeStampObjectException(ex.getMessage(), 8);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 4);
        }
    }

	public TimeStampProvider getCurrentTSPProvider() {
		return currentTSPProvider;
	}

	public TSQ getRequest() {
		return request;
	}

	public TSR getResponse() {
		return response;
	}

    public String getTsaTimeStampRootCertificatePath() {
        return tsaTimeStampRootCertificatePath;
    }

	/**
	 * A new provider affects only later verifications; the stored request and response stay as
	 * they were.
	 */
	public void setCurrentTSPProvider(TimeStampProvider currentTSPProvider) {
		this.currentTSPProvider = currentTSPProvider;
	}

	/**
	 * Overwritten by the next verifyTimeStamp call, which always rebuilds the request.
	 */
	public void setRequest(TSQ request) {
		this.request = request;
	}

	public void setResponse(TSR response) {
		this.response = response;
	}

    /**
     * Read at the next verifyTimeStamp call; pass null to stop sending a CERTIFICATE entry.
     */
    public void setTsaTimeStampRootCertificatePath(
            String tsaTimeStampRootCertificatePath) {
        this.tsaTimeStampRootCertificatePath = tsaTimeStampRootCertificatePath;
    }
    
}// end TimeStampVerify
