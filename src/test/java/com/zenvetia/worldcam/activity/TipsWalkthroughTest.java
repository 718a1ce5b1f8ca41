/*
 * Drives the first-use tip walkthrough under Robolectric. Each test builds a screen and idles the
 * main looper so the tip overlay appears. It then taps through the overlay at a target view's
 * centre and checks which activity starts, with which request code and which result. showTip,
 * overlay and tap all find the overlay the same way: it is the decor view's last child, with a
 * class from the tips package. Sign-in and the projects list come from the TestServer rule. The
 * Global statics and the seen-tip preference decide what each screen shows, so setUp clears the
 * statics before every test.
 */
package com.zenvetia.worldcam.activity;

import static com.zenvetia.worldcam.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.TestServer;
import com.zenvetia.worldcam.def.IntentDef;
import com.zenvetia.worldcam.fileManage.activities.MaterialActivity;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The first-use walkthrough: tip overlays over the projects, new-project and add-panorama screens. */
@RunWith(RobolectricTestRunner.class)
public class TipsWalkthroughTest {
    /**
     * Rule giving each test a stub server to sign in against; its static waitFor also backs
     * waitForList.
     */
    @Rule
    public TestServer mServer = new TestServer();

    @Before
    public void setUp() {
        // Global fields are static and outlive a single test; the add-panorama test writes
        // WebViewURL and nowId, so all three are cleared before each test.
        Global.WebViewURL = null;
        Global.nowId = null;
        Global.SearchName = null;
        // Location granted, so the new-project screen asks for nothing on start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void projectsScreenTipOpensNewProject() throws Exception {
        // A signed-in account lets the projects screen load its list; waitForList at the end waits
        // for that load.
        mServer.signIn(RuntimeEnvironment.getApplication(), "ann@example.com");
        MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        View overlay = showTip(activity);
        // The first tip of the walkthrough is shown on the projects screen.
        assertTrue(texts(overlay).contains(activity.getString(R.string.Tip_add_pano_step_one)));

        // The tap goes to the overlay at the button's centre, so the tip passes it on: afterwards
        // the overlay is gone and the button's action has run.
        tap(activity, R.id.FloatingActionButton_CreateProject);
        assertNull(overlay(activity));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NewProjectActivity.class.getName(), started.intent.getComponent().getClassName());
        // 16 is the request code the projects screen uses when opening the new-project screen.
        assertEquals(16, started.requestCode);
        // Waiting for the list keeps the screen's background loading from running past the end of
        // the test.
        waitForList(activity);
    }

    @Test
    public void newProjectTipsAdvanceInOrder() {
        NewProjectActivity activity = Robolectric.buildActivity(NewProjectActivity.class).setup().get();
        View overlay = showTip(activity);
        assertTrue(texts(overlay).contains(activity.getString(R.string.Tip_add_pano_step_two)));

        // Tapping the title field inside step two's hole moves to step three and starts no screen.
        tap(activity, R.id.et_title);
        overlay = overlay(activity);
        assertTrue(texts(overlay).contains(activity.getString(R.string.Tip_add_pano_step_three)));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The last step's tap, on the complete button, closes the overlay and opens the
        // add-panorama screen for a result.
        tap(activity, R.id.frameLayout_Complete);
        assertNull(overlay(activity));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TipAddProjectActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(IntentDef.TIP_TO_ADD_PROJECT, started.requestCode);

        // The add-panorama screen's answer is passed on to the projects screen.
        Intent data = new Intent().putExtra(IntentDef.NewProject.ADD_PROJECT, true);
        // Feeding that result back makes the new-project screen finish with the same ADD_PROJECT
        // flag.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(IntentDef.NewProject.ADD_PROJECT, false));
    }

    @Test
    public void dismissStartsNothing() {
        NewProjectActivity activity = Robolectric.buildActivity(NewProjectActivity.class).setup().get();
        View overlay = showTip(activity);
        // texts and views list the same views in the same order, so the index of the "OK" text is
        // also the index of its view.
        views(overlay).get(texts(overlay).indexOf("OK")).performClick();
        // Idling lets the overlay's removal run before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(overlay(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void addPanoramaTipResultBecomesAddProject() {
        String editor = "https://x.example/editor/panoeditormobile.html?projectid=5&jwt_token=t&lang=en";
        // Each pair is a starting WebViewURL and the URL expected after a successful pick with
        // nowId "42". Without looksceneid, "&looksceneid=42" is appended. With one, as in
        // "a=1&looksceneid=7&b=2", everything from looksceneid on becomes "looksceneid=42", so
        // "&b=2" is dropped.
        String[][] cases = {{editor, editor + "&looksceneid=42"},
                {"https://x.example/e.html?a=1&looksceneid=7&b=2", "https://x.example/e.html?a=1&looksceneid=42"}};
        for (String[] c : cases) {
            Global.WebViewURL = c[0];
            Global.nowId = "42";
            TipAddProjectActivity activity = addPanoramaResult(0);
            assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(IntentDef.NewProject.ADD_PROJECT, false));
            assertEquals(c[1], Global.WebViewURL);
            // A successful pick also clears nowId.
            assertNull(Global.nowId);
        }

        Global.WebViewURL = editor;
        Global.nowId = "42";
        // Status 1 is a failed pick: ADD_PROJECT is read with true as the default, so false means
        // it was set explicitly. The URL is left as it was.
        TipAddProjectActivity failed = addPanoramaResult(1);
        assertFalse(shadowOf(failed).getResultIntent().getBooleanExtra(IntentDef.NewProject.ADD_PROJECT, true));
        assertEquals(editor, Global.WebViewURL);
    }

    @Test
    public void noTipOnceSeen() throws Exception {
        mServer.signIn(RuntimeEnvironment.getApplication(), "ann@example.com");
        // Marks the tip as seen before either screen is built.
        new SharedPreferencesManager(RuntimeEnvironment.getApplication()).SetTip(true);
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        NewProjectActivity newProject = Robolectric.buildActivity(NewProjectActivity.class).setup().get();
        // Idles as long as showTip would, so a tip posted to the looper would have had time to
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(overlay(main));
        assertNull(overlay(newProject));
        // Without the tip the title field is also left empty.
        assertEquals("", ((TextView) newProject.findViewById(R.id.et_title)).getText().toString());
        waitForList(main);
    }

    /** Taps the add view's tip, then returns MaterialActivity's result with the given status. */
    private static TipAddProjectActivity addPanoramaResult(int status) {
        TipAddProjectActivity activity = Robolectric.buildActivity(TipAddProjectActivity.class).setup().get();
        showTip(activity);
        tap(activity, R.id.tip_add);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MaterialActivity.class.getName(), started.intent.getComponent().getClassName());
        // The add-panorama screen opens MaterialActivity with request code 5012 and PREVIEW_MODE
        // 4.
        assertEquals(5012, started.requestCode);
        assertEquals(4, started.intent.getIntExtra("PREVIEW_MODE", -1));
        // The result code is always RESULT_OK; only the MATERIAL_RESULT_STATUS extra tells success
        // (0) from failure (1).
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("MATERIAL_RESULT_STATUS", status));
        assertTrue(activity.isFinishing());
        // Either way, the add-panorama screen answers RESULT_OK and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return activity;
    }

    private static View showTip(Activity activity) {
        // Advances the main looper 200 ms so a tip posted to it, delayed or not, is on screen
        // before looking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View overlay = overlay(activity);
        assertNotNull(overlay);
        return overlay;
    }

    /** The tips library's overlay on the decor view, or null. */
    private static View overlay(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Only the last child is checked, since the overlay is expected to be the most recently
        // added child of the decor view.
        View last = decor.getChildAt(decor.getChildCount() - 1);
        // Matching on the package prefix avoids depending on the tips library's concrete class.
        return last.getClass().getName().startsWith("com.zenvetia.tipsmanager") ? last : null;
    }

    /** A touch down and up on the overlay at the centre of the target view, inside the tip's hole. */
    public static void tap(Activity activity, int targetId) {
        // Public because MaterialActivityTest also taps through a tip with it. The events go to
        // the overlay, not the target, so the tip itself must let the touch through.
        View overlay = overlay(activity);
        View target = activity.findViewById(targetId);
        int[] t = new int[2];
        int[] o = new int[2];
        target.getLocationInWindow(t);
        overlay.getLocationInWindow(o);
        // Coordinates are relative to the overlay. For a 200x80 target at (100, 300) in the window
        // and an overlay at (0, 50), the touch lands at (100+100, 250+40) = (200, 290).
        float x = t[0] - o[0] + target.getWidth() / 2f;
        float y = t[1] - o[1] + target.getHeight() / 2f;
        // Both events share the uptimeMillis down time, and the up comes 50 ms later, like a short
        // real press.
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling afterwards runs whatever the tap posted, such as removing the overlay or starting
        // an activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Lists root and then each child's subtree, depth first, so a parent always comes before its
     * descendants.
     */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    /** The texts of views(root), "" for a view that is not a TextView (so indexes match). */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : views(root)) texts.add(v instanceof TextView ? ((TextView) v).getText().toString() : "");
        return texts;
    }

    /** Lets the screen's token refresh and first project load finish. */
    private static void waitForList(Activity activity) throws Exception {
        // The visibility of iv_new_project is the sign taken that the first load has finished.
        waitFor(() -> activity.findViewById(R.id.iv_new_project).getVisibility() == View.VISIBLE);
    }
}
