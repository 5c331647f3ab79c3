/*
 * Holds a billing response code together with a readable message built from it. Only code 0 counts
 * as success.
 */
package com.solrarel.DeadAheadTactics.billing.util;

public class IabResult {
    int response;
    String message;

    public IabResult(int r, String message) {
        response = r;
        // A null or blank message is replaced by the description from IabHelper.getResponseDesc.
        // Otherwise that description is appended, so message "x" with code 7 becomes "x (response:
        // " + description of 7 + ")".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(r);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(r) + ")";
        }
    }
    public String getMessage() { return message; }
    public int getResponse() { return response; }
    public boolean isFailure() { return !isSuccess(); }
    public boolean isSuccess() { return response == 0; }
    public String toString() { return "IabResult: " + getMessage(); }
}
