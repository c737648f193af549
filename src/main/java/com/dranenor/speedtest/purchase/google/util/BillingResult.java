package com.dranenor.speedtest.purchase.google.util;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) or one of
 * the helper's own negative codes, with a message.
 */
public class BillingResult {

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only 0 is success; every other code, from the service or the helper, is a failure, so
     * isFailure is the exact opposite.
     */
    public boolean isSuccess() {
        return response == BillingHelper.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
