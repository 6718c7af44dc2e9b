/*
 * Exception for a date string that is not in the yyyy-MM-dd'T'HH:mm:ss.S pattern; it keeps the
 * rejected text for getDateDescription.
 */
package com.melvirel.bre.exceptions;

public class InvalidDateFormat extends Exception {
    private final static int _ERROR_CODE = 142002;
    private String sDate;

    public InvalidDateFormat(String sDateValue) {
        super("Required yyyy-MM-dd'T'HH:mm:ss.S format for " + sDateValue + "!");
        sDate = sDateValue;
    }

    public String getDateDescription() {
        return sDate;
    }
}
