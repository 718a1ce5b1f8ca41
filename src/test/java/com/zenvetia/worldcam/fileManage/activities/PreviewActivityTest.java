/*
 * Drives PreviewActivity under Robolectric and checks what each toolbar action writes to the
 * picture database, what it does to the files on disk and what result it finishes with. Each test
 * starts from setUp, which clears the DataManager singleton and writes an 800x400 panorama JPEG.
 * Then open builds the activity with intent extras that point at that file and at a thumbnail
 * path, and status reads back the finish result. Tests that need a stored row call storeRow before
 * open, and rows reads the table back through the shared DataManager. Background work is awaited
 * with waitFor or by idling the main looper.
 */
package com.zenvetia.worldcam.fileManage.activities;

import static com.zenvetia.worldcam.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvetia.panoramicaar.PanoramicConfig;
import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.fileManage.database.DataManager;
import com.zenvetia.worldcam.fileManage.objects.PictureTable;
import com.zenvetia.xmp.library.JpegGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * NATIVE graphics mode makes Bitmap.compress and BitmapFactory.decodeFile work on real pixels, so
 * the width and height checks below read actual JPEG dimensions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {
    private Context mContext;
    /**
     * The panorama file every test opens; setUp recreates it at 800x400, and the delete test
     * expects it to be removed.
     */
    private File mPano;
    /**
     * The thumbnail path passed to the activity; setUp does not create it, so each test decides
     * whether it exists before open.
     */
    private File mThumbnail;

    @Before
    public void setUp() throws Exception {
        // DataManager keeps a static mInstance that outlives a single test; closing and nulling it
        // makes the next getInstance open a new one against this test's application.
        Field instance = DataManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DataManager) instance.get(null)).close();
        }
        instance.set(null, null);
        mContext = RuntimeEnvironment.getApplication();
        mPano = new File(mContext.getFilesDir(), "pano.jpg");
        mThumbnail = new File(mContext.getFilesDir(), "pano_thumbnail.jpg");
        writeJpeg(mPano, 800, 400);
    }

    static void writeJpeg(File file, int width, int height) throws IOException {
        // A solid-color ARGB bitmap compressed at quality 90 gives a small valid JPEG of exactly
        // the requested size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private PreviewActivity open(int mode) {
        Intent intent = new Intent(mContext, PreviewActivity.class)
                .putExtra("configBundle", new PanoramicConfig(mPano.getPath()))
                .putExtra("MODE", mode).putExtra("ID", "pic-1").putExtra("Name", "Hall")
                .putExtra("Date", "2024-05-01").putExtra("ThumbnailSavePath", mThumbnail.getPath());
        // setup() runs create, start and resume; idling the main looper afterwards runs whatever
        // the activity posted during startup.
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void storeRow() throws IOException {
        writeJpeg(mThumbnail, 400, 200);
        // The row id pic-1 matches the ID extra that open passes, so the activity acts on this
        // row.
        DataManager.getInstance(mContext).addPicture(new PictureTable("pic-1", mPano.getPath(),
                mThumbnail.getPath(), "Hall", "2024-05-01", 100, 100));
    }

    static ArrayList<PictureTable> rows() {
        ArrayList<PictureTable> rows = new ArrayList<>();
        // Every stored row is read into a new list; tests use index 0 because each stores at most
        // one row.
        DataManager.getInstance(RuntimeEnvironment.getApplication()).getAllPicture(rows, "CreateTime");
        return rows;
    }

    /**
     * Requires the activity to be finishing with RESULT_OK and returns its PREVIEW_RESULT_STATUS
     * extra; the -1 default makes a missing extra fail any comparison against 0, 2 or 3.
     */
    private static int status(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra("PREVIEW_RESULT_STATUS", -1);
    }

    @Test
    public void missingThumbnailIsWrittenThenLoadingDialogCloses() throws Exception {
        // No thumbnail exists yet, so the activity has to produce one, and the test waits for the
        // loading dialog to close before checking the file.
        PreviewActivity activity = open(0);
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        Bitmap thumbnail = BitmapFactory.decodeFile(mThumbnail.getPath());
        // 400x200 is half of the 800x400 panorama in each dimension.
        assertEquals(400, thumbnail.getWidth());
        assertEquals(200, thumbnail.getHeight());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_actionbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.inearLayout_loading).getVisibility());
    }

    @Test
    public void importAddStoresRowAndFinishesWithStatusZero() throws Exception {
        // The thumbnail is written beforehand so it already exists when the activity starts.
        writeJpeg(mThumbnail, 400, 200);
        PreviewActivity activity = open(3);
        // In mode 3 the share button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout_share).getVisibility());
        activity.findViewById(R.id.frameLayout_import_add).performClick();

        // Import-add finishes at once with status 0, and the stored row carries the intent's ID,
        // Name, Date and both paths.
        assertEquals(0, status(activity));
        PictureTable row = rows().get(0);
        assertEquals("pic-1", row.mPictureID);
        assertEquals("Hall", row.mPictureName);
        assertEquals(mPano.getPath(), row.mPicturePath);
        assertEquals(mThumbnail.getPath(), row.mThumbnailPicturePath);
        assertEquals("2024-05-01", row.mDate);
    }

    private void rename(PreviewActivity activity, String name) {
        activity.findViewById(R.id.frameLayout_update_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view holds the EditText as its first child; this cast fails if that
        // layout changes.
        EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets toasts and updates posted by the positive button run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renameUpdatesRowAndBackReportsStatusThree() throws Exception {
        storeRow();
        PreviewActivity activity = open(0);

        // An empty name is rejected with a toast and leaves the stored name as Hall.
        rename(activity, "");
        assertEquals("更新失敗，不可為空白", ShadowToast.getTextOfLatestToast());
        assertEquals("Hall", rows().get(0).mPictureName);

        rename(activity, "Lobby");
        assertEquals("Lobby", rows().get(0).mPictureName);
        assertEquals("Lobby", ((TextView) activity.findViewById(R.id.textView_Title)).getText().toString());

        // Back after a rename reports status 3 and hands the new name back in the PictureName
        // extra.
        activity.findViewById(R.id.frameLayout_BackButton).performClick();
        assertEquals(3, status(activity));
        assertEquals("Lobby", shadowOf(activity).getResultIntent().getStringExtra("PictureName"));
    }

    @Test
    public void deleteRemovesRowAndFilesWithStatusTwo() throws Exception {
        storeRow();
        PreviewActivity activity = open(0);
        activity.findViewById(R.id.frameLayout_delete).performClick();
        // bt_dialog_first confirms the delete dialog; the test waits for finishing because the
        // activity does not finish synchronously with the click.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_first).performClick();
        waitFor(() -> activity.isFinishing());

        assertEquals(2, status(activity));
        assertTrue(rows().isEmpty());
        assertFalse(mPano.exists());
        assertFalse(mThumbnail.exists());
    }

    @Test
    public void shareAddsPanoramaXmpAndOffersProviderUri() throws Exception {
        writeJpeg(mThumbnail, 400, 200);
        // The fresh JPEG has no XMP header, so the later check proves sharing added one.
        assertFalse(JpegGenerator.hasXMPHeader(mPano.getPath()));
        PreviewActivity activity = open(0);
        activity.findViewById(R.id.frameLayout_share).performClick();
        // The chooser is started asynchronously, so the test polls for a started activity instead
        // of checking right after the click.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which must carry exactly one content Uri whose
        // authority is the provider_google string.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertEquals("content", streams.get(0).getScheme());
        assertEquals(mContext.getString(R.string.provider_google), streams.get(0).getAuthority());
        assertTrue(JpegGenerator.hasXMPHeader(mPano.getPath()));
        // ISO-8859-1 maps every byte to one char, so the binary JPEG can be searched for the XMP
        // text without decoding errors.
        assertTrue(new String(java.nio.file.Files.readAllBytes(mPano.toPath()), "ISO-8859-1")
                .contains("GPano:ProjectionType>equirectangular"));
        // A width of 800 shows the image data still decodes at full size after the header was
        // inserted.
        assertEquals(800, BitmapFactory.decodeFile(mPano.getPath()).getWidth());
    }

    @Test
    public void backInCameraModeDoesNothing() throws Exception {
        writeJpeg(mThumbnail, 400, 200);
        // Mode 2 hides the back button.
        PreviewActivity activity = open(2);
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout_BackButton).getVisibility());
        // Key-down and key-up together make a full back press, after which the activity must still
        // not be finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }
}
