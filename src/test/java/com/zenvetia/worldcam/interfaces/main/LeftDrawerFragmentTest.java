/*
 * Exercises each entry of the left drawer on MainPageActivity, and the MaterialActivity drawer
 * where it behaves differently, against an account signed in through TestServer. setUp resets the
 * Global fields the drawer writes and signs in. It then waits until the page holds a token other
 * than the sign-in one and has hidden its progress bar, so every test starts from a loaded page.
 * click presses a view and takes the next started intent, and open checks which activity that
 * intent targets before building it. The report tests wait on background log collection, either
 * with waitFor or by idling the main looper in a loop.
 */
package com.zenvetia.worldcam.interfaces.main;

import static com.zenvetia.worldcam.TestServer.waitFor;
import static com.zenvetia.worldcam.activity.MainPageActivityTest.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.TestServer;
import com.zenvetia.worldcam.activity.AboutActivity;
import com.zenvetia.worldcam.activity.Global;
import com.zenvetia.worldcam.activity.MainActivity;
import com.zenvetia.worldcam.activity.MainPageActivity;
import com.zenvetia.worldcam.activity.PdfViewer;
import com.zenvetia.worldcam.activity.SampleWebViewActivity;
import com.zenvetia.worldcam.fileManage.activities.MaterialActivity;
import com.zenvetia.worldcam.fileManage.database.DataManager;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The projects screen's drawer menu; the library screen's drawer where its path differs. */
@RunWith(RobolectricTestRunner.class)
public class LeftDrawerFragmentTest {
    @Rule public TestServer mServer = new TestServer();
    private Context mContext;
    private SharedPreferencesManager mPreferences;
    private ActivityController<MainPageActivity> mController;
    private MainPageActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Global fields are static and survive between tests; clearing them lets the sample tests
        // see whether a click set them or left WebViewURL null.
        Global.WebViewURL = null;
        Global.ShowExit = false;
        Global.SearchName = null;
        mContext = RuntimeEnvironment.getApplication();
        mPreferences = new SharedPreferencesManager(mContext);
        final String signInToken = mServer.signIn(mContext, "drawer@example.com");
        mPreferences.SetTip(true);
        mController = Robolectric.buildActivity(MainPageActivity.class).setup();
        mActivity = mController.get();
        // The wait ends once the page holds a token different from the one signIn returned and
        // progressBar2 is no longer visible, so tests begin after startup loading.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !signInToken.equals(mPreferences.GetToken())
                        && mActivity.findViewById(R.id.progressBar2).getVisibility() != TextView.VISIBLE;
            }
        });
    }

    /**
     * getNextStartedActivity consumes the recorded intent and returns null when the click started
     * nothing, which the offline test relies on.
     */
    private Intent click(int id) {
        mActivity.findViewById(id).performClick();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent started) {
        // Fails early if the drawer started a different activity than the expected one.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    @Test
    public void logoutClearsTokenAndShowsSignIn() {
        // Logout clears the stored token to an empty string, starts MainActivity and finishes the
        // page.
        Intent started = click(R.id.leftDrawer_button_Logout);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("", mPreferences.GetToken());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void sampleOpensInWebViewWithLanguage() {
        Intent started = click(R.id.leftDrawer_linearLayout_Sample);
        assertEquals(SampleWebViewActivity.class.getName(), started.getComponent().getClassName());
        // The URL must end in /<lang_code>/example, so the sample follows the app's current
        // language resource; the assertion message shows the actual URL on failure.
        assertTrue(Global.WebViewURL, Global.WebViewURL.endsWith("/" + mContext.getString(R.string.lang_code) + "/example"));
        assertTrue(Global.ShowExit);
    }

    @Test
    public void offlineSampleOnlyClosesDrawer() {
        DrawerLayout drawer = mActivity.findViewById(R.id.drawerLayout_CardHolder);
        // The drawer is opened first so the test can show that the offline click is what closes
        // it.
        mActivity.findViewById(R.id.frameLayout_MenuButton).performClick();
        frames(mActivity, 1000);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // With no active network, the sample entry must start nothing, close the drawer and leave
        // WebViewURL as setUp cleared it.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(click(R.id.leftDrawer_linearLayout_Sample));
        frames(mActivity, 1000);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertNull(Global.WebViewURL);
    }

    /** Without a mail app the code falls back to a mailto chooser; with one it sends the log file. */
    @Test
    public void reportEndsInMailWithPromptVersionAndDate() throws Exception {
        // The subject must begin with the feedback prompt, version 1.0 and today's date in
        // yyyy/MM/dd, and anything after that prefix is allowed.
        String subjectStart = mContext.getString(R.string.Tip_app_feedback_email_prompt) + " 1.0 "
                + new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        mActivity.findViewById(R.id.leftDrawer_linearLayout_Report).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(mActivity).peekNextStartedActivity() != null;
            }
        });
        // With no app registered for message/rfc822 sends, the drawer starts a chooser around an
        // ACTION_SEND whose selector is a mailto ACTION_SENDTO.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Intent.ACTION_SENDTO, mail.getSelector().getAction());
        assertEquals("mailto", mail.getSelector().getData().getScheme());
        assertEquals("content", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // The log goes out as a content Uri, so the read grant flag is needed for the receiving
        // app to open it.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(subjectStart));

        // Registering a resolver for message/rfc822 sends makes a mail app available, which
        // switches the drawer to a direct ACTION_SEND with no chooser.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
        mActivity.findViewById(R.id.leftDrawer_linearLayout_Report).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(mActivity).peekNextStartedActivity() != null;
            }
        });
        mail = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(subjectStart));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0"));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        // The attachment path ends in /my_app.log, which shows the log file itself is sent.
        assertTrue(log.toString(), log.getPath().endsWith("/my_app.log"));
    }

    /** A report whose screen is left while the log is collected ends quietly, from either drawer. */
    @Test
    public void reportFromAScreenLeftMeanwhileEndsQuietly() throws Exception {
        // The report is started and its screen is destroyed at once, before background collection
        // can finish.
        mActivity.findViewById(R.id.leftDrawer_linearLayout_Report).performClick();
        mController.pause().stop().destroy();
        // Clears the DataManager singleton before the library screen starts with PREVIEW_MODE 5.
        ReflectionHelpers.setStaticField(DataManager.class, "mInstance", null);
        ActivityController<MaterialActivity> library = Robolectric.buildActivity(MaterialActivity.class,
                new Intent(mContext, MaterialActivity.class).putExtra("PREVIEW_MODE", 5)).setup();
        library.get().findViewById(R.id.linearLayout_feedback).performClick();
        library.pause().stop().destroy();
        // Fifty rounds of a 20 ms sleep followed by looper idling give background work about one
        // second to post results to the main thread.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Neither destroyed screen may start a mail intent once collection ends.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertNull(shadowOf(library.get()).getNextStartedActivity());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = open(AboutActivity.class, click(R.id.leftDrawer_linearLayout_About));
        // Version 1.0 here is the same version string the report subject and mail text expect.
        assertEquals("WorldCam", ((TextView) about.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }

    /**
     * The host can't render PDF: PdfRenderer's PdfProcessor.create calls ParcelFileDescriptor.detachFd
     * (NoSuchMethodError FileDescriptor.getOwnerId$ on the JVM) and then native pdfium
     * (PdfDocumentProxy.createFromFd), which Robolectric lacks. So the screen opens and says so.
     */
    @Test
    public void manualOpensAndSaysWhenThePdfCantBeShown() {
        PdfViewer viewer = open(PdfViewer.class, click(R.id.leftDrawer_linearLayout_Manual));
        assertFalse(viewer.isFinishing());
        assertEquals(mContext.getString(R.string.Com_pdf_open_failed),
                ((TextView) viewer.findViewById(R.id.tv_page)).getText().toString());
    }

    @Test
    public void libraryDrawerLoginButtonFinishesTheLibrary() {
        // Resets the DataManager singleton before opening the library screen with PREVIEW_MODE 5.
        ReflectionHelpers.setStaticField(DataManager.class, "mInstance", null);
        MaterialActivity library = Robolectric.buildActivity(MaterialActivity.class,
                new Intent(mContext, MaterialActivity.class).putExtra("PREVIEW_MODE", 5)).setup().get();
        // In the library drawer, the login button only finishes the library screen.
        library.findViewById(R.id.button_login).performClick();
        assertTrue(library.isFinishing());
    }
}
