// Stand-in for ARCore (com.google.ar:core, not served), for a device capability this host lacks: the device is
// reported as not capable of AR, and asking to install ARCore fails with UnavailableDeviceNotCompatibleException.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApk {
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        UNKNOWN_ERROR(false, false),
        UNKNOWN_CHECKING(true, false),
        UNKNOWN_TIMED_OUT(true, false),
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false, false),
        SUPPORTED_NOT_INSTALLED(false, true),
        SUPPORTED_APK_TOO_OLD(false, true),
        SUPPORTED_INSTALLED(false, true);

        private final boolean mTransient;
        private final boolean mSupported;

        Availability(boolean isTransient, boolean supported) {
            mTransient = isTransient;
            mSupported = supported;
        }

        public boolean isTransient() {
            return mTransient;
        }

        public boolean isSupported() {
            return mSupported;
        }
    }

    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }

    private ArCoreApk() {
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the context and always gives UNSUPPORTED_DEVICE_NOT_CAPABLE; ARCore reports the
     * device's real availability.
     */
    public Availability checkAvailability(Context context) {
        return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }

    /**
     * Always throws; ARCore throws this only on an incompatible device and otherwise returns
     * INSTALLED or INSTALL_REQUESTED.
     */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
        throw new UnavailableDeviceNotCompatibleException("This device does not support AR");
    }
}
