package co.com.garribex.timeStampObject.model;

import co.com.garribex.timeStampObject.exception.TimeStampObjectException;

import java.util.HashMap;
import java.util.Map;

import kronos.TimeStampConstants;
import kronos.TimeStampException;
import kronos.TimeStampProvider;
import kronos.asn1.TSQ;
import kronos.asn1.TSR;

/**
 * Rebuilds the request from the original data, parses the stored response, then asks the provider
 * to verify the pair; success returns true and every failure throws.
 */
public class TimeStampVerify {

	private TimeStampProvider currentTSPProvider;
	private TSQ request;
	private TSR response;
	private Map<String, Object> infoRequest;
	private Map<String, Object> infoResponse;
        private String tsaTimeStampRootCertificatePath;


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
            this.infoResponse = new HashMap<String, Object>();
            // The rebuilt TSQ is passed to the provider so the response can be matched against it.
            this.infoResponse.put(TimeStampConstants.TIME_STAMP_REQ, this.request);
            // The root certificate path is optional and is only sent when it has been set.
            if (this.tsaTimeStampRootCertificatePath != null) {
                this.infoResponse.put("certificate", this.tsaTimeStampRootCertificatePath);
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
	 * Byte form of the method above; its build errors are codes 5 and 7.
	 */
	public boolean verifyTimeStamp(byte[] requestData, byte[] responseData) throws TimeStampObjectException {
        try {
            buildTSQ(requestData);
            buildTSR(responseData);
            this.infoResponse = new HashMap<String, Object>();
            this.infoResponse.put(TimeStampConstants.TIME_STAMP_REQ, this.request);
            if (this.tsaTimeStampRootCertificatePath != null) {
                this.infoResponse.put("certificate", this.tsaTimeStampRootCertificatePath);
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
        switch (validationResult) {
            case 0: return true;
            case 1: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 12);
            case 2: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 13);
            case 3: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 14);
            case 4: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 15);
            case 5: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 16);
            case 6: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 17);
            case 7: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 18);
            case 8: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 19);
            case 9: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 20);
            case 10: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 21);
            case 11: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 22);
            case 12: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 23);
            case 13: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 24);
            case 14: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 25);
            case 15: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 26);
            case 16: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 27);
            case 17: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 28);
            case 18: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 29);
            case 19: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 30);
            case 20: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 31);
            case 21: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 32);
            default: throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", 4);
        }
    }

	private void buildTSQ(byte[] requestData) throws TimeStampObjectException {
        try {
            // A fresh map with certReq true is made on each call, matching the requests built by
            // TimeStampRequest.
            this.infoRequest = new HashMap<String, Object>();
            this.infoRequest.put("certReq", new Boolean(true));
            this.request = this.currentTSPProvider.generateStampRequest(requestData, this.infoRequest);
        } catch (TimeStampException ex) {
            throw new TimeStampObjectException(ex.getMessage(), 5);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 4);
        }
	}

	/**
	 * String input reports TimeStampException as code 6, while byte input uses code 5.
	 */
	private void buildTSQ(String requestData) throws TimeStampObjectException {
        try {
            this.infoRequest = new HashMap<String, Object>();
            this.infoRequest.put("certReq", new Boolean(true));
            this.request = this.currentTSPProvider.generateStampRequest(requestData, this.infoRequest);
        } catch (TimeStampException ex) {
            throw new TimeStampObjectException(ex.getMessage(), 6);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 4);
        }
	}
	
	private void buildTSR(byte[] responseData) throws TimeStampObjectException {
        try {
            this.response = new TSR(responseData);
        } catch (TimeStampException ex) {
            throw new TimeStampObjectException(ex.getMessage(), 7);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 4);
        }
	}

	/**
	 * String input reports TimeStampException as code 8, while byte input uses code 7.
	 */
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

	public void setCurrentTSPProvider(TimeStampProvider currentTSPProvider) {
		this.currentTSPProvider = currentTSPProvider;
	}

	public void setRequest(TSQ request) {
		this.request = request;
	}

	public void setResponse(TSR response) {
		this.response = response;
	}

    public void setTsaTimeStampRootCertificatePath(
            String tsaTimeStampRootCertificatePath) {
        this.tsaTimeStampRootCertificatePath = tsaTimeStampRootCertificatePath;
    }
    
}// end TimeStampVerify
