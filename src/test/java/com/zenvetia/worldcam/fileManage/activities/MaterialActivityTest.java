/*
 * Tests MaterialActivity, the picture library, under Robolectric with native graphics, so images
 * are really written and decoded. Each test resets the DataManager and PreferenceInfoManager
 * singletons by reflection, so the first start seeds three sample pictures under today's header.
 * start(mode) launches the screen with a PREVIEW_MODE extra and waits until the grid shows more
 * than that header. The grid helpers read and tap cells the way the real list does. The upload
 * tests sign in to the TestServer rule's stub server, pick pictures in mode 4, then check the
 * panoramas and bytes the server received and the MATERIAL_RESULT_STATUS the screen returns.
 */
package com.zenvetia.worldcam.fileManage.activities;

import static com.zenvetia.worldcam.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.zenvetia.worldcam.fileManage.activities.PreviewActivityTest.rows;
import static com.zenvetia.worldcam.fileManage.activities.PreviewActivityTest.writeJpeg;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zenvetia.panoramicaar.PanoramicConfig;
import com.zenvetia.servicestub.ServiceStub;
import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.TestServer;
import com.zenvetia.worldcam.activity.Global;
import com.zenvetia.worldcam.activity.MainActivity;
import com.zenvetia.worldcam.activity.MainActivityTest;
import com.zenvetia.worldcam.activity.MainPageActivity;
import com.zenvetia.worldcam.activity.MainPageActivityTest;
import com.zenvetia.worldcam.activity.TipsWalkthroughTest;
import com.zenvetia.worldcam.fileManage.database.DataManager;
import com.zenvetia.worldcam.fileManage.interfaces.main.MainFragmentPagerAdapter;
import com.zenvetia.worldcam.fileManage.interfaces.main.PanoramaFragment;
import com.zenvetia.worldcam.fileManage.interfaces.main.slidingtab.SlidingTabLayout;
import com.zenvetia.worldcam.fileManage.objects.PanoramaItems;
import com.zenvetia.worldcam.fileManage.objects.PictureTable;
import com.zenvetia.worldcam.fileManage.others.Define;
import com.zenvetia.worldcam.fileManage.others.PreferenceInfoManager;
import com.zenvetia.worldcam.fileManage.others.Utility;
import com.zenvetia.worldcam.fileManage.widget.StickyGridHeadersSimpleArrayAdapter;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;
import com.zenvetia.worldcam.retrofit.RestfulClient;
import com.zenvetia.worldcam.retrofit.model.NewProjectModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaterialActivityTest {
    /**
     * The account used for uploads and for the sign-in form test.
     */
    private static final String AMY = "amy@example.com";
    @Rule
    public TestServer mServer = new TestServer();
    private Context mContext;
    /**
     * The grid expected on a first run: today's date header, then the three seeded samples in the
     * order listed.
     */
    private List<String> mSamples;

    /** The gallery's provider: opens the picked image. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; a test sets the file
         * before picking.
         */
        static File sFile;

        /**
         * Every URI opens the same file read-only, so the picked content is whatever sFile holds.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(sFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        /**
         * Every URI is reported as a JPEG.
         */
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        set(DataManager.class, "mInstance", null);
        set(PreferenceInfoManager.class, "mInstance", null);
        set(PanoramaFragment.class, "oneSucc", false);
        // Cleared because uploadTwo writes the open editor project into it.
        Global.WebViewURL = null;
        mContext = RuntimeEnvironment.getApplication();
        // The header text is built with the same date conversion the app uses, so the expectation
        // matches on any day.
        mSamples = Arrays.asList("# " + Utility.convertUnixTimeToString(Utility.getCurrentUnixTime(), "yyyy-MM-dd"),
                "Living room", "Aisle", "Bathroom");
    }

    @After
    public void tearDown() {
        // Only the tabs test turns AR support on; the flag is static, so it is put back here.
        Define.mSupportAR = false;
    }

    /**
     * Replaces a static field by reflection. A DataManager still held there is closed first, so it
     * is not left open when the reference is dropped.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(null) instanceof DataManager) {
            ((DataManager) field.get(null)).close();
        }
        field.set(null, value);
    }

    private static void idle(long millis) {
        // Advances the main looper clock, running everything posted within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ActivityController<MaterialActivity> start(int mode) throws Exception {
        // The mode goes in as the PREVIEW_MODE extra, the same key TipAddProjectActivity sends.
        ActivityController<MaterialActivity> controller = Robolectric.buildActivity(MaterialActivity.class,
                new Intent(mContext, MaterialActivity.class).putExtra("PREVIEW_MODE", mode)).setup();
        // More than one entry means the header and at least one picture are on screen, so the load
        // has finished.
        waitFor(() -> shown(controller.get()).size() > 1);
        return controller;
    }

    private static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.gridview_panorama);
    }

    /** What the grid shows, in order: "# date" for a header, then the visible picture names. */
    private static List<String> shown(Activity activity) {
        List<String> texts = new ArrayList<>();
        GridView grid = grid(activity);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            // Each grid child wraps the cell view as its first child.
            View cell = ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
            TextView title = (TextView) cell.findViewById(R.id.textview_title);
            // Header cells keep their date TextView as the tag; picture cells have a title, which
            // counts only while VISIBLE.
            if (cell.getTag() instanceof TextView) {
                texts.add("# " + ((TextView) cell.getTag()).getText());
            } else if (title != null && title.getVisibility() == View.VISIBLE) {
                texts.add(title.getText().toString());
            }
        }
        return texts;
    }

    /** Taps the grid cell showing the name, as AbsListView does for a touch: with the grid's own position. */
    private static void tap(Activity activity, String name) {
        GridView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            TextView title = (TextView) child.findViewById(R.id.textview_title);
            if (title != null && title.getText().toString().equals(name)) {
                // The grid's position for the view includes header rows, so the item listener gets
                // the same position a touch would give.
                int position = grid.getPositionForView(child);
                grid.performItemClick(child, position, grid.getItemIdAtPosition(position));
                idle(100);
                return;
            }
        }
        // Only cells currently laid out are searched, so a name scrolled off screen also fails
        // here.
        throw new AssertionError("no cell " + name);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle(100);
    }

    private static int status(Activity activity) {
        assertTrue(activity.isFinishing());
        // -1 marks a result that has no status extra.
        return shadowOf(activity).getResultIntent().getIntExtra("MATERIAL_RESULT_STATUS", -1);
    }

    @Test
    public void firstRunListsSamplesUnderTodayAndSecondStartDoesNotSeed() throws Exception {
        ActivityController<MaterialActivity> first = start(0);
        assertEquals(mSamples, shown(first.get()));
        // Seeding also writes the samples' thumbnails into the files directory.
        assertTrue(new File(mContext.getFilesDir(), "Hotel2_thumbnail.jpg").exists());
        first.pause().stop().destroy();

        // A second start after destroy lists the same pictures and still has three rows, so
        // seeding ran only once.
        assertEquals(mSamples, shown(start(0).get()));
        assertEquals(3, rows().size());
    }

    @Test
    public void sortByNameOrdersTheGrid() throws Exception {
        MaterialActivity activity = start(0).get();
        // The sort button is GONE in every state; its click is what the dialog hangs on.
        click(activity, R.id.frameLayout_SortButton);
        // The dialog's first entry sorts by name: the date header stays first and the names come
        // out alphabetically.
        clickInDialog(R.id.linearLayout_first);
        assertEquals(Arrays.asList(mSamples.get(0), "Aisle", "Bathroom", "Living room"), shown(activity));
    }

    @Test
    public void deleteTwoSelectedRemovesRowsAndFiles() throws Exception {
        MaterialActivity activity = start(0).get();
        click(activity, R.id.frameLayout_EditButton);
        // In edit mode these taps select Living room and Bathroom; the dialog's first button then
        // confirms the delete.
        tap(activity, "Living room");
        tap(activity, "Bathroom");
        click(activity, R.id.frameLayout_delete);
        clickInDialog(R.id.bt_dialog_first);
        waitFor(() -> shown(activity).equals(Arrays.asList(mSamples.get(0), "Aisle")));

        assertEquals("Aisle", rows().get(0).mPictureName);
        assertEquals(1, rows().size());
        // Living room's files are Hotel1 and Bathroom's are Hotel3, while Aisle keeps Hotel2.
        for (String gone : new String[]{"Hotel1.jpg", "Hotel1_thumbnail.jpg", "Hotel3.jpg", "Hotel3_thumbnail.jpg"}) {
            assertFalse(gone, new File(mContext.getFilesDir(), gone).exists());
        }
        assertTrue(new File(mContext.getFilesDir(), "Hotel2.jpg").exists());
    }

    @Test
    public void deletingEveryPictureLeavesAnEmptyGrid() throws Exception {
        MaterialActivity activity = start(0).get();
        click(activity, R.id.frameLayout_EditButton);
        click(activity, R.id.frameLayout_checkall);
        click(activity, R.id.frameLayout_delete);
        clickInDialog(R.id.bt_dialog_first);
        // Waits on the adapter count because an empty grid shows no header either; the extra idle
        // lets follow-up work run.
        waitFor(() -> grid(activity).getAdapter().getCount() == 0);
        idle(100);

        assertTrue(rows().isEmpty());
        assertTrue(shown(activity).isEmpty());
        // Emptying the library leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    private void pick(MaterialActivity activity, Uri picked) {
        // The import button asks for a picture with ACTION_PICK; the URI is handed back as that
        // request's result.
        click(activity, R.id.FloatingActionButton_FileImportPanorama);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void importOpensTwoToOneInPreviewAndRefusesOtherShapes() throws Exception {
        MaterialActivity activity = start(0).get();
        Gallery.sFile = new File(mContext.getCacheDir(), "IMG_1.jpg");
        // An 800 x 400 JPEG has the 2:1 shape that import accepts.
        writeJpeg(Gallery.sFile, 800, 400);
        Robolectric.setupContentProvider(Gallery.class, "media");

        pick(activity, Uri.parse("content://media/external/images/media/1"));
        // Import finishes in the background, so the test peeks without consuming the started
        // intent, then takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(3, preview.getIntExtra("MODE", -1));
        File imported = new File(((PanoramicConfig) preview.getSerializableExtra("configBundle")).getFilePath());
        // The picture is copied into the app's files directory at full width; the thumbnail path
        // is the same name with _thumbnail before .jpg.
        assertEquals(mContext.getFilesDir(), imported.getParentFile());
        assertEquals(800, BitmapFactory.decodeFile(imported.getPath()).getWidth());
        assertEquals(imported.getPath().replace(".jpg", "_thumbnail.jpg"), preview.getStringExtra("ThumbnailSavePath"));

        File square = new File(mContext.getCacheDir(), "square.jpg");
        // 800 x 600 is 4:3, not 2:1, so it is refused with the format-error toast and no preview
        // starts.
        writeJpeg(square, 800, 600);
        pick(activity, Uri.fromFile(square));
        String refused = mContext.getString(R.string.Com_error_format);
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** A signed-in account with a project open in the editor (deleted on the server if projectGone); the picker (mode 4) uploads Bathroom then Living room. */
    private MaterialActivity uploadTwo(long packageSize, boolean projectGone) throws Exception {
        String token = mServer.signIn(mContext, AMY);
        // Creates the project through the app's own REST client, so the stub server holds it
        // before the picker opens.
        String id = RestfulClient.GetProject().NewProject("en", token,
                new NewProjectModel("Hotel", "", false, null, null, null, null)).execute().body().getData().getId();
        // The editor URL carries the new project's id; the panos checked later land in that
        // project.
        Global.WebViewURL = Global.baseUrl + "editor/panoeditormobile.html?projectid=" + id
                + "&jwt_token=" + token.substring(7) + "&lang=en";
        // Marks the tip as seen so no overlay covers the picker.
        new SharedPreferencesManager(mContext).SetTip(true);
        // packageSize is how much the stub lets the account store; a value of 10 is too small for
        // these pictures, which the refused-upload test relies on.
        mServer.server.account(AMY).packageSize = packageSize;
        if (projectGone) RestfulClient.GetProject().DeleteProject("en", id, token).execute();

        MaterialActivity activity = start(4).get();
        tap(activity, "Bathroom");
        tap(activity, "Living room");
        // The bottom toolbar entry starts uploading the selected pictures.
        click(activity, R.id.linearlayout_tool_bottom2);
        return activity;
    }

    @Test
    public void pickerUploadsSelectedPanosInTapOrder() throws Exception {
        MaterialActivity activity = uploadTwo(ServiceStub.PACKAGE_SIZE, false);
        waitFor(activity::isFinishing);

        // Status 0 is success; the panos arrive in tap order, Bathroom before Living room, not in
        // grid order.
        assertEquals(0, status(activity));
        List<ServiceStub.Pano> panos = mServer.server.projects(AMY).get(0).panos;
        assertEquals(2, panos.size());
        String[][] expected = {{"Bathroom", "Hotel3"}, {"Living room", "Hotel1"}};
        for (int i = 0; i < 2; i++) {
            ServiceStub.Pano pano = panos.get(i);
            assertEquals(expected[i][0], pano.name);
            // Both the full image and its thumbnail reach the server byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(mContext.getFilesDir(), expected[i][1] + ".jpg").toPath()),
                    mServer.server.uploadedBytes(pano.imageFileId));
            assertArrayEquals(Files.readAllBytes(new File(mContext.getFilesDir(), expected[i][1] + "_thumbnail.jpg").toPath()),
                    mServer.server.uploadedBytes(pano.previewImageFileId));
        }
    }

    private void exitError(int message) throws Exception {
        // The latest dialog may be an earlier one or have another layout, so it must be showing
        // and have a message view with the expected text.
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = (TextView) dialog.findViewById(R.id.tv_dialog_message);
            return dialog.isShowing() && text != null && mContext.getString(message).equals(text.getText().toString());
        });
        // The first button exits the screen with a result.
        clickInDialog(R.id.bt_dialog_first);
    }

    @Test
    public void refusedUploadShowsErrorWhoseExitGivesStatusOne() throws Exception {
        MaterialActivity activity = uploadTwo(10, false);
        // With a 10-byte package the upload is refused with the 406 message, and nothing is
        // stored.
        exitError(R.string.Com_error_406);
        assertEquals(1, status(activity));
        assertTrue(mServer.server.projects(AMY).get(0).panos.isEmpty());
    }

    @Test
    public void panosRefusedForAGoneProjectShowErrorWhoseExitGivesStatusOne() throws Exception {
        MaterialActivity activity = uploadTwo(ServiceStub.PACKAGE_SIZE, true);
        // The project was deleted on the server, so the upload is answered with the 404 message.
        exitError(R.string.Com_error_404);
        assertEquals(1, status(activity));
    }

    @Test
    public void firstUseTipUploadsEverySampleIntoANewSampleProject() throws Exception {
        // The tip is not marked seen here, so the picker shows its first-use tip over the upload
        // entry.
        mServer.signIn(mContext, AMY);
        MaterialActivity activity = start(4).get();
        // Lets the tip overlay appear before tapping through it.
        idle(200);
        TipsWalkthroughTest.tap(activity, R.id.linearlayout_tool_bottom2);
        waitFor(activity::isFinishing);

        assertEquals(0, status(activity));
        // After the walkthrough the tip counts as seen, and a single new project named "sample"
        // holds the samples.
        assertTrue(new SharedPreferencesManager(mContext).GetTip());
        List<ServiceStub.Project> projects = mServer.server.projects(AMY);
        assertEquals(1, projects.size());
        assertEquals("sample", projects.get(0).name);
        List<String> names = new ArrayList<>();
        for (ServiceStub.Pano pano : projects.get(0).panos) names.add(pano.name);
        // subList(1, 4) skips the date header, giving Living room, Aisle, Bathroom in grid order.
        assertEquals(mSamples.subList(1, 4), names);
    }

    @Test
    public void homeLibraryFromTheSignInFormReturnsToItByTheDrawersSignIn() throws Exception {
        // The account exists but no session is started, so the library is reached from the sign-in
        // form.
        mServer.register(AMY);
        MainActivity form = MainActivityTest.form();
        form.findViewById(R.id.bt_material).performClick();
        // Built from the intent the form started, so the library runs with the extras the form
        // gave it.
        MaterialActivity library = Robolectric.buildActivity(MaterialActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        waitFor(() -> shown(library).size() > 1);
        // Opened from the form, the library shows no back button; the drawer's sign-in button is
        // the way back.
        assertEquals(View.GONE, library.findViewById(R.id.frameLayout_BackButton).getVisibility());
        click(library, R.id.frameLayout_drawer_Button);
        MainPageActivityTest.frames(library, 1000);
        assertTrue(library.mDrawer.isDrawerOpen(library.mLeftFrame));
        click(library, R.id.button_login);
        // Signing in from the drawer only finishes the library, uncovering the form, which is
        // still running.
        assertTrue(library.isFinishing());

        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.et_account)).setText(AMY);
        ((EditText) form.findViewById(R.id.et_password)).setText(TestServer.PASSWORD);
        click(form, R.id.bt_login);
        waitFor(form::isFinishing);
        assertEquals(MainPageActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkAllAfterADeselectInHomeModeChecksAllAgain() throws Exception {
        new SharedPreferencesManager(mContext).SetTip(true);
        // Mode 5 with the tip already seen opens the library with no overlay.
        MaterialActivity activity = start(5).get();
        click(activity, R.id.frameLayout_EditButton);
        click(activity, R.id.frameLayout_checkall);
        tap(activity, "Aisle");
        click(activity, R.id.frameLayout_checkall);
        // Check-all, deselecting Aisle, then check-all again selects all three, rather than
        // toggling back to none.
        assertEquals(mContext.getString(R.string.Com_already_select, 3),
                ((TextView) activity.findViewById(R.id.textView_Title)).getText().toString());
    }

    @Test
    public void reloadAfterTheLastPictureWentShowsAnEmptyGrid() throws Exception {
        MaterialActivity activity = start(0).get();
        // The rows are removed behind the screen, then a camera result (request 5003, status 0)
        // makes it reload from the database.
        for (PictureTable row : rows()) DataManager.getInstance(mContext).deleteImage(row.mPictureID);
        activity.onActivityResult(5003, Activity.RESULT_OK, new Intent().putExtra("CAMERA_RESULT_STATUS", 0));
        waitFor(() -> grid(activity).getAdapter().getCount() == 0);
    }

    @Test
    public void restoredPagerAdapterForwardsToTheRestoredPage() throws Exception {
        MaterialActivity activity = start(0).get();
        // A second adapter on the same fragment manager, restored from the first one's saved
        // state, models an adapter rebuilt after a restore.
        MainFragmentPagerAdapter restored = new MainFragmentPagerAdapter(activity.getSupportFragmentManager());
        restored.restoreState(activity.mMainFragmentPagerAdapter.saveState(), activity.getClassLoader());
        // instantiateItem picks up the existing page fragment from the manager, and
        // setNotifyDataChange must then reach that same fragment.
        restored.instantiateItem((ViewGroup) activity.findViewById(R.id.viewPager_Main), 0);
        restored.setNotifyDataChange(0);
        assertSame(activity.mMainFragmentPagerAdapter.mPanoramaFragment, restored.mPanoramaFragment);
    }

    @Test
    public void tabsShowACountAndDefaultTabsFollowASwipe() throws Exception {
        // Turned back off in tearDown.
        Define.mSupportAR = true;
        MaterialActivity activity = start(0).get();
        waitFor(() -> activity.mSlidingTabLayout != null);
        // Tab 0's badge becomes visible, with the count in its second child.
        activity.mSlidingTabLayout.updateNumber(0, 3);
        ViewGroup badge = (ViewGroup) activity.findViewById(R.id.frameLayout_Tab_Number);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", ((TextView) badge.getChildAt(1)).getText().toString());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager_Main);
        // A separate tab layout bound to the same pager checks the default tab views: selecting
        // page 1 turns its title white.
        SlidingTabLayout plain = new SlidingTabLayout(activity);
        plain.setViewPager(pager);
        pager.setCurrentItem(1, false);
        assertEquals(mContext.getColor(R.color.white), plain.mTabViewTextList.get(1).getCurrentTextColor());
    }

    @Test
    public void thumbnailsThatCannotLoadLeaveThePlaceholderAndStopReloading() throws Exception {
        PanoramaItems hall = new PanoramaItems("p1", "Hall", "/no/p.jpg", "/no/t.jpg", 100, 100, "1970-01-01");
        // The adapter sizes each cell to half the display width.
        View cell = new StickyGridHeadersSimpleArrayAdapter<>(mContext, new PanoramaItems[]{hall},
                R.layout.header, R.layout.fragment_main_gridview_adapter).getView(0, null, null);
        assertEquals(mContext.getResources().getDisplayMetrics().widthPixels / 2,
                cell.findViewById(R.id.linearLayout_gridview).getLayoutParams().width);

        // Not a first run, so nothing is seeded and the grid holds only the row added next, whose
        // files do not exist.
        PreferenceInfoManager.getInstance(mContext).setIsFirstRun(false);
        DataManager.getInstance(mContext).addPicture(new PictureTable("p1", "/no/p.jpg", "/no/t.jpg", "Hall", "", 100, 100));
        MaterialActivity activity = start(0).get();
        int[] changes = {0};
        // Counts data-set changes once the grid is shown; reloading after each failed thumbnail
        // would raise the count.
        grid(activity).getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() { changes[0]++; }
        });
        // Gives about 400 ms of real and looper time for any load failure to come back.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertEquals(0, changes[0]);
    }
}
