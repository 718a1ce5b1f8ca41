package com.zenvetia.worldcam.activity;

import static com.zenvetia.worldcam.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvetia.servicestub.ServiceStub;
import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.TestServer;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;
import com.zenvetia.worldcam.util.TimeConverterUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    /**
     * Used both to sign in and to look up the stub server's copy of the account.
     */
    private static final String ACCOUNT = "ann@example.com";
    @Rule
    public TestServer mServer = new TestServer();
    /**
     * Captured when the test instance is created, before setUp changes the default, so tearDown
     * can restore it.
     */
    private final TimeZone mDefaultZone = TimeZone.getDefault();
    /**
     * The signed-in token; the pricing URL carries it with its first seven characters dropped.
     */
    private String mToken;

    @Before
    public void setUp() throws Exception {
        // Asia/Taipei is UTC+8 with no daylight saving, so UTC times shift by a fixed eight hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        // Cleared so subscribeOpensPricingPage proves the click itself sets Payment and
        // WebViewURL.
        Global.Payment = false;
        Global.WebViewURL = null;
        mToken = mServer.signIn(RuntimeEnvironment.getApplication(), ACCOUNT);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefaultZone);
    }

    @Test
    public void showsTheAccount() throws Exception {
        ServiceStub.Account account = mServer.server.account(ACCOUNT);
        // 52428800 bytes is 50 × 1048576, shown as 50.00M; against the 2.00G quota that is 50 /
        // 2048 = 2.44%.
        account.usedSize = 52428800;
        UserInfoActivity activity = open();

        assertEquals(activity.getString(R.string.Com_active), text(activity, R.id.tv_status));
        assertEquals(ACCOUNT, text(activity, R.id.et_title));
        assertEquals("50.00M/2.00G (2.44%)", text(activity, R.id.tv_used_space));
        SimpleDateFormat local = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        // The expiry is shown in the device zone with this pattern, so the expected text is built
        // the same way.
        assertEquals(local.format(new Date(account.expiry)), text(activity, R.id.tv_expire_time));
        assertEquals(activity.getString(R.string.Com_unsubscribe), text(activity, R.id.tv_sub));
        // The code field, its start button, the subscribe button and two other views must all be
        // visible for this account.
        for (int id : new int[]{R.id.tv_code, R.id.bt_start, R.id.bt_subscribe, R.id.view6, R.id.textView9}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void savesAChangedNicknameOnly() throws Exception {
        UserInfoActivity activity = open();
        // Changing the server's copy behind the screen shows whether saving an unchanged field
        // sends anything.
        mServer.server.account(ACCOUNT).nickname = "Set elsewhere";
        activity.findViewById(R.id.bt_save).performClick();
        // The progress bar never shows, so no request was started.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar3).getVisibility());
        // Sleeping lets any background call finish and idling runs its callbacks, so a toast would
        // be there by now.
        Thread.sleep(200);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Set elsewhere", mServer.server.account(ACCOUNT).nickname);

        ((EditText) activity.findViewById(R.id.et_title)).setText("Ann B");
        activity.findViewById(R.id.bt_save).performClick();
        waitForToast();
        assertEquals(activity.getString(R.string.Com_save_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("Ann B", mServer.server.account(ACCOUNT).nickname);
        assertEquals("Ann B", new SharedPreferencesManager(activity).GetNickname());
    }

    @Test
    public void activationCodeNeedsSixteenCharactersAndIsRefused() throws Exception {
        UserInfoActivity activity = open();
        EditText code = activity.findViewById(R.id.tv_code);
        // Fifteen characters are refused on the device, with a toast and without starting the
        // progress bar.
        code.setText("ABCDEFGHIJKLMNO");
        activity.findViewById(R.id.bt_start).performClick();
        assertEquals(activity.getString(R.string.Com_code_length_not_engouth), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar3).getVisibility());

        // Clears the latest toast, so waitForToast waits for the server's answer rather than the
        // earlier message.
        ShadowToast.reset();
        code.setText("ABCDEFGHIJKLMNOP");
        activity.findViewById(R.id.bt_start).performClick();
        waitForToast();
        // The server's refusal text is shown as the toast, and the account status does not change.
        assertEquals("Invalid activation code", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar3).getVisibility());
        assertEquals(activity.getString(R.string.Com_active), text(activity, R.id.tv_status));
    }

    @Test
    public void subscribeOpensPricingPage() throws Exception {
        UserInfoActivity activity = open();
        activity.findViewById(R.id.bt_subscribe).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SampleWebViewActivity.class.getName(), started.getComponent().getClassName());
        // The click sets the Global flags and the pricing URL as well as starting
        // SampleWebViewActivity.
        assertTrue(Global.Payment);
        assertTrue(Global.ShowExit);
        assertEquals(Global.baseUrl + "en/MobilePricing?jwt_token=" + mToken.substring(7), Global.WebViewURL);
    }

    @Test
    public void utc2LocalFormatsInTheDeviceZone() {
        // 2020-01-31 20:30 UTC plus eight hours is 04:30 on 1 February in Taipei; localPatternD
        // keeps only the date.
        assertEquals("2020/02/01 04:30", TimeConverterUtil.utc2Local("2020-01-31T20:30:00",
                TimeConverterUtil.UTCPattern, TimeConverterUtil.localPattern));
        assertEquals("2020/02/01", TimeConverterUtil.utc2Local("2020-01-31T20:30:00",
                TimeConverterUtil.UTCPattern, TimeConverterUtil.localPatternD));
    }

    /** Opens the screen and waits for the account to be shown. */
    private static UserInfoActivity open() throws Exception {
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // Both checks are needed: the status text fills in when the account arrives, and the
        // progress bar hides when the request ends.
        waitFor(() -> !text(activity, R.id.tv_status).isEmpty()
                && activity.findViewById(R.id.progressBar3).getVisibility() != View.VISIBLE);
        return activity;
    }

    private static void waitForToast() throws Exception {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity activity, int id) {
        // The cast to TextView also covers EditText fields such as et_title.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
