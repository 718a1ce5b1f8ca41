// Stand-in for ARCore (com.google.ar:core, not served): the checked exception of the same name.
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
    public CameraNotAvailableException() {
    }

    public CameraNotAvailableException(String message) {
        super(message);
    }
}
