/*
 * Tests CustomCameraActivity under Robolectric: the Bluetooth LE scan and GATT link to the rig
 * through the shadow adapter, the shutter, tips and exit result, and panorama stitching fed with
 * JPEG files written to external storage. setUp clears the BLEManager singleton and the static
 * doConnect flag, so each test starts with no device or GATT left over from an earlier one;
 * connected() builds the activity and answers its scan so a test begins linked. The stitching
 * tests set the static fields the capture path would set, then run PanoramaTask on a real thread
 * pool and wait with TestServer.waitFor for the files it writes. ShadowSurfaceTextureView gives
 * lockCanvas a bitmap canvas so overlay drawing has a target.
 */
package com.zenvetia.worldcam.activity;

import static com.zenvetia.worldcam.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import com.zenvetia.panoramastitching.JNISDK_PANORAMA;
import com.zenvetia.panoramicaar.PanoramicConfig;
import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.def.BLEDefs;
import com.zenvetia.worldcam.fileManage.activities.PreviewActivity;
import com.zenvetia.worldcam.manager.BLEManager;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The host has no camera frames and gives a TextureView no surface, so the camera2 preview and
 * captures are not run; PanoramaTask is run on capture files written where imageSaver puts them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CustomCameraActivityTest.ShadowSurfaceTextureView.class)
public class CustomCameraActivityTest {
    /**
     * The address every scanned device is given; tests compare it with the device BLEManager
     * adopts.
     */
    private static final String RIG = "00:11:22:33:44:55";
    /**
     * Name of the capture folder, set as currentDateandTime in firstShot, and prefix of the
     * stitched file SHOT_result in the activity's files directory.
     */
    private static final String SHOT = "20240102_030405";

    /** Stands in for the surface a device gives the circle overlay: a bitmap canvas. */
    @Implements(TextureView.class)
    public static class ShadowSurfaceTextureView extends ShadowTextureView {
        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            return new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
        }
    }

    private SharedPreferencesManager mPreferences;
    private BluetoothAdapter mAdapter;

    @Before
    public void setUp() {
        // Static state outlives a single test in the same JVM, so without this a GATT or device
        // from an earlier test would still be held.
        ReflectionHelpers.setStaticField(BLEManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CustomCameraActivity.class, "doConnect", false);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter on, the activity scans at once;
        // bluetoothOffAsksToEnableAndClosesWhenStillOff turns it off to take the other branch.
        shadowOf(mAdapter).setEnabled(true);
        // capture() writes under getExternalStorageDirectory, which needs the storage to report as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mPreferences = new SharedPreferencesManager(RuntimeEnvironment.getApplication());
        // rigFoundByScanConnectsAndEnablesShutterWithFirstUseTips clears this to follow the tip
        // dialog, whose complete button sets it back to true.
        mPreferences.SetPhotoTip(true);
    }

    private BluetoothLeScanner scanner() {
        return mAdapter.getBluetoothLeScanner();
    }

    /** The rig (or another device) answers the activity's LE scan. */
    private void scanFinds(String name) {
        // getRemoteDevice returns the device for that address; its name is what the activity
        // filters on, as the Headset case in the first test shows.
        BluetoothDevice device = mAdapter.getRemoteDevice(RIG);
        shadowOf(device).setName(name);
        // Delivers the result to every registered callback; once the activity has stopped scanning
        // there are none, and nothing happens.
        for (ScanCallback callback : shadowOf(scanner()).getScanCallbacks()) {
            // The result has no scan record, an RSSI of -40 and a timestamp of 0.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0));
        }
    }

    private static void rigState(int state) {
        // Reports a successful change to the given state on the rig's GATT, then runs the main
        // looper so the activity's UI updates land before the asserts.
        shadowOf(Global.mBleManager.mBLEDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CustomCameraActivity connected() {
        CustomCameraActivity activity = Robolectric.buildActivity(CustomCameraActivity.class).setup().get();
        scanFinds("ZenveTia_WorldCam");
        rigState(BluetoothProfile.STATE_CONNECTED);
        return activity;
    }

    @Test
    public void rigFoundByScanConnectsAndEnablesShutterWithFirstUseTips() {
        mPreferences.SetPhotoTip(false);
        CustomCameraActivity activity = Robolectric.buildActivity(CustomCameraActivity.class).setup().get();
        // Right after setup the latest dialog is the Bluetooth tip; it is expected to close once
        // the rig connects.
        Dialog bluetoothTip = ShadowDialog.getLatestDialog();
        assertTrue(bluetoothTip.isShowing());
        View shutter = activity.findViewById(R.id.photoButton);
        assertFalse(shutter.isEnabled());
        // Exactly one scan is running before anything is found.
        assertEquals(1, shadowOf(scanner()).getScanCallbacks().size());

        // A device with another name is ignored and leaves no device in the manager.
        scanFinds("Headset");
        assertNull(Global.mBleManager.mBLEDevice);
        scanFinds("ZenveTia_WorldCam");
        assertEquals(RIG, Global.mBleManager.mBLEDevice.getAddress());
        // Finding the rig stops the scan, so no callbacks remain registered.
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
        rigState(BluetoothProfile.STATE_CONNECTED);
        assertTrue(shutter.isEnabled());
        assertTrue(Global.mBleManager.isConnect());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_connect_state).getVisibility());

        assertFalse(bluetoothTip.isShowing());
        // With PhotoTip cleared, connecting opens the photo tip; its complete button records the
        // tip as seen.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_complete).performClick();
        assertTrue(mPreferences.GetPhotoTip());
    }

    @Test
    public void disconnectDisablesShutterToastsAndScansAgain() {
        CustomCameraActivity activity = connected();
        rigState(BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(activity.findViewById(R.id.photoButton).isEnabled());
        assertEquals(activity.getString(R.string.Com_ble_disconnect), ShadowToast.getTextOfLatestToast());
        assertFalse(Global.mBleManager.isConnect());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_connect_state).getVisibility());
        // Losing the link starts exactly one new scan, so the rig can be found again.
        assertEquals(1, shadowOf(scanner()).getScanCallbacks().size());
    }

    @Test
    public void discoveryEnablesReceiveNotificationsAndMouseWritesGoToSend() {
        connected();
        BLEManager ble = Global.mBleManager;
        // The command's content is not checked, only that it reaches the GATT unchanged; before
        // discovery there is nowhere to write, so the write returns false.
        byte[] command = CustomCameraActivity.getHexBytes("11015501020801c7010088880000000d0a");
        assertFalse(ble.writeMouseCharacteristic(command));

        // A service with a writable send characteristic and a notifying receive characteristic
        // carrying a descriptor, under the UUIDs from BLEDefs.
        BluetoothGattService service = new BluetoothGattService(BLEDefs.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BLEDefs.UUID_SEND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic receive = new BluetoothGattCharacteristic(BLEDefs.UUID_RECEIVE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        receive.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(receive);
        shadowOf(ble.mBLEGatt).addDiscoverableService(service);
        ble.mBLEGatt.discoverServices();
        // Discovery leads the manager to write ENABLE_NOTIFICATION_VALUE to the receive
        // descriptor, as the last bytes written show.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(ble.mBLEGatt).getLatestWrittenBytes());
        assertTrue(ble.writeMouseCharacteristic(command));
        // After discovery mouse writes succeed and the exact command bytes are the latest written.
        assertArrayEquals(command, shadowOf(ble.mBLEGatt).getLatestWrittenBytes());
    }

    @Test
    public void authWriteAndReadBackOpenKeyboardWrites() {
        connected();
        BLEManager ble = Global.mBleManager;
        BluetoothGattService service = new BluetoothGattService(BLEDefs.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The auth and keyboard characteristics are assigned directly, with random UUIDs, instead
        // of coming from discovery; both are attached to a service before writing.
        ble.mAuthChar = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_WRITE);
        ble.mKeyboardChar = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(ble.mAuthChar);
        service.addCharacteristic(ble.mKeyboardChar);
        assertTrue(ble.writeAuthCharacteristic(new byte[]{1, 2}));
        assertTrue(ble.writeKeyboardCharacteristic(new byte[]{3}));
    }

    /** The system destroys the screen (no exit or back), then the rig goes out of range. */
    @Test
    public void destroyReleasesCameraAndLaterLinkLossReadsDisconnected() {
        // The controller is kept so the lifecycle can be driven past resume without calling exit
        // or pressing back.
        ActivityController<CustomCameraActivity> screen = Robolectric.buildActivity(CustomCameraActivity.class).setup();
        scanFinds("ZenveTia_WorldCam");
        rigState(BluetoothProfile.STATE_CONNECTED);
        // A real ImageReader is placed in the field so destroy has something to release; the field
        // is checked for null afterwards.
        ReflectionHelpers.setField(screen.get(), "mImageReader", ImageReader.newInstance(400, 300, ImageFormat.JPEG, 2));
        screen.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(screen.get(), "mImageReader"));
        // The link loss arrives after the activity is gone, and the manager still records itself
        // as disconnected.
        shadowOf(Global.mBleManager.mBLEDevice).simulateGattConnectionChange(8 /* supervision timeout */, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(Global.mBleManager.isConnect());
    }

    @Test
    public void bluetoothOffAsksToEnableAndClosesWhenStillOff() {
        shadowOf(mAdapter).setEnabled(false);
        CustomCameraActivity activity = Robolectric.buildActivity(CustomCameraActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // With the adapter off, setup asks to enable Bluetooth under request code 10; a cancelled
        // answer finishes the activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(10, ask.requestCode);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hdrToggles() {
        CustomCameraActivity activity = Robolectric.buildActivity(CustomCameraActivity.class).setup().get();
        // The HDR indicator starts visible; one click hides it and a second click shows it again.
        activity.findViewById(R.id.bt_hdr).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.iv_hdr).getVisibility());
        activity.findViewById(R.id.bt_hdr).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_hdr).getVisibility());
    }

    @Test
    public void exitReleasesRigAndReturnsStatus1() {
        CustomCameraActivity activity = connected();
        // The GATT is captured before exit so its closed state can still be checked afterwards.
        BluetoothGatt gatt = Global.mBleManager.mBLEGatt;
        activity.findViewById(R.id.iv_exit).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("CAMERA_RESULT_STATUS", -1));
        assertFalse(Global.mBleManager.isConnect());
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
    }

    private static File capture(int n, boolean fisheye) throws Exception {
        // A 300 x 400 image. The fisheye version is black with a light circle at (150, 200) of
        // radius 120, and the other is plain gray; it is saved as JPEG at quality 95 as
        // history/SHOT/capture_0n.jpg, giving capture_01 to capture_09 for n from 1 to 9.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(fisheye ? Color.BLACK : Color.GRAY);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(250, 240, 200));
        if (fisheye) canvas.drawCircle(150, 200, 120, paint);
        File file = new File(Environment.getExternalStorageDirectory(), "WorldCam/history/" + SHOT + "/capture_0" + n + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    @Test
    public void stitcherFindsCircleOnlyInFisheyeImage() throws Exception {
        int[] xyr = new int[3];
        // GetCircle takes the path as bytes and fills x, y and radius; the 3-pixel tolerance
        // absorbs JPEG blurring of the circle's edge, and a plain gray image returns 0.
        assertEquals(1, JNISDK_PANORAMA.GetCircle(capture(1, true).getPath().getBytes(), xyr));
        assertEquals(150, xyr[0], 3);
        assertEquals(200, xyr[1], 3);
        assertEquals(120, xyr[2], 3);
        assertEquals(0, JNISDK_PANORAMA.GetCircle(capture(2, false).getPath().getBytes(), new int[3]));
    }

    /** What takePicture and setupCamera set before the first shot, and that shot as imageSaver leaves it. */
    private static void firstShot(boolean fisheye) throws Exception {
        // The capture size of 400 x 300 and a rotateNow of 0 put PanoramaTask at the start of a
        // sequence whose folder is SHOT.
        ReflectionHelpers.setStaticField(CustomCameraActivity.class, "currentDateandTime", SHOT);
        ReflectionHelpers.setStaticField(CustomCameraActivity.class, "mCaptureSize", new Size(400, 300));
        ReflectionHelpers.setStaticField(CustomCameraActivity.class, "rotateNow", 0);
        CustomCameraActivity.setPictureDegreeZero(capture(1, fisheye).getPath());
        // The task runs on the real thread pool, so its results show up only later and tests wait
        // for them with waitFor.
        new CustomCameraActivity.PanoramaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Test
    public void unreadableShotStillCountsAsRotated() throws Exception {
        ReflectionHelpers.setStaticField(CustomCameraActivity.class, "rotateNow", 0);
        File shot = capture(1, true);
        new FileOutputStream(shot).close(); // empty: a shot that cannot be decoded
        CustomCameraActivity.setPictureDegreeZero(shot.getPath());
        // Even a file that cannot be decoded moves rotateNow from 0 to 1.
        assertEquals(1, (int) ReflectionHelpers.getStaticField(CustomCameraActivity.class, "rotateNow"));
    }

    @Test
    public void firstShotWithoutCircleToastsFisheye() throws Exception {
        final CustomCameraActivity activity = connected();
        firstShot(false);
        // Waits for any toast, then checks that it is the fisheye message, that the shutter stays
        // usable and that no preview was opened.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(activity.getString(R.string.Com_fisheye), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.photoButton).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nineShotsStitchIntoPanoramaOpenedInPreview() throws Exception {
        final CustomCameraActivity activity = connected();
        firstShot(true);
        final File temp = new File(Environment.getExternalStorageDirectory(), "temp");
        // Shot n is handed over only after temp_(n-1).jpg exists; for example, n = 2 waits for
        // temp_1.jpg from the first shot, so nine shots are processed in order.
        for (int n = 2; n <= 9; n++) {
            final String previous = "temp_" + (n - 1) + ".jpg";
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return new File(temp, previous).exists();
                }
            });
            CustomCameraActivity.setPictureDegreeZero(capture(n, true).getPath());
        }
        // peek leaves the request in place, so it can be taken and checked below.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5001, preview.requestCode);
        assertEquals(PreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(2, preview.intent.getIntExtra("MODE", -1));
        assertTrue(preview.intent.getStringExtra("Date").matches("\\d{4}-\\d{2}-\\d{2}"));
        String pano = ((PanoramicConfig) preview.intent.getSerializableExtra("configBundle")).getFilePath();
        // The panorama config points to SHOT_result in the activity's files directory.
        assertEquals(new File(activity.getFilesDir(), SHOT + "_result").getPath(), pano);
        // Only the bounds are decoded, enough to check that the panorama is exactly twice as wide
        // as it is tall.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pano, bounds);
        assertTrue(bounds.outHeight > 0);
        assertEquals(2 * bounds.outHeight, bounds.outWidth);

        Bundle saved = new Bundle();
        saved.putInt("PREVIEW_RESULT_STATUS", 0);
        // Preview returning status 0 is passed through as camera status 0, and the camera screen
        // finishes.
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK, new Intent().putExtras(saved));
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("CAMERA_RESULT_STATUS", -1));
        assertTrue(activity.isFinishing());
    }
}
