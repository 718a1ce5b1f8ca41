/*
 * Tests the launcher MainActivity against the TestServer rule: which permissions it requests, the
 * library button, sign-in with correct, wrong and empty input or no network, and skipping the form
 * when a token is already stored. form() builds the launcher and clears its recorded started
 * activities, and signIn fills the form, clicks and runs the main looper once. Checks that depend
 * on the server's answer then use waitFor, because that answer arrives later than the click.
 */
package com.zenvetia.worldcam.activity;

import static com.zenvetia.worldcam.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.TestServer;
import com.zenvetia.worldcam.def.IntentDef;
import com.zenvetia.worldcam.fileManage.activities.MaterialActivity;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Registered as both account and nickname by TestServer.register, so the signed-in nickname is
     * expected to equal it.
     */
    private static final String ACCOUNT = "ann@example.com";
    /**
     * JUnit builds a new test instance, and so a new rule and ServiceStub, for each test.
     */
    @Rule public TestServer mServer = new TestServer();

    @Test
    public void launcherShowsSignInFormAndAsksForMissingPermissions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_account).getVisibility());
        assertNotNull(activity.findViewById(R.id.et_password));
        assertNotNull(activity.findViewById(R.id.bt_login));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(IntentDef.REQUEST_PERMISSION, request.requestCode);
        // With nothing granted, all five permissions are requested in this order under
        // IntentDef.REQUEST_PERMISSION.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After three grants a fresh launcher asks only for the remaining two, keeping their
        // relative order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once everything is granted, no request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void libraryButtonOpensTheLibraryAsHomeAndKeepsTheForm() {
        MainActivity activity = form();
        activity.findViewById(R.id.bt_material).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MaterialActivity.class.getName(), started.getComponent().getClassName());
        // The library opens with PREVIEW_MODE 5 on top of the launcher, which does not finish.
        assertEquals(5, started.getExtras().getInt("PREVIEW_MODE"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registeredAccountSignsInAndOpensProjects() throws Exception {
        mServer.register(ACCOUNT);
        final MainActivity activity = signIn(ACCOUNT, TestServer.PASSWORD);
        // Finishing the launcher marks a completed sign-in; the stored token, account, nickname,
        // id and login flag are then checked.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return activity.isFinishing(); }
        });
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainPageActivity.class.getName(), started.getComponent().getClassName());
        SharedPreferencesManager preferences = new SharedPreferencesManager(activity);
        assertTrue(preferences.GetToken().matches("Bearer \\S+"));
        assertEquals(ACCOUNT, preferences.GetAccount());
        assertEquals(ACCOUNT, preferences.GetNickname());
        // The stored id must equal the id the server gave this account.
        assertEquals(mServer.server.account(ACCOUNT).id, preferences.GetId());
        assertTrue(preferences.GetHadLogin());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStoresNothing() throws Exception {
        mServer.register(ACCOUNT);
        MainActivity activity = signIn(ACCOUNT, "wrong");
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowToast.getTextOfLatestToast() != null; }
        });
        // The server's message is shown word for word, the token stays empty and the login button
        // is enabled again.
        assertEquals("Invalid account or password", ShadowToast.getTextOfLatestToast());
        assertEquals("", new SharedPreferencesManager(activity).GetToken());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.findViewById(R.id.bt_login).isEnabled());
    }

    @Test
    public void emptyFieldOrNoNetworkSaysWhyAndSendsNothing() throws Exception {
        mServer.register(ACCOUNT);
        MainActivity activity = signIn(ACCOUNT, "");
        // An empty password is refused right after the click, without a request, so no waiting is
        // needed.
        assertEquals(activity.getString(R.string.Com_account_password_empty), ShadowToast.getTextOfLatestToast());
        // a started sign-in would have disabled the button and shown the progress bar at once
        assertTrue(activity.findViewById(R.id.bt_login).isEnabled());

        // Clearing toasts makes the next check see only the message from this attempt.
        ShadowToast.reset();
        // With no active network, the launcher reports it and leaves the button enabled and the
        // progress bar hidden.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) activity.findViewById(R.id.et_password)).setText(TestServer.PASSWORD);
        activity.findViewById(R.id.bt_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.Com_no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.bt_login).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar_login).getVisibility());
        assertEquals("", new SharedPreferencesManager(activity).GetToken());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedTokenSkipsForm() throws Exception {
        // signIn writes the token into the application's preferences before the launcher is built,
        // so the launcher finishes during setup.
        mServer.signIn(RuntimeEnvironment.getApplication(), ACCOUNT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // The form is never inflated on this path, so the account field is not found.
        assertNull(activity.findViewById(R.id.et_account));
        assertEquals(MainPageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The sign-in form, with its permission request taken off the started activities. */
    public static MainActivity form() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the started-activity record so later getNextStartedActivity calls see only what
        // the test triggers.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static MainActivity signIn(String account, String password) {
        MainActivity activity = form();
        ((EditText) activity.findViewById(R.id.et_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.bt_login).performClick();
        // Runs the work the click queued on the main looper; a server reply comes after this,
        // which is why callers wait.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
