/*
 * Runs a nine-shot capture round on the first camera that is not front-facing, paced by a
 * Bluetooth LE device, and hands the stills to a native panorama engine for stitching. The
 * activity scans for and connects to the device and keeps a camera2 preview running into a texture
 * view. A shutter tap takes the first still, and each later still is taken when the device sends
 * its end notification; once the first image has yielded a circle, a fixed byte command is written
 * to the device after each shot. Stills go from the ImageReader to imageSaver, which writes them
 * into a folder named by the round's timestamp, and then through setPictureDegreeZero.
 * PanoramaTask, started on the first shot, waits for each file, asks the engine for a circle in
 * the first image, prepares temp images, stitches the result and opens PreviewActivity. Static
 * flags and counters shared across threads coordinate the round, and CameraOpenTask and
 * CameraCloseTask poll them to switch the shutter between start and stop.
 */
package com.zenvetia.worldcam.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.panoramastitching.JNISDK_PANORAMA;
import com.zenvetia.panoramicaar.PanoramicConfig;
import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.def.IntentDef;
import com.zenvetia.worldcam.fileManage.activities.PreviewActivity;
import com.zenvetia.worldcam.fileManage.others.Utility;
import com.zenvetia.worldcam.interfaces.AutoFitTextureView;
import com.zenvetia.worldcam.interfaces.ble.BluetoothGattListener;
import com.zenvetia.worldcam.manager.BLEManager;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;
import com.zenvetia.worldcam.util.DebugUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Much of the state is static so the static nested PanoramaTask, imageSaver and the static scan
 * callback can reach it; by the language's rules, a second instance of this activity would share
 * all of it.
 */
public class CustomCameraActivity extends Activity {

    /**
     * Display rotation to JPEG orientation in degrees, read by capture() with the current display
     * rotation; for example ROTATION_0 gives 90 and ROTATION_90 gives 0.
     */
    private static final SparseIntArray ORIENTATION = new SparseIntArray();

    static {
        ORIENTATION.append(Surface.ROTATION_0, 90);
        ORIENTATION.append(Surface.ROTATION_90, 0);
        ORIENTATION.append(Surface.ROTATION_180, 270);
        ORIENTATION.append(Surface.ROTATION_270, 180);
    }

    private CameraDevice mCameraDevice;
    private String mCameraId;
    private CameraCaptureSession mCameraCaptureSession;
    private CaptureRequest mCaptureRequest;
    private CaptureRequest.Builder mCaptureRequestBuilder;
    private ImageReader mImageReader;
    /**
     * First tip dialog; it is static and held in a field so the connection callback can dismiss it
     * before opening the camera tip.
     */
    static Dialog dialog;

    private Handler mCameraHandler;
    private HandlerThread mCameraThread;

    private Size mPreviewSize;

    /**
     * Still size chosen by getOptimalSize and used for the ImageReader; it is static because
     * PanoramaTask scales the detected circle by its height.
     */
    private static Size mCaptureSize;
    /**
     * These static views and the context are reached from the static nested tasks; mContext is
     * this activity, set in onCreate.
     */
    private static AutoFitTextureView mTextureView;
    private static ImageView mTakePhoto;
    private static Context mContext;
    private static SharedPreferencesManager sharedPreferencesManager;

    /**
     * Timestamp in yyyyMMdd_HHmmss form naming the round's folder under WorldCam/history.
     * takePicture sets it at the first shot, and imageSaver and PanoramaTask read it for the rest
     * of the round.
     */
    private static String currentDateandTime;


    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Static so the static scan callback can stop the scan it belongs to.
     */
    private static BluetoothLeScanner bluetoothLeScanner;

    /**
     * Display width in pixels, used by onProgressUpdate to turn image pixels into screen pixels.
     */
    private static int mScreenWidth;
    /**
     * Overlay view that only carries the drawn circle; it sits apart from the preview view
     * mTextureView and is cleared by cancelCircle.
     */
    private static TextureView textureView;

    private TextView progressState;

    // if the folder is fresh become true
    private boolean isFolderFresh = false;
    /**
     * Set once the camera tip has been opened in this activity. Both the connect callback and the
     * first dialog's dismiss listener check it, so the tip opens at most once per instance.
     */
    private boolean showBluetoothTip = false;
    /**
     * HDR toggle button and its on-screen indicator; the indicator is shown only while AutoHDR is
     * true.
     */
    private ImageView btHdr;
    private ImageView ivHdr;

    /**
     * Receives the BLE manager's events once onResume registers it; setResultFinish and onDestroy
     * unregister it by passing null.
     */
    private BluetoothGattListener mGattListener;
    /**
     * When true, lockFocus and capture() request the HDR scene mode; lockFocus clears it if the
     * camera does not list that mode.
     */
    private boolean AutoHDR = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // The status bar is drawn opaque in the app colour instead of translucent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.status));


        // Keeps the display awake through a round; onDestroy clears the flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The display size read here feeds mScreenWidth below.
        Display display = getWindowManager().getDefaultDisplay();
        DebugUtil.WriteLog("start activity");
        Point size = new Point();

        display.getSize(size);
        // Handles the device's connection changes and notifications; UI work in it is posted with
        // runOnUiThread.
        mGattListener = new BluetoothGattListener() {
            @Override
            public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
            }

            @Override
            public void onServicesDiscovered(List<BluetoothGattService> gattServices) {
            }

            @Override
            public void onConnectionStateChange(int newState) {
                DebugUtil.WriteLog("change state " + newState);
                // On connect the shutter is enabled, the camera tip may be shown, and the scan is
                // stopped since a device is now bound.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressState.setVisibility(View.INVISIBLE);
                            findViewById(R.id.photoButton).setEnabled(true);
                            mTakePhoto.setBackground(getResources().getDrawable(R.drawable.selector_camera));
                            // The tip is skipped when this instance already showed it or the user
                            // confirmed it earlier; an open first dialog is dismissed so the two
                            // don't stack.
                            if (!showBluetoothTip && !sharedPreferencesManager.GetPhotoTip()) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                showBluetoothTip();
                            }
                            bluetoothLeScanner.stopScan(mLeScanCallback);
                        }
                    });


                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Cleared so the scan callback may connect again when the device reappears.
                    doConnect = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.mBleManager.disconnect();

                            mTakePhoto.setEnabled(false);
                            mTakePhoto.setBackground(getResources().getDrawable(R.mipmap.ic_cam_camera_g));


                            Toast.makeText(CustomCameraActivity.this, R.string.Com_ble_disconnect, Toast.LENGTH_SHORT).show();
                            // roundFinal false means a round is mid-way, so it is cancelled
                            // through CameraCloseTask; otherwise only the connecting label is
                            // shown again.
                            if (!roundFinal) {

                                new CameraCloseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                progressState.setVisibility(View.VISIBLE);
                            }

                            // The scan restarts so the device can reconnect without leaving the
                            // screen.
                            bluetoothLeScanner.startScan(mLeScanCallback);
                        }
                    });
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                Log.v("lynntest", "change");
                // The bytes' signed decimal values are run together, e.g. bytes 17, 1, -85, 2 give
                // "171-852".
                String result = "";
                for (int i = 0; i < characteristic.getValue().length; i++) {
                    result = result + characteristic.getValue()[i];
                }
                // A minus sign appears only where a byte is negative, and split("-")[1] is the
                // text between the first and second minus sign; its last digit picks the event, 1
                // for start and 2 for end. In "171-852" that text is "852", which ends in 2 and
                // counts as end. A real value must also be longer than 17 characters.
                if (result.length() > 17 && result.split("-")[1].substring(result.split("-")[1].length() - 1).equals("1")) {
                    DebugUtil.WriteLog("start" + result);
                    Log.v("lyyntest", result);
                } else if (result.length() > 17 && result.split("-")[1].substring(result.split("-")[1].length() - 1).equals("2")) {
                    DebugUtil.WriteLog("end" + result);
                    Log.v("lyyntest", result);
                    // stopBLE, set by CameraCloseTask, makes the next end notification be consumed
                    // without taking a shot, and it is cleared here.
                    if (!stopBLE) {

                        // A shot is taken only while a round is running (captureStart, set by
                        // unLockFocus) and not yet at its ninth shot. captureStart is cleared
                        // first so a repeated notification cannot start a second shot before this
                        // one completes.
                        if (captureStart && !roundFinal) {
                            DebugUtil.WriteLog("in !stopBLE set captureStart:" + captureStart);
                            captureStart = false;
                            DebugUtil.WriteLog("in !stopBLE captureStart:" + captureStart);
                            lockFocus();
                        }
                    } else {
                        stopBLE = false;
                    }
                }
            }
        };
        // Width of the display; in a portrait activity this is the short side, which is what
        // onProgressUpdate scales against.
        mScreenWidth = size.x;
        // The BLE manager lives in Global so other screens share the same connection object.
        Global.mBleManager = BLEManager.getInstance(this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        mContext = this;

        // requestWindowFeature must come before setContentView; the platform rejects it once
        // content has been added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_custom_camera);

        // Overlay view for the circle, stacked on the preview view mTextureView.
        textureView = (TextureView) findViewById(R.id.textureViewTran);

        mTextureView = (AutoFitTextureView) findViewById(R.id.textureView);
        progressState = (TextView) findViewById(R.id.tv_connect_state);
        btHdr = (ImageView) findViewById(R.id.bt_hdr);
        ivHdr = (ImageView) findViewById(R.id.iv_hdr);
        // Flips AutoHDR and its icons; the new value takes effect at the next lockFocus, which
        // also sets the scene-mode control accordingly.
        btHdr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AutoHDR) {
                    AutoHDR = false;
                    btHdr.setBackground(getResources().getDrawable(R.mipmap.ic_cam_hdr_off));
                    ivHdr.setVisibility(View.GONE);
                } else {
                    AutoHDR = true;
                    btHdr.setBackground(getResources().getDrawable(R.mipmap.ic_cam_hdr_on));
                    ivHdr.setVisibility(View.VISIBLE);
                }
            }
        });

        sharedPreferencesManager = new SharedPreferencesManager(this);
        // The first tip is shown until the camera tip's complete button stores the preference.
        if (!sharedPreferencesManager.GetPhotoTip()) {
            dialog = new Dialog(CustomCameraActivity.this);
            dialog.setContentView(R.layout.dialog_tip_bluetooth);
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.findViewById(R.id.tip_ok).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

            // If the device connected while this tip was open, the camera tip follows once it is
            // dismissed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                    if (Global.mBleManager.isConnect() && !showBluetoothTip) {
                        showBluetoothTip = true;
                        showBluetoothTip();
                    }
                }
            });

            dialog.show();
        }
        mTakePhoto = (ImageView) findViewById(R.id.photoButton);

        findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);

        // The shutter both starts and stops a round: isCaptureState true starts one, false cancels
        // the running one.
        mTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // takePicture starts the first shot, and CameraOpenTask blocks touches until
                // PanoramaTask has looked for the circle in image 1 and cleared startCamera.
                if (isCaptureState) {
                    mTakePhoto.setEnabled(false);
                    takePicture(mTakePhoto);
                    new CameraOpenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Cancelling goes through CameraCloseTask, which waits for PanoramaTask to
                    // acknowledge stopCamera.
                    mTakePhoto.setEnabled(false);
                    new CameraCloseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Exit returns the folder-fresh status to the caller and tears down camera and BLE.
        findViewById(R.id.iv_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultFinish(isFolderFresh);
            }
        });

    }

    /**
     * Opens the second, non-cancelable tip and marks it shown for this instance; the preference
     * that suppresses both tips in later launches is written only when its complete button is
     * pressed.
     */
    private void showBluetoothTip() {
        showBluetoothTip = true;
        final Dialog dialog_final_tip = new Dialog(CustomCameraActivity.this);
        dialog_final_tip.setContentView(R.layout.dialog_tip_camera);
        dialog_final_tip.setCancelable(false);
        dialog_final_tip.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog_final_tip.findViewById(R.id.bt_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_final_tip.dismiss();
                sharedPreferencesManager.SetPhotoTip(true);
            }
        });
        dialog_final_tip.show();
    }

    /**
     * Nothing is released here; camera and BLE teardown happen in setResultFinish and onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The camera thread must exist before setupImageReader and openCamera, which both bind to
        // mCameraHandler.
        startCameraThread();
        DebugUtil.WriteLog("onResume activity");
        // Registered at every resume so BLE events reach this instance's listener.
        Global.mBleManager.setGattListener(mGattListener);

        // With Bluetooth off, enabling is requested with REQUEST_BLUETOOTH_ON, and onActivityResult
        // starts the scan.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBT, IntentDef.REQUEST_BLUETOOTH_ON);

        } else if (!Global.mBleManager.isConnect()) {
            findViewById(R.id.photoButton).setEnabled(false);
            progressState.setVisibility(View.VISIBLE);
            bluetoothLeScanner.startScan(mLeScanCallback);
        }


        // On the first resume the surface is not ready, so the listener sets up and opens the
        // camera later; on later resumes the preview session is rebuilt directly on the open
        // device.
        if (!mTextureView.isAvailable()) {
            mTextureView.setSurfaceTextureListener(mTextureListener);
        } else {
            startPreview();
        }
    }


    private void startCameraThread() {
        // One thread serves the activity's whole life: the reader and camera callbacks stay bound
        // to its handler across resumes. It is quit at finish or destroy.
        if (mCameraThread != null)
            return;
        mCameraThread = new HandlerThread("CameraThread");
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());
    }


    /**
     * Picks the first camera that is not front-facing, chooses its preview and still sizes, builds
     * the ImageReader and stores its id for openCamera. If every camera is front-facing, mCameraId
     * stays unset.
     */
    private void setupCamera(int width, int height) {
        CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera whose facing is unknown (null) is accepted like a back camera.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                StreamConfigurationMap map = cameraCharacteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                // SDK_INT above M means API 24 and later; there the high-resolution JPEG list is
                // used for stills when it is not empty, and otherwise the standard output sizes
                // are used.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && map.getHighResolutionOutputSizes(ImageFormat.JPEG) != null && map.getHighResolutionOutputSizes(ImageFormat.JPEG).length > 0) {
                    mPreviewSize = getOptimalPreviewSize(map.getOutputSizes(SurfaceTexture.class), width, height);
                    mCaptureSize = getOptimalSize(map.getHighResolutionOutputSizes(ImageFormat.JPEG), width, height);
                } else {
                    mPreviewSize = getOptimalPreviewSize(map.getOutputSizes(SurfaceTexture.class), width, height);
                    mCaptureSize = getOptimalSize(map.getOutputSizes(ImageFormat.JPEG), width, height);
                }

                // Width and height are swapped so the view keeps the portrait aspect of a
                // landscape sensor size, e.g. 1440x1080 becomes a 1080 by 1440 ratio.
                mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
                Log.v("lynntest", "setup");

                // The reader must exist before startPreview, which puts its surface into the
                // capture session.
                setupImageReader();
                mCameraId = cameraId;
                // Stops at the first accepted camera; later ids are never examined.
                return;
            }
        } catch (CameraAccessException e) {
            Log.v("lynntest", "exception " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Keeps sizes within 1920x1080 whose height exceeds 0.7 of the width, then takes the largest
     * area. For example, 1920x1080 fails (1080 is not above 1344), 1440x1080 passes (1080 > 1008)
     * and 1280x960 passes, so 1440x1080 is returned. With no size passing, the first listed size
     * is used.
     */
    private Size getOptimalPreviewSize(Size[] sizes, int width, int height) {
        List<Size> bigEnough = new ArrayList<Size>();
        for (Size size1 : sizes) {
            if (size1.getWidth() <= 1920 && size1.getHeight() <= 1080 && size1.getHeight() > size1.getWidth() * 0.7)
                bigEnough.add(size1);
        }
        if (bigEnough.size() > 0) {
            return Collections.max(bigEnough, new Comparator<Size>() {
                @Override
                public int compare(Size size1, Size size2) {
                    // Orders by pixel area; the int products stay well inside range for camera
                    // sizes, and signum reduces the difference to -1, 0 or 1.
                    return Long.signum(size1.getWidth() * size1.getHeight() - size2.getWidth() * size2.getHeight());
                }
            });
        } else {
            return sizes[0];
        }
    }

    /**
     * Same ratio rule as the preview choice with no size cap, so the largest near-4:3 size wins.
     * For example, 4000x3000 passes (3000 > 2800) while 4000x2250 fails (2250 < 2800). A list with
     * no passing size yields its first entry.
     */
    private Size getOptimalSize(Size[] sizes, int width, int height) {

        List<Size> bigEnough = new ArrayList<Size>();
        for (Size size1 : sizes) {
            if (size1.getHeight() > size1.getWidth() * 0.7)
                bigEnough.add(size1);
        }
        if (bigEnough.size() > 0) {
            return Collections.max(bigEnough, new Comparator<Size>() {
                @Override
                public int compare(Size size1, Size size2) {
                    return Long.signum(size1.getWidth() * size1.getHeight() - size2.getWidth() * size2.getHeight());
                }
            });
        } else {
            return sizes[0];
        }
    }

    /**
     * Reads each pair of characters as one hex byte, e.g. "0d0a" gives {13, 10}; values above 127
     * wrap when cast, so "ff" gives -1. An odd final character is ignored because len is rounded
     * down, and a non-hex pair makes parseInt throw NumberFormatException.
     */
    public static byte[] getHexBytes(String message) {
        int len = message.length() / 2;
        char[] chars = message.toCharArray();
        String[] hexStr = new String[len];
        byte[] bytes = new byte[len];
        for (int i = 0, j = 0; j < len; i += 2, j++) {
            hexStr[j] = "" + chars[i] + chars[i + 1];
            bytes[j] = (byte) Integer.parseInt(hexStr[j], 16);
        }
        return bytes;
    }

    /**
     * Returns without opening when the camera permission is missing, leaving the preview blank; on
     * success mStateCallback runs on the camera thread.
     */
    private void openCamera() {
        CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            cameraManager.openCamera(mCameraId, mStateCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            Log.v("lynntest", "2" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Needs an open mCameraDevice and an existing mImageReader; the preview buffer is sized to
     * mPreviewSize so the stream matches the chosen output size.
     */
    private void startPreview() {
        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        Surface previewSurface = new Surface(surfaceTexture);
        try {
            mCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mCaptureRequestBuilder.addTarget(previewSurface);
            // The session is configured with both the preview and reader surfaces, so stills can
            // go to the reader later without rebuilding it.
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // mCaptureRequest is built once from the preview builder here and reused
                        // by unLockFocus to restart the preview.
                        mCaptureRequest = mCaptureRequestBuilder.build();
                        mCameraCaptureSession = session;
                        mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, mCameraHandler);
                    } catch (CameraAccessException e) {
                        Log.v("lynntest", "3" + e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, mCameraHandler);
        } catch (Exception x) {
            Log.v("lynntest", "4" + x.toString());
            x.printStackTrace();
        }
    }

    /**
     * An opened device starts the preview at once; on disconnect or error it is closed and the
     * field cleared.
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            mCameraDevice = null;
        }
    };

    /**
     * Starts a round only when none is running and the device is connected; the timestamp set here
     * names the folder for all nine images.
     */
    public void takePicture(View view) {
        if (!captureStart) {
            if (Global.mBleManager.isConnect()) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                currentDateandTime = timeStamp;
                lockFocus();
            }
        }
    }

    /**
     * True when no round is running or the current round has reached its ninth shot; a disconnect
     * cancels the round only while this is false.
     */
    private static boolean roundFinal = true;
    /**
     * True between a completed shot and the device's next end notification, and is what lets that
     * notification trigger the next shot.
     */
    private static boolean captureStart = false;
    /**
     * Cancel request set by CameraCloseTask; PanoramaTask stops at its next check and clears it in
     * onPostExecute, which ends the close task's wait.
     */
    private static boolean stopCamera = false;
    /**
     * Makes the next end notification be consumed without a shot.
     */
    private static boolean stopBLE = false;
    /**
     * Set by CameraOpenTask and cleared by PanoramaTask after image 1 has been examined, or at its
     * end.
     */
    private static boolean startCamera = false;
    /**
     * Shots started in this round; the first lockFocus makes it 1, and it is reset by
     * stopCameraVar.
     */
    private static int turn = 0;
    /**
     * Stills saved; pictureNow % 9 + 1 chooses the file number, so the fourth save (pictureNow 3)
     * writes capture_04.jpg.
     */
    private static int pictureNow = 0;
    /**
     * Stills that have passed through setPictureDegreeZero; PanoramaTask compares it with the
     * image it wants.
     */
    private static int rotateNow = 0;
    /**
     * Result of the engine's GetCircle on image 1; above zero means a circle was found and the
     * round may continue.
     */
    private static int fishReturn = 0;


    /**
     * Sends one capture with the preview builder carrying autofocus start and white-balance
     * settings, then capture() takes the still when it completes.
     */
    private void lockFocus() {
        try {
            // The first shot of a round uses auto white balance and later shots use the
            // fluorescent preset; capture() repeats the same choice.
            turn++;
            if (turn == 1) {
                mCaptureRequestBuilder.set(
                        CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
                mCaptureRequestBuilder
                        .set(CaptureRequest.CONTROL_AWB_MODE,
                                CaptureRequest.CONTROL_AWB_MODE_AUTO);
                mCaptureRequestBuilder.set(
                        CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                        CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
            } else {
                mCaptureRequestBuilder
                        .set(

                                CaptureRequest.CONTROL_AWB_MODE,
                                CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT);
                mCaptureRequestBuilder.set(
                        CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                        CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
                mCaptureRequestBuilder.set(
                        CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);

                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
            }
            // The scene mode applies only under CONTROL_MODE_USE_SCENE_MODE, and set() accepts any
            // value, so the camera's list is checked. If it lacks HDR, AutoHDR is cleared so later
            // shots skip it, and a toast tells the user.
            if(AutoHDR) {
                try {
                    boolean hasHdr = false;
                    for (int mode : ((CameraManager) getSystemService(CAMERA_SERVICE)).getCameraCharacteristics(mCameraId)
                            .get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES))
                        hasHdr |= mode == CaptureRequest.CONTROL_SCENE_MODE_HDR;
                    if (!hasHdr)
                        throw new IllegalArgumentException("HDR scene mode not available");
                    mCaptureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                    mCaptureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_HDR);
                } catch (Exception e) {
                    Log.v("lynntest", "5" + e.toString());
                    AutoHDR = false;
                    Toast.makeText(this,R.string.Com_no_HDR,Toast.LENGTH_LONG).show();
                }
            } else {
                // The builder is reused, so HDR turned off must also leave the scene-mode control.
                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            }
            // mCaptureCallback is invoked on the camera thread when this request completes, and it
            // calls capture().
            mCameraCaptureSession.capture(mCaptureRequestBuilder.build(), mCaptureCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            Log.v("lynntest", "6" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Bridges the focus request to the still: each completed lockFocus capture leads to exactly
     * one capture() call.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            DebugUtil.WriteLog("take picture");
            capture();
        }
    };

    /**
     * Builds the still request aimed at the reader alone, pauses the preview, and sends it; its
     * completion calls unLockFocus.
     */
    private void capture() {

        try {

            final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            captureBuilder.addTarget(mImageReader.getSurface());
            // The current display rotation picks the JPEG orientation tag from ORIENTATION.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATION.get(rotation));

            if (turn == 1) {
                captureBuilder.set(
                        CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
                captureBuilder
                        .set(CaptureRequest.CONTROL_AWB_MODE,
                                CaptureRequest.CONTROL_AWB_MODE_AUTO);
                captureBuilder.set(
                        CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                        CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
            } else {
                captureBuilder.set(
                        CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);

                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
                captureBuilder
                        .set(
                                CaptureRequest.CONTROL_AWB_MODE,
                                CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT);
                captureBuilder.set(
                        CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                        CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
            }
            // No availability check here; lockFocus already ran for this shot and would have
            // cleared AutoHDR if the mode were missing.
            if (AutoHDR) {
                try {
                    captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                    captureBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_HDR);
                } catch (Exception e) {
                    Log.v("lynntest", "5" + e.toString());
                }
            }


            CameraCaptureSession.CaptureCallback CaptureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request, TotalCaptureResult result) {
                    DebugUtil.WriteLog("unlockfocus");
                    unLockFocus();
                }
            };

            // The repeating preview is stopped before the still so the two are not interleaved;
            // unLockFocus restarts it.
            mCameraCaptureSession.stopRepeating();
            // A null handler delivers the callback on the current thread's looper, which is the
            // camera thread because capture() runs inside mCaptureCallback.
            mCameraCaptureSession.capture(captureBuilder.build(), CaptureCallback, null);

        } catch (CameraAccessException e) {
            Log.v("lynntest", "7" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Restarts the preview, marks the round as waiting for the next end notification, and decides
     * what follows from the shot count.
     */
    private void unLockFocus() {
        try {

            // Set only after the still has completed, so the next end notification cannot start a
            // shot earlier.
            captureStart = true;
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            // Restarts the preview with the request built in startPreview, which was stopped in
            // capture().
            mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, mCameraHandler);


            // Shots 1 to 8 leave the round open; shot 9 closes it and, while processing finishes,
            // shows the progress bar and blocks touches.
            if (turn % 9 != 0) {

                roundFinal = false;
            } else {
                if (turn == 9) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
                        }
                    });
                }
                roundFinal = true;
            }
            DebugUtil.WriteLog("turn " + turn);
            Log.v("lynntest", "turn " + turn);

            // The first shot starts PanoramaTask; for shots 2 to 9 the command is written to the
            // device only once image 1 has yielded a circle. For shot 1, PanoramaTask itself
            // writes it after GetCircle succeeds.
            if (turn % 9 == 1) {
                new PanoramaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Log.v("lynntest", "wait");
            } else {
                if (fishReturn > 0) {
                    Global.mBleManager.writeMouseCharacteristic(getHexBytes("11015501020801c7010088880000000d0a"));
                }
            }
        } catch (CameraAccessException e) {
            Log.v("lynntest", "9" + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Runs beside the round on the thread pool. It waits for each image, looks for the circle in
     * image 1, builds temp images and stitches, then on the UI thread either reports failure,
     * acknowledges a cancel, or opens the preview screen.
     */
    public static class PanoramaTask extends AsyncTask<Void, Integer, Void> {
        private float[] stepTime = new float[10];
        // Circle center and radius
        int cx = 0;
        int cy = 0;
        int radius = 0;
        /**
         * Stitched output path under the app files folder, set only when stitching runs.
         */
        String outputFilePath;
        /**
         * Cleared when image 1 has no circle and the round was not cancelled; onPostExecute then
         * shows the error toast.
         */
        boolean fin = true;

        public PanoramaTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... param) {
            int ret;
            String root;
            // Without mounted external storage the task returns at once, and onPostExecute runs
            // with fin still true.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                root = Environment.getExternalStorageDirectory()
                        .getAbsoluteFile().toString();
            } else {
                return null;
            }

            // The engine is given the app files folder, where its table file is kept.
            String SDK_path = mContext.getFilesDir()
                    + File.separator;

                /* Copy the table into the app files folder */
            try {
                File check = new File(SDK_path + "table.dat");
                // The table is copied from the raw resource when the file is missing or the stored
                // version is older than Global.TableVersion; the version is recorded only after a
                // full copy.
                if (!check.exists() || sharedPreferencesManager.GetTableVersion() < Global.TableVersion) {
                    try (InputStream is = mContext.getResources().openRawResource(R.raw.table);
                         OutputStream os = new FileOutputStream(SDK_path + "table.dat")) {
                        // Copies in chunks until read returns no more bytes.
                        byte[] buf = new byte[65535];
                        int count;
                        while ((count = is.read(buf)) > 0) {
                            os.write(buf, 0, count);
                        }
                    }
                    sharedPreferencesManager.SetTableVersion(Global.TableVersion);
                }
            } catch (Exception e) {
                Log.v("lynntest", "12" + e.toString());
            }


            // The engine is created here; onPostExecute and stopCameraVar call DestoryPanoram.
            ret = JNISDK_PANORAMA.CreatePanoram(SDK_path.getBytes());
            Log.i("ZenveTia", "CreatePanoram retCode=" + ret);

            // Shared temp folder the engine writes prepared images into and stitches from.
            String tempImagePath = root + "/temp/";

            File tempImagePathFile = new File(
                    tempImagePath);

            if (!tempImagePathFile.exists())
                tempImagePathFile.mkdirs();

            // Walks images 1 to 9 in order, checking the cancel flag before each one.
            for (int imgIdx = 1; imgIdx <= 9; imgIdx++) { /* "imgIdx" is the index of the source image / 1 ~ 9 */
                if (stopCamera) {
                    break;
                }
                String panoramaPicPath = root + "/WorldCam/history/" + currentDateandTime + "/" + "capture_0"
                        + imgIdx + ".jpg";

                /* wait until the image exists and is no longer being rotated */
                while (true) {

                    try {
                        // rotateVal is the number of the next file setPictureDegreeZero will
                        // handle. For imgIdx 1 with rotateNow 0 it is 1, so the loop waits even if
                        // the file exists; once image 1 is rotated, rotateNow is 1, rotateVal
                        // becomes 2 and image 1 is taken.
                        int rotateVal = rotateNow % 9 + 1;

                        // The file appears before its rotation is rewritten, so existence alone is
                        // not enough.
                        if (new File(panoramaPicPath).exists() && rotateVal != imgIdx) {
                            break;
                        } else {
                            Log.v("lynntest", "sleep");
                            if (!stopCamera) {
                                Thread.sleep(500);
                            } else {
                                break;
                            }
                        }
                    } catch (Exception te) {
                        Log.v("lynntest", "13" + te.toString());
                        continue;
                    }
                }

                if (stopCamera) {
                    break;
                }

                // Only image 1 is searched for the circle; its centre and radius are reused for
                // all nine images.
                if (imgIdx == 1) {
                    int xyr[] = new int[3];
                    fishReturn = JNISDK_PANORAMA.GetCircle(panoramaPicPath.getBytes(), xyr);
                    if (fishReturn > 0) {
                        cx = xyr[0];
                        cy = xyr[1];
                        radius = xyr[2];
                        // The command is sent once the circle is found, and publishProgress draws
                        // the circle on the overlay.
                        Global.mBleManager.writeMouseCharacteristic(getHexBytes("11015501020801c7010088880000000d0a"));
                        publishProgress(cx, cy, radius);
                    }
                    // Cleared whether or not a circle was found, which ends CameraOpenTask's wait;
                    // its onPostExecute then reads fishReturn.
                    startCamera = false;
                }

                if (fishReturn > 0) {
                    /* Generate the temp image for stitching */
                    ret = JNISDK_PANORAMA.GenerateTempImg(panoramaPicPath.getBytes(), cx, cy, radius, tempImagePath.getBytes());
                    Log.i("ZenveTia", "GenerateTempImg retCode=" + ret);
                } else {
                    // Without a circle the remaining images are skipped.
                    break;
                }
            }

            // A cancelled round is neither reported as a failure nor stitched.
            if (fishReturn <= 0) {
                if (!stopCamera) {
                    fin = false;
                }
            } else if (!stopCamera) {
                /* Stitch the temp images into the panorama */
                String fileName = currentDateandTime + "_result";
                String picDir = root + "/WorldCam/history/" + currentDateandTime + "/";
                File out = new File(picDir);
                if (!out.exists()) {
                    out.mkdirs();
                }
                // Folder for the thumbnail whose path is passed to PreviewActivity.
                File tempFolder = new File(mContext.getFilesDir() + File.separator + currentDateandTime + File.separator);
                if (!tempFolder.exists()) {
                    tempFolder.mkdirs();
                }
                // Output is named after the round's timestamp with a _result suffix.
                outputFilePath = mContext.getFilesDir() + File.separator + fileName;
                JNISDK_PANORAMA.Stitching(tempImagePath.getBytes(), outputFilePath.getBytes());
            }

            return null;
        }

        /**
         * Draws the circle on the overlay, scaled from image pixels by mScreenWidth over
         * mCaptureSize's height and flipped vertically against the preview height. For example,
         * with a 4000x3000 capture and a 1080-pixel-wide screen the scale is 0.36, so a centre x
         * of 1500 lands at 540 and a radius of 1400 becomes 504.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {

            Canvas canvas = textureView.lockCanvas(null);
            try {

                Paint testPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                testPaint.setStyle(Paint.Style.STROKE);
                testPaint.setColor(mContext.getResources().getColor(R.color.camera_circle));
                testPaint.setStrokeWidth(10);
                canvas.drawCircle((float) (values[0] * mScreenWidth) / mCaptureSize.getHeight(),
                        mTextureView.getHeight() - (float) (values[1] * mScreenWidth) / mCaptureSize.getHeight(),
                        (float) (values[2] * mScreenWidth) / mCaptureSize.getHeight(), testPaint);
            } finally {
                // Posting in finally returns the canvas even if drawing throws; the overlay is
                // kept non-opaque so the preview shows through.
                textureView.unlockCanvasAndPost(canvas);
                textureView.setOpaque(false);

            }
        }


        /**
         * Runs on the UI thread after the loop ends: it releases the engine, restores touch,
         * resets the round, then shows the outcome.
         */
        @Override
        protected void onPostExecute(Void result) {

            /* Destroy the panorama engine */
            JNISDK_PANORAMA.DestoryPanoram();


            ((Activity) mContext).findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);
            ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // Cleared again in case the loop ended before image 1, so CameraOpenTask never keeps
            // waiting.
            startCamera = false;


            // The round state is reset before the outcome is shown, so the shutter starts a fresh
            // round next time.
            stopCameraVar();

            // No circle: error toast and the shutter goes back to starting a round; cancel:
            // stopCamera is cleared so CameraCloseTask's wait ends; otherwise the result is
            // previewed.
            if (!fin) {
                Toast.makeText(mContext, R.string.Com_fisheye, Toast.LENGTH_LONG).show();
                fin = true;
                mTakePhoto.setEnabled(true);
                isCaptureState = true;
            } else {
                if (stopCamera) {
                    stopCamera = false;
                    cancelCircle();
                } else {
                    String str_dateTime;
                    str_dateTime = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime(), "yyyy-MM-dd");
                    // Viewer config for the stitched file, with select, preview and motion modes
                    // all set to 0.
                    PanoramicConfig config = new PanoramicConfig(outputFilePath);
                    config.setSelectMode(0);
                    config.setPreviewMode(0);
                    config.setMotionMode(0);

                    Log.v("204909919", "path: " + mContext.getFilesDir() + File.separator + outputFilePath.split("/")[outputFilePath.split("/").length - 1] + "temp_thumbnail");
                    Bundle mBundle = new Bundle();
                    mBundle.putString("ID", Utility.getUUID());
                    mBundle.putString("Date", str_dateTime);
                    Date date = Calendar.getInstance().getTime();
                    String ndate = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

                    mBundle.putString("Name", ndate + "_Pano");
                    // Matches the folder created under the files folder in doInBackground.
                    mBundle.putString("ThumbnailSavePath", mContext.getFilesDir() + File.separator + currentDateandTime + File.separator + "temp_thumbnail");
                    mBundle.putInt("MODE", 2);
                    Intent mIntent = new Intent();
                    mIntent.putExtras(mBundle);
                    mIntent.putExtra("configBundle", config);
                    mIntent.setClass(mContext, PreviewActivity.class);
                    ((Activity) mContext).startActivityForResult(mIntent, 5001);


                }
            }
        }
    }

    /**
     * Resets every round counter and flag except the start and stop waits, clears the circle, and
     * releases the engine; it is called after PanoramaTask and after CameraCloseTask.
     */
    private static void stopCameraVar() {
        cancelCircle();
        captureStart = false;
        turn = 0;
        pictureNow = 0;
        roundFinal = true;
        fishReturn = 0;
        rotateNow = 0;
        JNISDK_PANORAMA.DestoryPanoram();

    }

    /**
     * Clears the overlay to transparent, removing any drawn circle.
     */
    private static void cancelCircle() {
        Canvas canvas = textureView.lockCanvas(null);
        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        } finally {
            textureView.unlockCanvasAndPost(canvas);
            textureView.setOpaque(false);
        }
    }

    /**
     * 保存方法
     */
    public static class imageSaver implements Runnable {
        private Image mImage;

        public imageSaver(Image image) {
            this.mImage = image;

        }

        /**
         * Copies the JPEG bytes from the image's single plane into the round's folder under the
         * next capture number, then rotates the file; it runs on the camera thread, so saves
         * happen one after another.
         */
        @Override
        public void run() {
            ByteBuffer byteBuffer = mImage.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytes);
            String picDir = Environment.getExternalStorageDirectory().
                    getAbsoluteFile().toString() + "/WorldCam/history/" + currentDateandTime + "/";

            File out = new File(picDir);
            if (!out.exists()) {
                out.mkdirs();
            }
            // The file number follows pictureNow, so the nine stills of a round become
            // capture_01.jpg to capture_09.jpg.
            String picture_path = picDir + "capture_0" + (pictureNow % 9 + 1) + ".jpg";
            Log.v("lynntest", "save picture path " + picDir);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(picture_path);
                fos.write(bytes, 0, bytes.length);
            } catch (IOException e) {
                Log.v("lynntest", "10" + e.toString());
                e.printStackTrace();
            } finally {
                // Closed whatever happened, so the two-image reader can acquire the next shot.
                mImage.close();
                if (fos != null) {
                    try {
                        fos.close();

                    } catch (IOException e) {
                        Log.v("lynntest", "11" + e.toString());
                        e.printStackTrace();
                    }
                    // Rotation runs only after the stream is closed, so the decoder reads the
                    // complete file; it is skipped when the stream could not be opened at all.
                    setPictureDegreeZero(picture_path);
                }
                // Counts the save even when writing failed, so the next still keeps its own
                // number.
                pictureNow++;
            }

        }

    }

    /**
     * Decodes the file at full size and, if it is wider than tall, turns it 90 degrees clockwise
     * and overwrites it as a quality-100 JPEG. Portrait files are left untouched.
     */
    public static void setPictureDegreeZero(String path) {
        try {
            // Rotate landscape images to portrait and overwrite the file

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;

            Bitmap bmp = BitmapFactory.decodeFile(path, opts);

            if (bmp.getWidth() > bmp.getHeight()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90.0f);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                File file = new File(path);
                // createNewFile does nothing when the file exists; the stream below overwrites it
                // either way.
                file.createNewFile();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] buffer = baos.toByteArray();

                // 写入file

                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(buffer);
                    fos.flush();
                }
            }
            // Releases the pixel memory of whichever bitmap remains, rotated or original.
            bmp.recycle();


        } catch (Exception e) {
            Log.v("lynntest", "14" + e.toString());
            e.printStackTrace();
        } finally {
            // This is the signal PanoramaTask waits on for the current file. It advances after
            // the rewrite, and also when decoding or rewriting failed, so the task never waits
            // forever on a file that will not be rotated.
            rotateNow = rotateNow + 1;
        }
    }

    /**
     * Each available still is acquired at once and handed to imageSaver on the same camera thread,
     * keeping saves in capture order.
     */
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(final ImageReader reader) {
            Log.v("lynntest", "picture available");
            mCameraHandler.post(new imageSaver(reader.acquireNextImage()));
        }
    };

    /**
     * When the preview surface appears, the camera is set up and then opened; setup must come
     * first because openCamera uses mCameraId.
     */
    private TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            setupCamera(width, height);
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Holds the screen while PanoramaTask examines image 1, then switches the shutter to stop mode
     * if a circle was found.
     */
    public class CameraOpenTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mTakePhoto.setEnabled(false);
            findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        protected Void doInBackground(Void... param) {

            // Polls every 500 ms until PanoramaTask clears startCamera.
            startCamera = true;
            while (startCamera) {
                try {
                    Log.v("lynntest", "" + startCamera);
                    Thread.sleep(500);
                } catch (Exception te) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // With a circle the round continues: the shutter becomes a stop button and exit and
            // HDR are hidden. Without one the shutter goes back to starting a round.
            if (fishReturn > 0) {
                mTakePhoto.setEnabled(true);
                mTakePhoto.setBackground(getResources().getDrawable(R.drawable.selector_cam_back));
                findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);
                findViewById(R.id.iv_exit).setVisibility(View.INVISIBLE);
                findViewById(R.id.bt_hdr).setVisibility(View.INVISIBLE);
                isCaptureState = false;
            } else {
                findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);
                mTakePhoto.setEnabled(true);
                isCaptureState = true;
            }
        }
    }

    /**
     * Cancels a running round: it asks PanoramaTask to stop, waits for its acknowledgement, then
     * restores the idle screen.
     */
    public class CameraCloseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mTakePhoto.setEnabled(false);
            findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... param) {
            // stopCamera asks PanoramaTask to stop; stopBLE makes the next end notification be
            // consumed without a shot.
            stopCamera = true;
            stopBLE = true;
            while (stopCamera) {
                try {
                    Log.v("lynntest", "" + stopCamera);
                    Thread.sleep(200);
                } catch (Exception te) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);


            // Resets the round state so a new round starts from turn 0.
            stopCameraVar();
            if (Global.mBleManager.isConnect()) {
                mTakePhoto.setEnabled(true);
            }

            mTakePhoto.setBackground(getResources().getDrawable(R.drawable.selector_camera));

            findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv_exit).setVisibility(View.VISIBLE);
            findViewById(R.id.bt_hdr).setVisibility(View.VISIBLE);
            // The shutter starts a round again, and stopBLE is cleared in case no notification
            // consumed it.
            isCaptureState = true;
            stopBLE = false;


        }
    }

    /**
     * The reader holds up to two JPEG images at the still size; each is closed in imageSaver,
     * which frees room for the next.
     */
    private void setupImageReader() {
        Log.v("lynntest", "set up image reader" + mCaptureSize.getWidth() + "  " + mCaptureSize.getHeight());

        mImageReader = ImageReader.newInstance(mCaptureSize.getWidth(), mCaptureSize.getHeight(),
                ImageFormat.JPEG, 2);
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mCameraHandler);
    }


    /**
     * Connects to the first scanned device whose name contains one of the two accepted strings,
     * then stops scanning.
     */
    private static ScanCallback mLeScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // doConnect stops repeated scan results from starting a second connection
                    // while the first is pending.
                    if (result.getDevice().getName() != null && (result.getDevice().getName().contains("TL-6A") || result.getDevice().getName().contains("ZenveTia_WorldCam")) && !doConnect) {
                        doConnect = true;

                        Log.v("lynntest", "connect");
                        DebugUtil.WriteLog("do connect doConnect:" + doConnect);
                        Global.mBleManager.connect(result.getDevice().getAddress());
                        bluetoothLeScanner.stopScan(mLeScanCallback);
                    }

                    super.onScanResult(callbackType, result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {

                    super.onScanFailed(errorCode);
                }
            };

    /**
     * True when the next shutter tap starts a round, false when it cancels one.
     */
    private static boolean isCaptureState = true;
    /**
     * Set when a connection is requested; cleared on disconnect, finish and destroy so scanning
     * can connect again.
     */
    private static boolean doConnect = false;

    /**
     * Closes the session, then the device, then the reader, and clears each field, so calling it
     * twice does nothing the second time.
     */
    private void closeCamera() {
        try {
            if (mCameraCaptureSession != null) {
                mCameraCaptureSession.close();
                mCameraCaptureSession = null;
            }

            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }

            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
        } catch (Exception e) {
            // Any failure while closing is rethrown as an unchecked exception.
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        }
    }

    /**
     * Handles the preview screen's result (5001) and the Bluetooth enable request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5001) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                // Whatever the status, the shutter and side buttons are restored to start a new
                // round.
                int status = bundle.getInt("PREVIEW_RESULT_STATUS");
                mTakePhoto.setEnabled(true);
                isCaptureState = true;
                mTakePhoto.setBackground(getResources().getDrawable(R.drawable.selector_camera));
                ((Activity) mContext).findViewById(R.id.iv_exit).setVisibility(View.VISIBLE);
                ((Activity) mContext).findViewById(R.id.bt_hdr).setVisibility(View.VISIBLE);
                // Status 0 marks the folder fresh and leaves; status 1 leaves with the current
                // freshness; status 5 marks it fresh and stays; other values only restore the
                // screen.
                switch (status) {

                    case 0:

                        isFolderFresh = true;
                        setResultFinish(isFolderFresh);
                        break;

                    case 1:
                        setResultFinish(isFolderFresh);
                        break;

                    case 5:

                        isFolderFresh = true;

                        break;
                }
            }
        } else if (requestCode == IntentDef.REQUEST_BLUETOOTH_ON) {
            // If the user declined to enable Bluetooth, the screen closes since no round can run
            // without the device.
            if (!mBluetoothAdapter.isEnabled()) {
                mCameraThread.quitSafely();
                closeCamera();
                finish();
            } else {
                progressState.setVisibility(View.VISIBLE);
                bluetoothLeScanner.startScan(mLeScanCallback);
            }
        }


    }

    /**
     * Returns CAMERA_RESULT_STATUS 0 when new content was saved and 1 otherwise, then tears down
     * scanning, the BLE link, the camera thread and the camera before finishing.
     */
    private void setResultFinish(boolean isFrsh) {

        DebugUtil.WriteLog("end activity");
        Log.v("lynntest", "" + isFrsh);
        Global.mBleManager.setGattListener(null);
        doConnect = false;
        Bundle bundle = new Bundle();
        Intent returnIntent = new Intent();

        if (isFrsh) {
            bundle.putInt("CAMERA_RESULT_STATUS", 0);
        } else {
            bundle.putInt("CAMERA_RESULT_STATUS", 1);
        }

        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);
        // The scan stops before disconnecting so the callback cannot reconnect during teardown.
        bluetoothLeScanner.stopScan(mLeScanCallback);
        Global.mBleManager.disconnect();
        Global.mBleManager.closeGatt();
        mCameraThread.quitSafely();
        closeCamera();
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doConnect = false;
        JNISDK_PANORAMA.DestoryPanoram();
        Global.mBleManager.setGattListener(null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Exit and back close the camera already; this covers a destroy without them.
        closeCamera();
        // The thread exists only once the screen has resumed.
        if (mCameraThread != null)
            mCameraThread.quitSafely();
    }

    /**
     * Back goes through setResultFinish, so the caller always gets a result and the BLE link is
     * closed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResultFinish(isFolderFresh);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
