/*
 * Screen for creating a new project from a title, an optional description, an optional address
 * with coordinates, and a commit toggle. The map button or a tap on the address field first finds
 * coordinates, then opens the map web view; the address picked there comes back through Global.
 * Global.Latitude and Global.Longitude hold the chosen point, with -1.0 in both meaning nothing is
 * chosen. The wait flag lets a location callback open the map only when the user asked for one.
 * GoogleApiClient connects in onStart, and onConnected runs getMyLocation, which builds
 * mFusedLocationClient, locationRequest and mLocationCallback; getLastLocation and
 * startLocationUpdates use those, so they need onConnected to have run first. The Complete button
 * starts the NewProject AsyncTask, which posts the form and, on success, returns ADD_PROJECT true
 * and leaves the editor URL in Global.WebViewURL.
 */
package com.zenvetia.worldcam.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.def.IntentDef;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;
import com.zenvetia.worldcam.retrofit.RestfulClient;
import com.zenvetia.worldcam.retrofit.model.NewProjectModel;
import com.zenvetia.worldcam.retrofit.result.NewProjectResult;
import com.zenvetia.worldcam.util.CommonUtility;
import com.zenvetia.worldcam.util.NetworkUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the GoogleApiClient callbacks itself, so connection events arrive here: onConnected
 * builds the location objects and onConnectionFailed hides the address inputs.
 */
public class NewProjectActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * Must differ from the activity request codes GOOGLE_MAP and TIP_TO_ADD_PROJECT used in this
     * class.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 14;
    /**
     * Static, and reassigned by each onCreate. The back button, onKeyDown and the Complete button
     * read these three fields to decide whether there is input to discard or send.
     */
    private static EditText title;
    private static EditText description;
    private static TextView tv_address;
    /**
     * Built once in onCreate, connected in onStart and disconnected in onStop. Each location
     * request started from the UI is refused with a toast unless this reports isConnected.
     */
    GoogleApiClient mGoogleApiClient;
    private ImageView switchIsCommit;
    /**
     * Set only in getMyLocation, so it stays null until the API client connects;
     * stopLocationUpdates checks for that.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Written only by getLastLocation when it gets a non-null result.
     */
    private Location lastLocation;
    /**
     * Set in getMyLocation; copies the first update into Global while both coordinates are -1.0,
     * and opens the map if wait is set.
     */
    private LocationCallback mLocationCallback;
    /**
     * Built in getMyLocation with a 5000 ms interval, a 1000 ms fastest interval and high-accuracy
     * priority.
     */
    private LocationRequest locationRequest;
    private LocationManager locationManager;
    /**
     * Set to true each time the user is sent to the system location settings.
     */
    private boolean getService = false;
    /**
     * Keeps the tip walkthrough to one run per activity instance, because onResume fires again
     * after returning from the map or from settings.
     */
    private boolean isFirstTip = true;
    /**
     * Toggled by the switch image and sent to the server as the string "true" or "false".
     */
    private boolean isCommit = false;
    /**
     * True only between a user request for location (address field or map button) and the first
     * callback that delivers, or fails to deliver, a location. That callback clears it, so later
     * callbacks store coordinates but never open the map a second time.
     */
    private boolean wait = false;
    /**
     * Static so the nested static NewProject task can read the token without going through its
     * weak reference.
     */
    private static SharedPreferencesManager sharedPreferencesManager;
    /**
     * Shown while waiting for a location and while the upload runs.
     */
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor only takes effect when the translucent-status flag is cleared and the
        // draws-system-bar-backgrounds flag is set, so both steps come before it.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.status));

        setContentView(R.layout.activity_new_project);

        // Must exist before onResume, which reads GetTip from it.
        sharedPreferencesManager = new SharedPreferencesManager(this);

        progressBar = findViewById(R.id.progressBar4);
        progressBar.setVisibility(View.INVISIBLE);

        // Create an instance of GoogleAPIClient.
        if (mGoogleApiClient == null){
            // Only the LocationServices API is added; connect is left to onStart.
            mGoogleApiClient = new GoogleApiClient.Builder(NewProjectActivity.this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        title = findViewById(R.id.et_title);
        description = findViewById(R.id.et_describe);
        tv_address = findViewById(R.id.et_address);

        // With all three fields empty the screen closes at once. Otherwise a confirm dialog asks
        // before discarding.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((title.getText().toString().equals("")) && (description.getText().toString().equals(""))
                        && tv_address.getText().toString().equals("")){

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // A cancel still returns RESULT_OK, so the caller tells cancel from success by
                    // the ADD_PROJECT extra, which is false here.
                    bundle.putBoolean(IntentDef.NewProject.ADD_PROJECT, false);
                    intent.putExtras(bundle);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                else {
                    CommonUtility.showAlertDialog(NewProjectActivity.this, getString(R.string.Com_discard_project), getString(R.string.Com_ok), getString(R.string.Com_cancel),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonUtility.dismiss();
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean(IntentDef.NewProject.ADD_PROJECT, false);
                                    intent.putExtras(bundle);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonUtility.dismiss();
                                }
                            });
                }
            }
        });

        switchIsCommit = (ImageView) findViewById(R.id.sw_is_commit);
        switchIsCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and swaps the switch background to match, so the drawable always
                // shows the value that will be sent.
                isCommit = !isCommit;
                if (isCommit)
                    switchIsCommit.setBackground(getResources().getDrawable(R.drawable.selector_switch_on));
                else
                    switchIsCommit.setBackground(getResources().getDrawable(R.drawable.selector_switch_off));
            }
        });

        findViewById(R.id.frameLayout_Complete).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the title is required; description and address may be empty.
                        if (title.getText().toString().equals("")){
                            Toast.makeText(NewProjectActivity.this, R.string.Com_title_cannot_be_empty, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // AsyncTask parameters are all Strings, so the boolean travels as
                            // "true"/"false" and doInBackground compares params[2] with "true".
                            String isCommitStr;
                            if (isCommit)
                                isCommitStr = "true";
                            else
                                isCommitStr = "false";
                            // Coordinates are sent only when both are set. With Latitude 25.03 and
                            // Longitude -1.0 the else branch runs, and address, longitude and
                            // latitude all go as null. Parameter order is title, description,
                            // commit, address, longitude, latitude.
                            if (Global.Latitude != -1.0 && Global.Longitude != -1.0){
                                // When offline nothing happens and no message is shown.
                                if (NetworkUtil.isConnected(NewProjectActivity.this)){
                                    // SERIAL_EXECUTOR runs tasks one at a time, so repeated taps
                                    // queue several uploads back to back.
                                    new NewProject(NewProjectActivity.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                            title.getText().toString(), description.getText().toString(), isCommitStr,
                                            tv_address.getText().toString(), String.valueOf(Global.Longitude), String.valueOf(Global.Latitude));
                                }
                            }
                            else {

                                // In this branch any typed address text is dropped along with the
                                // missing coordinates.
                                if (NetworkUtil.isConnected(NewProjectActivity.this)) {
                                    new NewProject(NewProjectActivity.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                            title.getText().toString(), description.getText().toString(), isCommitStr,
                                            null, null, null);
                                }
                            }
                        }
                    }
                }
        );

        // Used only to check that both the GPS and the network providers are enabled.
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        // Offline taps do nothing. With coordinates already set, the map opens straight away with
        // them. Otherwise it checks permission, then the providers, then the API client, and only
        // then waits for a location.
        tv_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetworkUtil.isConnected(NewProjectActivity.this)) {

                    if (Global.Longitude == -1.0 && Global.Latitude == -1.0) {
                        if (!checkPermissions())
                            requestPermissions();
                        else {
                            // Both providers must be on. If either is off, the user is sent to the
                            // system location settings.
                            if ( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                            {
                                if (mGoogleApiClient == null)
                                    Toast.makeText(NewProjectActivity.this, R.string.Com_cannot_use_googlemap, Toast.LENGTH_LONG).show();
                                else if (!mGoogleApiClient.isConnected())
                                    Toast.makeText(NewProjectActivity.this, R.string.Com_cannot_use_googlemap, Toast.LENGTH_LONG).show();
                                else{
                                    // wait is set before getLastLocation so that its completion,
                                    // or a later update from startLocationUpdates, opens the map
                                    // and hides the progress bar.
                                    wait = true;
                                    progressBar.setVisibility(View.VISIBLE);
                                    getLastLocation();
                                }
                            }
                            else {
                                Toast.makeText(NewProjectActivity.this, R.string.Com_open_position, Toast.LENGTH_LONG).show();
                                getService = true;
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }
                    } else {
                        ShowWebView();
                    }
                }
            }
        });

        // Same flow as the address field: find coordinates if none are set, then open the map web
        // view.
        findViewById(R.id.bt_google_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetworkUtil.isConnected(NewProjectActivity.this)) {

                    if (Global.Longitude == -1.0 && Global.Latitude == -1.0) {
                        if (!checkPermissions())
                            requestPermissions();
                        else {
                            if ( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                            {

                                if (mGoogleApiClient == null)
                                    Toast.makeText(NewProjectActivity.this, R.string.Com_cannot_use_googlemap, Toast.LENGTH_LONG).show();
                                else if (!mGoogleApiClient.isConnected())
                                    Toast.makeText(NewProjectActivity.this, R.string.Com_cannot_use_googlemap, Toast.LENGTH_LONG).show();
                                else {
                                    wait = true;
                                    progressBar.setVisibility(View.VISIBLE);
                                    getLastLocation();
                                }
                            }
                            else {
                                Toast.makeText(NewProjectActivity.this, R.string.Com_open_position, Toast.LENGTH_LONG).show();
                                getService = true;
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }
                    } else {
                        ShowWebView();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs the walkthrough only when GetTip returns false and this instance has not shown it
        // yet.
        if (!(sharedPreferencesManager.GetTip()) && isFirstTip ){

            isFirstTip = false;

            // The walkthrough is built in a Runnable posted 50 ms later on the main thread, not
            // inline in onResume.
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            // TipsManager reports taps through this Handler. Only R.id.click_tips
                            // is acted on; other messages go to the default handling.
                            TipsManager mTipsManager = new TipsManager(new Handler(){
                                @Override
                                public void handleMessage(Message msg)
                                {
                                    switch (msg.what)
                                    {
                                        case R.id.click_tips:
                                        {
                                            // Tapping the tip resets the picked coordinates and
                                            // hands over to the add-project tip screen. Its result
                                            // comes back under TIP_TO_ADD_PROJECT.
                                            Intent intent = new Intent(NewProjectActivity.this, TipAddProjectActivity.class);
                                            Global.Latitude = -1.0;
                                            Global.Longitude = -1.0;
                                            Global.ShowExit = false;
                                            startActivityForResult(intent, IntentDef.TIP_TO_ADD_PROJECT);
                                            break;
                                        }
                                    }
                                    super.handleMessage(msg);
                                }
                            });

                            // Parallel arrays: entry i gives step i's title, text, focus shape and
                            // target view. Step 0 draws a rectangle around the title field and
                            // step 1 a circle around the Complete button. The loop runs over
                            // title.length, so all four arrays must stay the same length.
                            String title[] = {"", ""};
                            String description[] = {getResources().getString(R.string.Tip_add_pano_step_two), getResources().getString(R.string.Tip_add_pano_step_three)};
                            FocusRegionType type[] = {FocusRegionType.RECT, FocusRegionType.CIRCLE};
                            int targetView[] = {R.id.et_title, R.id.frameLayout_Complete};

                            for (int i = 0; i < title.length; i++) {
                                TipsWindow tips = new TipsWindow(NewProjectActivity.this);

                                tips.setTitle(title[i]);
                                tips.setDescription(description[i]);
                                tips.setMainTarget(new ViewTarget(targetView[i], NewProjectActivity.this));
                                tips.setMainTargetVisible(true);
                                tips.setButtonDismiss(true);
                                tips.setDrawType(type[i]);

                                mTipsManager.add(tips);
                            }
                            // Starts the walkthrough after every step has been added, in array
                            // order.
                            mTipsManager.play();
                        }
                    }, 50);

            ((TextView)findViewById(R.id.et_title)).setText("sample");
        }
    }

    /**
     * Called from onConnected, so it runs on every connect. It builds the fused client, the
     * request and the update callback, then asks for the last known location. A SecurityException
     * from missing permission is swallowed, leaving whatever was built before the throw.
     */
    private void getMyLocation() {
        try {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            //Continuous location tracker
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            mLocationCallback = new LocationCallback(){
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // An empty batch while the user is waiting ends the wait with a "no location"
                    // toast.
                    if (locationResult.getLocations().size() == 0){
                        if (wait) {
                            progressBar.setVisibility(View.INVISIBLE);
                            wait = false;
                            Toast.makeText(NewProjectActivity.this, R.string.Com_no_location_detected, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Only the first location seen while both coordinates are -1.0 is stored. With
                    // updates (25.03, 121.56) then (25.04, 121.57), Global keeps 25.03, 121.56
                    // until something resets it to -1.0.
                    for (Location location : locationResult.getLocations()) {
                        // Update UI with location data
                        Log.v("logtest", String.valueOf(location.getLatitude()) + " " + String.valueOf(location.getLongitude()));
                        if (Global.Longitude == -1.0 && Global.Latitude == -1.0)
                        {
                            Global.Latitude = location.getLatitude();
                            Global.Longitude = location.getLongitude();
                        }
                    }
                    // A non-empty batch ends a pending wait by opening the map with whatever
                    // Global now holds.
                    if (locationResult.getLocations().size() > 0) {
                        if (wait) {
                            progressBar.setVisibility(View.INVISIBLE);
                            wait = false;
                            ShowWebView();
                        }
                    }
                }
            };
            // Asked last: if it throws, the request and callback above already exist for
            // startLocationUpdates and stopLocationUpdates.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(NewProjectActivity.this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A non-null location is stored only while wait is set, so the check made on
                    // connect stores nothing. A null location falls back to continuous updates.
                    if (location != null) {
                        if (wait) {
                            // Logic to handle location object
                            if (Global.Longitude == -1.0 && Global.Latitude == -1.0)
                            {
                                Global.Latitude = location.getLatitude();
                                Global.Longitude = location.getLongitude();
                            }
                            progressBar.setVisibility(View.INVISIBLE);
                            wait = false;
                            ShowWebView();
                        }
                    }else {
                        //Get updated location
                        startLocationUpdates();
                    }
                }
            });

        } catch(SecurityException unlikely) {

        }
    }

    /**
     * Builds the editor URL from the Global state and opens it with request code GOOGLE_MAP. For
     * example, with lat 25.03, lng 121.56 and no address, the result is baseUrl +
     * "editor/editgooglemap.html?lang=<lang_code>&lat=25.03&lng=121.56". When Global.Address is
     * set, it is appended as "&address=", URL-encoded.
     */
    private void ShowWebView() {

        // Debug log of the coordinates about to go into the URL.
        Log.v("logtest", String.valueOf(Global.Latitude) + " " + String.valueOf(Global.Longitude));

        if (Global.Address == null)
            Global.WebViewURL = Global.baseUrl + "editor/editgooglemap.html?lang=" + getString(R.string.lang_code) + "&lat=" + Global.Latitude + "&lng=" +
                    Global.Longitude;
        else
            Global.WebViewURL = Global.baseUrl + "editor/editgooglemap.html?lang=" + getString(R.string.lang_code) + "&lat=" + Global.Latitude + "&lng=" +
                    Global.Longitude + "&address=" + Uri.encode(Global.Address);

        Log.v("logtest", Global.WebViewURL);
        // These Global flags are set before the web view starts. The tip handler, onActivityResult
        // and NewProject set ShowExit back to false.
        Global.GetLocation = true;
        Global.ShowExit = true;
        Intent intent = new Intent(NewProjectActivity.this, SampleWebViewActivity.class);
        startActivityForResult(intent, IntentDef.GOOGLE_MAP);
    }

    @Override
    public void onStart() {
        super.onStart();
        // connect here pairs with disconnect in onStop. Missing permission is requested on every
        // start, not just the first.
        mGoogleApiClient.connect();
        if (!checkPermissions())
            requestPermissions();
    }

    @Override
    public void onPause() {
        // Removes the update callback before pausing; does nothing if the fused client was never
        // built.
        stopLocationUpdates();
        super.onPause();
    }

    /**
     * Checks only coarse location, while startLocationUpdates accepts either fine or coarse.
     */
    private boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Results come back to onRequestPermissionsResult under REQUEST_PERMISSIONS_REQUEST_CODE.
     */
    private void startLocationPermissionRequest() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * The rationale snackbar is indefinite and asks again only when its action is tapped. Without
     * a rationale the request goes out at once.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            showSnackbar(R.string.permission_rationale, android.R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            startLocationPermissionRequest();
                        }
                    });

        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and ticked the 'Don't ask again' checkbox.
            startLocationPermissionRequest();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Other request codes are ignored here.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Same provider and client checks as the click handlers, but wait is not set, so
                // coordinates may be stored here without the map opening.
                if ( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                {
                    if (mGoogleApiClient == null)
                        Toast.makeText(NewProjectActivity.this, R.string.Com_cannot_use_googlemap, Toast.LENGTH_LONG).show();
                    else if (!mGoogleApiClient.isConnected())
                        Toast.makeText(NewProjectActivity.this, R.string.Com_cannot_use_googlemap, Toast.LENGTH_LONG).show();
                    else{
                        // Updates are started before the last-location lookup, so coordinates
                        // arrive by whichever path delivers first.
                        startLocationUpdates();
                        getLastLocation();
                    }
                }
                else {
                    Toast.makeText(NewProjectActivity.this, R.string.Com_open_position, Toast.LENGTH_LONG).show();
                    getService = true;
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            } else {
                // Permission denied: notify the user via a SnackBar that links to the app settings.
                showSnackbar(R.string.permission_denied_explanation, R.string.Com_settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        "com.zenvetia.worldcam", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
    }

    /**
     * GOOGLE_MAP returns from the map web view, and the picked address comes back through
     * Global.Address, not the Intent. TIP_TO_ADD_PROJECT returns from the tip walkthrough.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the map returns OK, the address field shows Global.Address if the web view set
        // one; the coordinates stay in Global.
        if (requestCode == IntentDef.GOOGLE_MAP) {
            if (resultCode == Activity.RESULT_OK) {
                TextView addressEt = (TextView) findViewById(R.id.et_address);
                if (Global.Address != null){
                    addressEt.setText(Global.Address);
                }
                String longitude = String.valueOf(Global.Longitude);
                String latitude = String.valueOf(Global.Latitude);
            }
        }
        else if (requestCode == IntentDef.TIP_TO_ADD_PROJECT)
        {
            if (resultCode == Activity.RESULT_OK){
                // Forwards the tip screen's ADD_PROJECT flag unchanged to this activity's caller,
                // after clearing the coordinates and ShowExit.
                Log.v("logtst", "get tip return" + data.getExtras().getBoolean(IntentDef.NewProject.ADD_PROJECT));
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean(IntentDef.NewProject.ADD_PROJECT, data.getExtras().getBoolean(IntentDef.NewProject.ADD_PROJECT));
                intent.putExtras(bundle);
                Global.Latitude = -1.0;
                Global.Longitude = -1.0;
                Global.ShowExit = false;
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * A successful non-null result fills Global if both coordinates are -1.0, then opens the map
     * if wait is set. A failure or null result starts continuous updates so mLocationCallback can
     * finish the job. Uses mFusedLocationClient, which getMyLocation must already have built.
     */
    private void getLastLocation() {
        mFusedLocationClient.getLastLocation().addOnCompleteListener(NewProjectActivity.this, new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                if (task.isSuccessful() && task.getResult() != null){
                    lastLocation = task.getResult();
                    if (Global.Longitude == -1.0 && Global.Latitude == -1.0)
                    {
                        Global.Latitude = lastLocation.getLatitude();
                        Global.Longitude = lastLocation.getLongitude();
                    }

                    if (wait) {
                        progressBar.setVisibility(View.INVISIBLE);
                        wait = false;
                        ShowWebView();
                    }
                }
                else {
                    startLocationUpdates();
                    Log.v("logtest", "no location");
                }
            }
        });
    }

    /**
     * Removes mLocationCallback, the callback that startLocationUpdates registered.
     */
    private void stopLocationUpdates() {
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * Accepts either fine or coarse permission, and returns quietly when neither is granted.
     */
    private void startLocationUpdates() {
        // Without a location permission there is nothing to request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }

        // Registers mLocationCallback with the request built in getMyLocation; updates run until
        // stopLocationUpdates in onPause.
        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null /* Looper */);
    }

    /**
     * Anchored to the content root and shown indefinitely, so it stays until its action is tapped
     * or it is swiped away.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        Snackbar.make(findViewById(android.R.id.content), getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    @Override
    protected void onStop() {
        // Pairs with connect in onStart, so the next start connects again and onConnected rebuilds
        // the location objects.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Builds the fused client and callbacks only now, because the handlers only proceed once
        // the client reports connected.
        getMyLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Shows the suspension cause code passed in by the client.
        Toast.makeText(this, "onConnectionSuspended: " + String.valueOf(i), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Without Play services location, the address label, the address field and the map button
        // are hidden, so the project can only be sent without coordinates.
        findViewById(R.id.tv_address).setVisibility(View.INVISIBLE);
        findViewById(R.id.et_address).setVisibility(View.INVISIBLE);
        findViewById(R.id.bt_google_map).setVisibility(View.INVISIBLE);
    }

    /**
     * Hardware back follows the back button's logic, but a confirmed discard also resets both
     * coordinates to -1.0.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            if ((title.getText().toString().equals("")) && (description.getText().toString().equals(""))
                    && tv_address.getText().toString().equals("")){

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean(IntentDef.NewProject.ADD_PROJECT, false);
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            else
            {
                CommonUtility.showAlertDialog(NewProjectActivity.this, getResources().getString(R.string.Com_discard_project), getString(R.string.Com_ok), getString(R.string.Com_cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtility.dismiss();
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean(IntentDef.NewProject.ADD_PROJECT, false);
                                intent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, intent);
                                Global.Latitude = -1.0;
                                Global.Longitude = -1.0;
                                finish();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtility.dismiss();
                            }
                        });
            }

            // Returning true consumes the key, so the activity closes only through the finish
            // calls above.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Uploads the new project off the main thread. Params in order: title, description, commit
     * "true"/"false", address, longitude, latitude; the last three may be null. Returns 1 when an
     * HTTP response came back and -1 on an IOException.
     */
    private static class NewProject extends AsyncTask<String, Void, Integer>{

        /**
         * A weak reference, so a running task does not keep a closed activity alive; onPostExecute
         * checks it before touching the UI.
         */
        private final WeakReference<NewProjectActivity> weakActivity;
        /**
         * Set in doInBackground and read in onPostExecute only when the result is 1, because it is
         * assigned only when execute returns.
         */
        private Response<NewProjectResult> resultResponse;

        NewProject(NewProjectActivity myClassInstance) {
            weakActivity = new WeakReference<>(myClassInstance);
        }

        @Override
        protected void onPreExecute() {

            if (weakActivity.get() != null)
                weakActivity.get().findViewById(R.id.progressBar4).setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            boolean isCommit;

            // Turns the string flag back into a boolean; anything other than "true" gives false.
            if (params[2].equals("true"))
                isCommit = true;
            else
                isCommit = false;

            // Sends the language code and the stored token, and a model built from the params with
            // isCommit and a fixed null in its fourth slot.
            Call<NewProjectResult> call = RestfulClient.GetProject().NewProject(
                    weakActivity.get().getString(R.string.lang_code), sharedPreferencesManager.GetToken(),
                    new NewProjectModel(params[0], params[1], isCommit, null, params[3], params[4], params[5]));

            try {
                // Synchronous call on the background thread. An IOException gives -1 (shown as the
                // time-exceeded toast); an HTTP error status still gives 1 and is handled in
                // onPostExecute.
                resultResponse = call.execute();
            } catch (IOException e) {
                return -1;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {

            final NewProjectActivity activity = weakActivity.get();

            // If the activity is gone or finishing, nothing is shown, not even the progress bar
            // being hidden.
            if (activity == null || activity.isFinishing()) return;

            if (result == -1)
                Toast.makeText(activity, R.string.Com_time_exceed, Toast.LENGTH_SHORT).show();
            else if (resultResponse.isSuccessful()) {

                // An error_code of "0" counts as success; any other code shows the server's
                // message.
                if (resultResponse.body().getError_code().equals("0")){

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(IntentDef.NewProject.ADD_PROJECT, true);
                    intent.putExtras(bundle);
                    Global.Latitude = -1.0;
                    Global.Longitude = -1.0;
                    // Editor URL handed to the caller through Global. For project id 42 it is
                    // baseUrl + "editor/panoeditormobile.html?projectid=42&jwt_token=" + token
                    // from its eighth character on + "&lang=" + lang code.
                    Global.WebViewURL = Global.baseUrl + "editor/panoeditormobile.html?projectid=" + resultResponse.body().getData().getId() +
                            "&jwt_token=" + (sharedPreferencesManager.GetToken().substring(7)) + "&lang=" + weakActivity.get().getString(R.string.lang_code);
                    Global.ShowExit = false;
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
                else
                    Toast.makeText(activity, resultResponse.body().getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                // A non-2xx response is passed by status code to NetworkUtil.checkNetworkError.
                NetworkUtil.checkNetworkError(activity, resultResponse.code(),true);
            }

            // Hides the progress bar for every outcome that reaches here, including after finish
            // on success.
            activity.findViewById(R.id.progressBar4).setVisibility(View.INVISIBLE);
        }
    }
}
