package com.zenvetia.worldcam.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.def.AppDef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the user manual (assets/manual.pdf) one page at a time. PdfRenderer needs a seekable
 * file, so the asset is first copied into the cache directory.
 */
public class PdfViewer extends Activity {
    private static final String MANUAL = "manual.pdf";
    private PdfRenderer mRenderer;
    private int mPageIndex;
    private int mPageCount;
    private ImageView mPageView;
    private TextView mPageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        mPageView = findViewById(R.id.iv_pdf_page);
        mPageText = findViewById(R.id.tv_page);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bt_prev_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(mPageIndex - 1);
            }
        });
        findViewById(R.id.bt_next_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(mPageIndex + 1);
            }
        });
        try {
            File file = new File(getCacheDir(), MANUAL);
            try (InputStream in = getAssets().open(MANUAL);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            mRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            mPageCount = mRenderer.getPageCount();
        } catch (IOException | RuntimeException | LinkageError e) {
            // LinkageError: a host without the native PDF library.
            Log.v(AppDef.DEBUG_TAG, "manual open failed: " + e);
        }
        showPage(0);
    }

    /** Renders the page at index, if there is one, and updates the "n/N" label. */
    private void showPage(int index) {
        if (mPageCount == 0) {
            mPageText.setText(R.string.Com_pdf_open_failed);
            return;
        }
        if (index < 0 || index >= mPageCount) {
            return;
        }
        try (PdfRenderer.Page page = mRenderer.openPage(index)) {
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2,
                    Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            mPageView.setImageBitmap(bitmap);
            mPageIndex = index;
            mPageText.setText((index + 1) + "/" + mPageCount);
        } catch (RuntimeException | LinkageError e) {
            Log.v(AppDef.DEBUG_TAG, "manual page failed: " + e);
            mPageText.setText(R.string.Com_pdf_open_failed);
        }
    }

    @Override
    protected void onDestroy() {
        if (mRenderer != null) {
            try {
                mRenderer.close();
            } catch (RuntimeException | LinkageError e) {
                Log.v(AppDef.DEBUG_TAG, "manual close failed: " + e);
            }
            mRenderer = null;
        }
        super.onDestroy();
    }
}
