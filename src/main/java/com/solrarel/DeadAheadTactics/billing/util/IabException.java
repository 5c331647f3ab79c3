/*
 * Checked exception that carries an IabResult. The int-and-message constructors build the result
 * first, and every constructor ends in the (result, cause) one, which takes the exception's
 * message from the result.
 */
package com.solrarel.DeadAheadTactics.billing.util;

public class IabException extends Exception {
    IabResult result;

    public IabException (int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException (int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabException (IabResult r) {
        this(r, null);
    }
    public IabException (IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabResult getResult() { return result; }
}
