/*
 * Gets a time stamp for the given data through a supplied TimeStampProvider. getTimeStamp first
 * builds a TSQ from the data, always asking for the TSA certificate. The private helper then sends
 * it, signed or not according to signedRequest, and stores the TSR that comes back. Results are
 * read afterwards through getRequest and getResponse, and each call overwrites both.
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

public class TimeStampRequest {

    private TimeStampProvider currentTSPProvider;
    private TSQ request;
    private TSR response;
    private boolean signedRequest;
    private Map<String, Object> infoRequest;
    
    public TimeStampRequest(TimeStampProvider currentTSPProvider,
            boolean signedRequest) {
        this.currentTSPProvider = currentTSPProvider;
        this.infoRequest = new HashMap<String, Object>();
        // Set once here and reused for every request this instance generates.
        this.infoRequest.put(TimeStampConstants.CERT_REQ, Boolean.TRUE);
        this.signedRequest = signedRequest;
    }

    /**
     * Request generation errors map to code 2 and send errors to code 3; a
     * TimeStampObjectException from the helper reaches the caller unchanged.
     */
    public void getTimeStamp(String data) throws TimeStampObjectException {
        try {
            // The request field is assigned before sending, so after a failed send getRequest
            // holds the new TSQ while getResponse still holds the earlier response, or null.
            this.request = this.currentTSPProvider.generateStampRequest(data, infoRequest);
            getTimeStampHelper();
        } catch (TimeStampObjectException ex) {
            throw ex;
        } catch (TimeStampException ex) {
            throw new TimeStampObjectException(ex.getMessage(), 2);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 4);
        }
    }

    public void getTimeStamp(byte[] data) throws TimeStampObjectException {
        try {
            this.request = this.currentTSPProvider.generateStampRequest(data, infoRequest);
            getTimeStampHelper();
        } catch (TimeStampObjectException ex) {
            throw ex;
        } catch (TimeStampException ex) {
            throw new TimeStampObjectException(ex.getMessage(), 2);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 4);
        }
    }
    
    /**
     * Sends the stored request; TimeStampExceptions from the provider become code 3 and other
     * failures code 4.
     */
    private void getTimeStampHelper() throws TimeStampObjectException {
        try {
            this.response = this.currentTSPProvider.sendStampRequest(this.request, this.signedRequest);
        } catch (TimeStampException ex) {
            throw new TimeStampObjectException(ex.getMessage(), 3);
        } catch (Exception ex) {
            throw new TimeStampObjectException(ex.getMessage(), 4);
        }
    }

    public TimeStampProvider getCurrentTSPProvider() {
        return this.currentTSPProvider;
    }

    public TSQ getRequest() {
        return this.request;
    }

    public TSR getResponse() {
        return this.response;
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

    public boolean isSignedRequest() {
        return signedRequest;
    }

    /**
     * Takes effect at the next getTimeStamp call, since the flag is read only when sending.
     */
    public void setSignedRequest(boolean signedRequest) {
        this.signedRequest = signedRequest;
    }

}// end TimeStampRequest
