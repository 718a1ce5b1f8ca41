/*
 * Drives the projects screen under Robolectric against the TestServer rule, seeded in setUp with
 * twelve projects that the screen pages through five at a time. setUp clears the Global statics
 * the activity reads, signs in and creates the projects; each test then builds the activity
 * through start(), which waits until the adapter holds the expected rows and the progress bar is
 * hidden. Helpers act as the user would: scrolling to the footer asks for the next page, search()
 * types into the search field, pull() drags the SwipeRefreshLayout and draws real frames, and
 * openFirstRow() taps a row and captures the web view intent. Results are read from the adapter's
 * data through names(), not from bound views.
 */
package com.zenvetia.worldcam.activity;

import static com.zenvetia.worldcam.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.TestServer;
import com.zenvetia.worldcam.interfaces.AdapterData;
import com.zenvetia.worldcam.interfaces.MyAdapter;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;
import com.zenvetia.worldcam.retrofit.RestfulClient;
import com.zenvetia.worldcam.retrofit.model.NewProjectModel;
import com.zenvetia.worldcam.retrofit.model.UpdateProjectModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The projects screen against the server stand-in holding 12 projects (3 pages of 5). */
@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {
    /**
     * Account every project is created under; tests read the server's projects by this key.
     */
    private static final String ACCOUNT = "pages@example.com";
    /**
     * The rule wraps each test, and setUp signs in through it before any project is created.
     */
    @Rule public TestServer mServer = new TestServer();
    private Context mContext;
    private SharedPreferencesManager mPreferences;
    private MainPageActivity mActivity;
    private RecyclerView mList;

    @Before
    public void setUp() throws IOException {
        // Globals are static and outlive a single test, so a search name, project id or URL left
        // by an earlier test would change how this screen starts.
        Global.SearchName = null;
        Global.ProjectIdNow = null;
        Global.WebViewURL = null;
        mContext = RuntimeEnvironment.getApplication();
        mPreferences = new SharedPreferencesManager(mContext);
        // Must come before addProject, which sends the token this sign-in stores.
        mServer.signIn(mContext, ACCOUNT);
        mPreferences.SetTip(true);
        // Created oldest first; the list shows newest first: Lake 12..Lake 8, Hill 7..Hill 1.
        for (int i = 1; i <= 12; i++) {
            // Numbers 1 to 7 get "Hill", 8 to 12 get "Lake": i = 7 gives "Hill 7", i = 8 gives
            // "Lake 8".
            addProject((i <= 7 ? "Hill " : "Lake ") + i);
        }
    }

    private void addProject(String name) throws IOException {
        // execute() waits for the reply, so each project exists before the next one is sent and
        // the creation order is fixed.
        RestfulClient.GetProject().NewProject("en", mPreferences.GetToken(),
                new NewProjectModel(name, "", false, null, null, null, null)).execute();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads the adapter's data rather than the views, so rows not yet laid out still count.
        for (AdapterData data : ((MyAdapter) mList.getAdapter()).getData()) names.add(data.fileName);
        return names;
    }

    private void waitForRows(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both checks are needed: the count can already match while another load is still
                // running, and the bar is also hidden before the first page arrives.
                return names().size() == count && !loading();
            }
        });
    }

    private boolean loading() {
        // The screen shows progressBar2 while a page is loading.
        return mActivity.findViewById(R.id.progressBar2).getVisibility() == View.VISIBLE;
    }

    /**
     * Lets the screen run for a while, drawing frames as ViewRootImpl would (with its frame time):
     * Robolectric draws none, and drawer slides and view animations advance only in draw.
     */
    public static void frames(Activity activity, int millis) {
        // The bitmap only gives draw() a canvas; its pixels are never checked.
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        View decor = activity.getWindow().getDecorView();
        // One frame per 16 ms of looper time: for 1000 ms, t runs 0, 16 … 992, so 63 frames.
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Sets the decor view's drawing time to the current clock before each draw, so
            // animations that read their progress from the frame time move forward.
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(new Canvas(bitmap));
        }
    }

    private void start(int rows) throws Exception {
        // setup() takes the activity through create, start and resume, which sends the first page
        // request.
        mActivity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        mList = mActivity.findViewById(R.id.recyclerview);
        waitForRows(rows);
    }

    /** Scrolls the list to its last position (the footer) as a fling would, until it settles. */
    private void scrollToFooter() {
        // The last adapter position is the footer, and reaching it is what asks for the next page.
        mList.smoothScrollToPosition(mList.getAdapter().getItemCount() - 1);
        // Three seconds of looper time let the smooth scroll finish and the scroll listener run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private void search(String text) {
        mActivity.findViewById(R.id.frameLayout_SearchButton).performClick();
        EditText field = mActivity.findViewById(R.id.et_search);
        // Robolectric's getCurrentFocus() answers only what the test sets; on a device the typed-in field has focus.
        shadowOf(mActivity).setCurrentFocus(field);
        field.setText(text);
        // The search action key is what runs the query, not the text change.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Taps the first row; returns the web view's start intent. */
    private Intent openFirstRow() {
        mList.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(SampleWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        // The activity opens rows with request code 17; receiveResult later routes the reply back
        // by this intent.
        assertEquals(17, started.requestCode);
        return started.intent;
    }

    @Test
    public void firstPageThenNextPagesUntilTheEnd() throws Exception {
        // Kept so the test can show that starting the screen replaced the stored token.
        String signInToken = mPreferences.GetToken();
        start(5);
        assertTrue(!signInToken.equals(mPreferences.GetToken()));
        assertEquals(Arrays.asList("Lake 12", "Lake 11", "Lake 10", "Lake 9", "Lake 8"), names());
        TextView firstName = mList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_project_name);
        assertEquals("Lake 12", firstName.getText().toString());

        // Pages grow 5, 10, then 12: newest first, index 9 is Hill 3 (Lake 12 to Lake 8, then Hill
        // 7 to Hill 3) and index 11 is Hill 1.
        scrollToFooter();
        waitForRows(10);
        assertEquals("Hill 3", names().get(9));
        scrollToFooter();
        waitForRows(12);
        assertEquals("Hill 1", names().get(11));
        // A scroll with all 12 rows loaded must start no further load.
        scrollToFooter();
        assertTrue(!loading());
        assertEquals(12, names().size());
    }

    @Test
    public void searchFiltersEveryPageAndCancelReloadsAll() throws Exception {
        start(5);
        // The lower-case query still matches the seven "Hill" projects: five on the first page,
        // two more after the scroll.
        search("hill");
        waitForRows(5);
        scrollToFooter();
        waitForRows(7);
        for (String name : names()) assertTrue(name, name.startsWith("Hill"));
        assertEquals("hill", Global.SearchName);

        // Cancel clears Global.SearchName at once (checked before any waiting), then reloads the
        // unfiltered first page.
        mActivity.findViewById(R.id.iv_search_cancel).performClick();
        assertNull(Global.SearchName);
        waitForRows(5);
        assertEquals("Lake 12", names().get(0));
        assertEquals(View.GONE, mActivity.findViewById(R.id.et_search_frame).getVisibility());
    }

    @Test
    public void rowOpensWebViewAndReturnRemovesOrRefreshesIt() throws Exception {
        start(5);
        // Index 11 of the server's list is the twelfth project created, Lake 12, the row shown
        // first.
        String id = mServer.server.projects(ACCOUNT).get(11).id;
        Intent started = openFirstRow();
        assertEquals(((MyAdapter) mList.getAdapter()).getData().get(0).url, Global.WebViewURL);
        assertTrue(Global.WebViewURL.contains("PanoViewer.html?projectid=" + id + "&"));

        // A project deleted in the web view leaves the list on return.
        shadowOf(mActivity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("delete", true));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the returned row is removed; the rest stay in order without a full reload.
        assertEquals(Arrays.asList("Lake 11", "Lake 10", "Lake 9", "Lake 8"), names());

        // The next row, renamed on the server, shows its new name after the page's own Back button.
        started = openFirstRow();
        // Index 10 is Lake 11, now the first row; it is renamed while the web view is open.
        RestfulClient.GetProject().UpdateProject("en", mServer.server.projects(ACCOUNT).get(10).id,
                mPreferences.GetToken(), new UpdateProjectModel("Renamed", "")).execute();
        // The web view is built from the captured intent, so its Back button produces the real
        // result code and extras.
        SampleWebViewActivity page = Robolectric.buildActivity(SampleWebViewActivity.class, started).setup().get();
        page.findViewById(R.id.back).performClick();
        // Hands the page's result to the list screen as the system would when the page finishes.
        shadowOf(mActivity).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names().get(0).equals("Renamed");
            }
        });
        // No toast shows that the refresh ended without an error message.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Pulls the list down past the trigger and lets the spinner run, as a finger and real frames would. */
    private void pull() {
        View swipe = mActivity.findViewById(R.id.layout_swipe_refresh);
        // All events share one down time t; each move's event time is t plus its y, so the gesture
        // looks continuous.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 20, 0));
        // Nineteen moves, from y = 40 to 400 in steps of 20, drag well past the refresh trigger.
        for (int y = 40; y <= 400; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 160, y, 0));
        }
        // SwipeRefreshLayout calls its listener from the spinner's onAnimationEnd, which only a real
        // view animation in a real draw reaches (Robolectric's own animation runner skips it).
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        try {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 160, 400, 0));
            frames(mActivity, 1000);
        } finally {
            // Reset in finally so later tests keep Robolectric's default animation and drawing
            // even if the gesture throws.
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    /**
     * NATIVE graphics let the real draw traversals in pull() and frames() run.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullToRefreshReloadsTheListAlsoAfterAFailedPull() throws Exception {
        start(5);
        // A pull while the server can't be reached fails and stops its spinner.
        RestfulClient.SetBaseUrl("http://127.0.0.1:1/");
        pull();
        final SwipeRefreshLayout swipe = mActivity.findViewById(R.id.layout_swipe_refresh);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The failed pull shows the Com_time_exceed toast; isRefreshing is checked after
                // it so the spinner must have stopped.
                return mContext.getString(R.string.Com_time_exceed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(!swipe.isRefreshing());

        // Restores the address every other request and test use.
        RestfulClient.SetBaseUrl(Global.baseUrl);
        // A new newest project makes the reload visible: it must head the list.
        addProject("Lake 13");
        pull();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A full reload returns page one again: five rows starting with Lake 13.
                return names().size() == 5 && names().get(0).equals("Lake 13") && !loading();
            }
        });
    }

    @Test
    public void offlineStartShowsNoNetworkAndSendsNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is what the screen reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        String token = mPreferences.GetToken();
        mActivity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        mList = mActivity.findViewById(R.id.recyclerview);
        // Gives any background request time to run, so an unchanged token and an empty list show
        // nothing was sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.no_network).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.iv_new_project).getVisibility());
        assertEquals(token, mPreferences.GetToken());
        assertTrue(names().isEmpty());
    }

    @Test
    public void changedTotalBetweenPagesReloadsWithToast() throws Exception {
        start(5);
        // Added after the first page, so the total changes between page one and page two.
        addProject("Lake 13");
        scrollToFooter();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Instead of appending page two, the screen reloads from page one, now headed by
                // Lake 13.
                return names().size() == 5 && names().get(0).equals("Lake 13");
            }
        });
        assertEquals(mContext.getString(R.string.Com_project_num_difference), ShadowToast.getTextOfLatestToast());
    }

    /** Opened again while a search is active: cancel ends it and restores the bar, and Back then asks to exit. */
    @Test
    public void reopenedDuringSearchCancelRestoresBarAndBack() throws Exception {
        // Set before start, so the screen opens already in search mode.
        Global.SearchName = "hill";
        start(5);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.iv_search_cancel).getVisibility());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With a search active, the first Back ends it like the cancel icon.
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(Global.SearchName);
        waitForRows(5);
        assertEquals("Lake 12", names().get(0));
        assertEquals(View.GONE, mActivity.findViewById(R.id.iv_search_cancel).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.et_search_frame).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tv_title).getVisibility());
        // With nothing left to close, Back only asks for a second press.
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(mContext.getString(R.string.Com_click_again_to_left), ShadowToast.getTextOfLatestToast());

        mActivity.findViewById(R.id.frameLayout_SearchButton).performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.et_search_frame).getVisibility());
    }

    @Test
    public void backClosesDrawerThenSearchThenAsksAgain() throws Exception {
        start(5);
        DrawerLayout drawer = mActivity.findViewById(R.id.drawerLayout_CardHolder);
        // The drawer slides open only as frames are drawn, hence the second of frames after each
        // change.
        mActivity.findViewById(R.id.frameLayout_MenuButton).performClick();
        frames(mActivity, 1000);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        frames(mActivity, 1000);
        assertTrue(!drawer.isDrawerOpen(Gravity.START));

        mActivity.findViewById(R.id.frameLayout_SearchButton).performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.et_search_frame).getVisibility());
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, mActivity.findViewById(R.id.et_search_frame).getVisibility());

        // The first press only asks; after 2 s a press asks again instead of exiting.
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(mContext.getString(R.string.Com_click_again_to_left), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // 2100 ms passes the two-second window, so the next press counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(mContext.getString(R.string.Com_click_again_to_left), ShadowToast.getTextOfLatestToast());
        assertTrue(!mActivity.isFinishing());
    }
}
