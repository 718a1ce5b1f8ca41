// Stand-in for ARCore (com.google.ar:core, not served): the checked exception of the same name.
package com.google.ar.core.exceptions;

public class UnavailableApkTooOldException extends Exception {
    public UnavailableApkTooOldException() {
    }

    public UnavailableApkTooOldException(String message) {
        super(message);
    }
}
