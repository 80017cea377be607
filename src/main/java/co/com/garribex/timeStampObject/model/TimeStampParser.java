/*
 * Wraps a kronos TSR time-stamp response and exposes its time; the response is parsed from a
 * String or a byte array, or taken already built. processStamp must run before the
 * year-to-microsecond getters, which return null until it does; it copies each time component into
 * a decimal string. getTimeStampInfo and getTimeStampDate read straight from the response and need
 * no earlier call.
 */
package co.com.garribex.timeStampObject.model;

import co.com.garribex.timeStampObject.exception.TimeStampObjectException;

import java.util.Date;

import kronos.TimeStampException;
import kronos.asn1.TSR;

public class TimeStampParser {

	private TSR response;
    private String year;
    private String month;
    private String day;
    private String hour;
    private String minute;
    private String second;
    private String millisecond;
    private String microsecond;

	public TimeStampParser(String responseData)
			throws TimeStampObjectException {
            try {
                this.response = new TSR(responseData);
            } catch (TimeStampException ex) {
                // A String that the TSR parser rejects gives code 11, the byte constructor uses
                // 10, and anything else thrown becomes the generic code 4.
                throw new TimeStampObjectException(ex.getMessage(), 11);
            } catch (Exception ex) {
                throw new TimeStampObjectException(ex.getMessage(), 4);
            }
	}

	public TimeStampParser(byte[] responseData)
			throws TimeStampObjectException {
            try {
                this.response = new TSR(responseData);
            } catch (TimeStampException ex) {
                throw new TimeStampObjectException(ex.getMessage(), 10);
            } catch (Exception ex) {
                throw new TimeStampObjectException(ex.getMessage(), 4);
            }
	}

	/**
	 * Does no parsing and throws nothing; a null response fails only later, when processStamp or a
	 * read method dereferences it.
	 */
	public TimeStampParser(TSR response) {
            this.response = response;
	}

	/**
	 * Splits the stamp time into its individual fields.
	 */
	public void processStamp() {
            // Each component becomes plain decimal text with no zero padding: a month value of 3
            // is stored as "3", not "03".
            this.year = Integer.toString(response.getTspTime().getYear());
            this.month = Integer.toString(response.getTspTime().getMonth());
            this.day = Integer.toString(response.getTspTime().getDay());
            this.hour = Integer.toString(response.getTspTime().getHour());
            this.minute = Integer.toString(response.getTspTime().getMinutes());
            this.second = Integer.toString(response.getTspTime().getSeconds());
            this.millisecond = Integer.toString(response.getTspTime().getMillis());
            this.microsecond = Integer.toString(response.getTspTime().getMicros());
	}

	public String getTimeStampInfo() {
		return this.response.getTspTimeString();
	}

	public Date getTimeStampDate() {
		return this.response.getTime();
	}

	public TSR getResponse() {
		return this.response;
	}


    public String getDay() {
        return day;
    }

    public String getHour() {
        return hour;
    }

    public String getMillisecond() {
        return millisecond;
    }

    public String getMinute() {
        return minute;
    }

    public String getMonth() {
        return month;
    }

    public String getSecond() {
        return second;
    }

    public String getYear() {
        return year;
    }

    public String getMicrosecond() {
        return microsecond;
    }

	/**
	 * Replacing the response does not clear the split fields; call processStamp again to refresh
	 * them.
	 */
	public void setResponse(TSR response) {
		this.response = response;
	}

}// end TimeStampParser
