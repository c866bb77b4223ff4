/*
 * Checked exception built from either a message or a wrapped cause exception.
 */
package com.melvitro.dbguard.DbGuardException;

public class FetcherNextException extends Exception {

    public FetcherNextException(String msg) {
        super(msg);
    }

    public FetcherNextException(Exception e){
        super(e);
    }
}
