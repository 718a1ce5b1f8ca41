// Stand-in for ARCore (com.google.ar:core, not served): the checked exception of the same name.
package com.google.ar.core.exceptions;

public class UnavailableSdkTooOldException extends Exception {
    public UnavailableSdkTooOldException() {
    }

    public UnavailableSdkTooOldException(String message) {
        super(message);
    }
}
