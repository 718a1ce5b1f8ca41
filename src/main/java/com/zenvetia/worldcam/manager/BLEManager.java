/*
 * Drives one Bluetooth LE link at a time through a shared instance: it scans with a
 * caller-supplied LeScanCallback, connects to a device by address, discovers its services and
 * writes byte commands to characteristics. Every GATT event lands in mGattCallback, which updates
 * the shared connection state, authentication flag and write mode, starts any follow-up read, then
 * forwards the event to the registered BluetoothGattListener. A caller sets the listener and scan
 * callback first, then connects and waits for services to be discovered. CC and keyboard writes
 * are refused until an auth write has been made and the read-back of mAuthChar has succeeded.
 */
package com.zenvetia.worldcam.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.zenvetia.worldcam.def.BLEDefs;
import com.zenvetia.worldcam.interfaces.ble.BluetoothGattListener;
import com.zenvetia.worldcam.util.CommonUtility;

import java.util.List;

public class BLEManager {
    //region DECLARE
    public static final String TAG = "BLEManager";
    /**
     * Created by the first getInstance call and never replaced, so the Context from that first
     * call is the one kept for connectGatt and the feature check.
     */
    private static BLEManager mInstance = null;
    /**
     * Static, so it is shared by every caller; set once in the constructor from the system
     * BluetoothManager.
     */
    private static BluetoothAdapter mBluetoothAdapter = null;

    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    private BluetoothGattListener mBluetoothGattListener = null;
    /**
     * Volatile because GATT callbacks run on a different thread from the callers that read these
     * fields.
     */
    public volatile BluetoothDevice mBLEDevice = null;
    public volatile BluetoothGatt mBLEGatt = null;
    /**
     * Holds a BluetoothProfile state: disconnect() sets DISCONNECTED at once, and otherwise only
     * onConnectionStateChange changes it. isConnect(), every write method and readCharacteristic
     * all depend on it.
     */
    public volatile int mBLEConnectState = BluetoothProfile.STATE_DISCONNECTED;
    private Context mContext = null;
    private Handler mHandler;
    /**
     * Records the kind of the most recently issued write so onCharacteristicWrite knows which
     * follow-up to run; it holds only that latest write's mode.
     */
    private int mCurrentMode = BLEDefs.MODE_CC_KEY;
    /**
     * Nothing in this class assigns mCCChar, mAuthChar or mKeyboardChar, so the matching writes
     * return false while they are null; mSend is set in onServicesDiscovered.
     */
    public volatile BluetoothGattCharacteristic mCCChar, mAuthChar, mKeyboardChar, mSend;
    /**
     * Set by CC and keyboard writes and cleared by onCharacteristicWrite whatever its status; auth
     * and mouse writes leave it untouched.
     */
    private boolean mIsBLEWriting = false;
    /**
     * Static; cleared by disconnect, closeGatt and a DISCONNECTED event, and set only when a read
     * of mAuthChar succeeds.
     */
    private static boolean mIsAuthPass = false;
    private static byte[] mAuthCommand1;

    //endregion

    //region INITIAL

    private BLEManager(Context context) {
        // Initializes a Bluetooth adapter.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        mContext = context;
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Not synchronized; once the instance exists, a later Context argument is ignored.
     */
    public static BLEManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new BLEManager(context);

        return mInstance;
    }

    public void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
        mLeScanCallback = callback;
    }

    public void setGattListener(BluetoothGattListener callback) {
        mBluetoothGattListener = callback;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    //endregion

    //region PUBLIC

    public void startLeScan() {
        // Without a callback set, scanning is silently skipped; stopLeScan behaves the same.
        if (mLeScanCallback != null)
            mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    public void stopLeScan() {
        if (mLeScanCallback != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        // A malformed address makes getRemoteDevice throw IllegalArgumentException instead of
        // returning null.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null)
            return false;

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBLEDevice = device;
        // An existing GATT object is reused through connect() for the same device, so only one
        // client is open at a time; one for another device is closed first. After closeGatt()
        // clears it, connectGatt builds a new one. The result arrives in onConnectionStateChange.
        if (mBLEGatt != null && !device.equals(mBLEGatt.getDevice()))
            closeGatt();
        if (mBLEGatt == null)
            mBLEGatt = mBLEDevice.connectGatt(mContext, false, mGattCallback);
        else
            mBLEGatt.connect();

        // true means only that an attempt was started; neither connectGatt's return value nor
        // connect()'s result is checked.
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        log("disconnect");
        if (mBLEGatt != null) {
            mBLEGatt.disconnect();
            log("disconnect suc");
        }
        // Authentication must be repeated after reconnecting, because CC and keyboard writes check
        // this flag.
        mIsAuthPass = false;
        // Set at once rather than waiting for the callback, so isConnect() turns false
        // immediately; mBLEGatt is kept so connect() can reuse it.
        mBLEConnectState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void closeGatt() {
        log("close");
        // Cleared even when there is no GATT object to close.
        mIsAuthPass = false;
        if (mBLEGatt == null) {
            return;
        }
        mBLEGatt.close();
        log("close suc");
        // Nulling the field makes the next connect() build a fresh client with connectGatt.
        mBLEGatt = null;
    }

    public boolean isAuthPass() {
        return mIsAuthPass;
    }

    public boolean isConnect() {
        return mBLEConnectState == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isSupportBLE() {
        // Checks only that the device has LE hardware, not that Bluetooth is switched on.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBLEWriting() {
        return mIsBLEWriting;
    }

    public boolean writeKeyboardCharacteristic(byte[] value){
        log("writeKeyboardCharacteristic");
        // Needs a passed authentication as well as a live link. MODE_NULL makes
        // onCharacteristicWrite run no follow-up for this write.
        if (mKeyboardChar != null && mBLEGatt != null && isConnect() && mIsAuthPass) {
            mCurrentMode = BLEDefs.MODE_NULL;
            mIsBLEWriting = true;
            mKeyboardChar.setValue(value);
            // writeCharacteristic returns false when the stack does not queue the write, for
            // example while another GATT operation is still pending.
            return mBLEGatt.writeCharacteristic(mKeyboardChar);
        } else
            return false;
    }

    public boolean writeCCCharacteristic(byte[] value) {
        log("writeCCCharacteristic");
        if (mCCChar != null && value != null && mBLEGatt != null && isConnect() && mIsAuthPass) {
            log(CommonUtility.getReadableHexValue(value));
            // MODE_CC_KEY makes onCharacteristicWrite read the characteristic back when the first
            // byte written is 0x02.
            mCurrentMode = BLEDefs.MODE_CC_KEY;
            mIsBLEWriting = true;
            mCCChar.setValue(value);
            boolean ret = mBLEGatt.writeCharacteristic(mCCChar);
            log("ret = " + ret);
            return ret;
        } else
            return false;
    }

    public boolean writeAuthCharacteristic(byte[] value) {
        // There is no mIsAuthPass check here, because this write is the step that starts
        // authentication.
        if (mAuthChar != null && value != null && mBLEGatt != null && isConnect()) {
            // MODE_AUTH makes onCharacteristicWrite wait 50 ms and then read mAuthChar; only a
            // successful read sets mIsAuthPass.
            mCurrentMode = BLEDefs.MODE_AUTH;

            mAuthChar.setValue(value);
            return mBLEGatt.writeCharacteristic(mAuthChar);
        } else
            return false;
    }

    public boolean writeMouseCharacteristic(byte[] value){
        log("writeMouseCharacteristic");
        // Uses mSend, found under UUID_SERVICE in onServicesDiscovered. Unlike the CC and keyboard
        // writes, this one needs no authentication and does not set mIsBLEWriting.
        if (mSend != null && value != null && mBLEGatt != null && isConnect()) {
            log("next");

            mCurrentMode = BLEDefs.MODE_MOUSE;
            mSend.setValue(value);
            return mBLEGatt.writeCharacteristic(mSend);
        } else
            return false;
    }

    /**
     * Only starts the read; the value arrives later in onCharacteristicRead, which forwards it to
     * the listener.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (isConnect()&& characteristic!=null) {
            if(mBLEGatt!=null) {
                return mBLEGatt.readCharacteristic(characteristic);
            }
            else return false;
        } else
            return false;
    }
    //endregion

    //region PRIVATE
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            log("onConnectionStateChange" + newState);
            // A non-success status leaves mBLEConnectState unchanged, except a disconnect (a link
            // lost with an error such as a supervision timeout). The listener below still receives
            // newState.
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                mBLEConnectState = newState;
                switch (mBLEConnectState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Service discovery follows each successful connect, and its result
                        // arrives in onServicesDiscovered.
                        mBLEGatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        mIsAuthPass = false;
                        break;
                }

            }

            if (null != mBluetoothGattListener)
                mBluetoothGattListener.onConnectionStateChange(newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            log("onServicesDiscovered status = " + status);


            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> gattServices = gatt.getServices();
                // Logs every service and characteristic UUID, and subscribes to each
                // characteristic matching UUID_RECEIVE in whichever service it appears.
                for (BluetoothGattService gattService : gatt.getServices()) {
                    Log.i(TAG, "onServicesDiscovered: " + "---------------------");
                    Log.i(TAG, "onServicesDiscovered: " + "service=" + gattService.getUuid());
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                        Log.i(TAG, "onServicesDiscovered: " + "characteristic=" + characteristic.getUuid());
                        // UUIDs are compared as strings. Enabling notification routes UUID_RECEIVE
                        // updates to onCharacteristicChanged; writing the client configuration
                        // descriptor makes the device send them.
                        if (characteristic.getUuid().toString().equals(BLEDefs.UUID_RECEIVE.toString())) {
                            gatt.setCharacteristicNotification(characteristic,true);
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BLEDefs.UUID_CLIENT_CONFIG);
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                // The outcome of this descriptor write is not checked.
                                gatt.writeDescriptor(descriptor);
                            }
                        }
                    }
                }

                // If the device has no UUID_SERVICE, mSend keeps whatever value it held before.
                BluetoothGattService gattService = gatt.getService(BLEDefs.UUID_SERVICE);
                if(gattService != null) {
                    mSend = gattService.getCharacteristic(BLEDefs.UUID_SEND);
                }

                // The listener is told only after a successful discovery.
                if (gattServices != null && null != mBluetoothGattListener)
                    mBluetoothGattListener.onServicesDiscovered(gattServices);

                isConnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications from the subscribed UUID_RECEIVE characteristic arrive here and are
            // passed on unchanged.
            if (null != mBluetoothGattListener)
                mBluetoothGattListener.onCharacteristicChanged(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            log("onCharacteristicWrite status = " + status + " current mode = " + mCurrentMode + characteristic.getUuid().toString());
            // Cleared for every write result, successful or not, before the mode is checked.
            mIsBLEWriting = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (mCurrentMode) {
                    case BLEDefs.MODE_AUTH:
                        log("write = " + CommonUtility.getReadableHexValue(characteristic.getValue()));
                        // Blocks the callback thread for 50 ms before the read-back of mAuthChar
                        // is issued.
                        sleep(50);
                        readCharacteristic(mAuthChar);
                        break;
                    case BLEDefs.MODE_MOUSE:
                    break;
                    case BLEDefs.MODE_CC_KEY:
                    {
                        // Reads byte 0 of the characteristic's current value; an empty value would
                        // throw ArrayIndexOutOfBoundsException here.
                        if(characteristic.getValue()[0]==(byte) 0x02)
                            readCharacteristic(characteristic);
                    }
                    break;
                    case BLEDefs.MODE_NULL:
                    break;
                }
                // Only successful writes reach the listener.
                if (null != mBluetoothGattListener) {
                    mBluetoothGattListener.onCharacteristicWrite(characteristic);
                }
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            log("onCharacteristicRead" + characteristic);
            // A successful read-back of the auth characteristic completes authentication.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic == mAuthChar)
                mIsAuthPass = true;
            // The auth test above compares references, and failed reads are forwarded here too, so
            // the listener sees every read result.
            if (null != mBluetoothGattListener) {
                mBluetoothGattListener.onCharacteristicRead(characteristic);
            }
        }

        private void sleep(long millisec) {
            try {
                // An interrupt prints the stack trace and ends the wait early; Thread.sleep clears
                // the interrupt flag when it throws.
                Thread.sleep(millisec);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    private void log(String message) {
        // Every message goes to logcat at debug level under TAG.
        Log.d(TAG, message);
    }
    //endregion
}
