// Stand-in for ARCore (com.google.ar:core, not served), for a device capability this host lacks: no AR session can
// be created here, so the constructor always throws UnavailableDeviceNotCompatibleException.
package com.google.ar.core;

import android.content.Context;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

public class Session {
    public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        throw new UnavailableDeviceNotCompatibleException("This device does not support AR");
    }

    public void resume() throws CameraNotAvailableException {
        throw new CameraNotAvailableException("No camera session on this device");
    }
}
