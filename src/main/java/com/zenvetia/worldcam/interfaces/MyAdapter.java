/*
 * Feeds a RecyclerView with project rows from mData, plus one footer view after them when a footer
 * is set. Rows are inflated with a minimum height taken from setViewHeight. Binding fills in the
 * text, starts a LoadImage on the thread pool for the preview, and wires taps to open, which
 * starts the web view activity for a result. The public methods replace, clear or delete rows, and
 * each notifies a full data change; total and getPage serve the caller's paging.
 */
package com.zenvetia.worldcam.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.activity.Global;
import com.zenvetia.worldcam.activity.SampleWebViewActivity;
import com.zenvetia.worldcam.def.AppDef;
import com.zenvetia.worldcam.def.IntentDef;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The project list: one row per loaded project, then the footer (when set) as the last
 * position. Tapping a row opens the project's viewer, its edit icon the editor.
 */
public class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    /** Number of projects on the server for the current search. */
    public int total;
    private final Activity mActivity;
    private final ArrayList<AdapterData> mData = new ArrayList<>();
    private View mFooterView;
    /**
     * Zero until setViewHeight is called, which leaves rows without a minimum height.
     */
    private int mViewHeight;

    public MyAdapter(Activity activity) {
        mActivity = activity;
    }

    /** Number of loaded rows; divided by the page size it is the next page index. */
    public int getPage() {
        return mData.size();
    }

    public void CleanData() {
        mData.clear();
        notifyDataSetChanged();
    }

    /** The live list of rows. */
    public ArrayList<AdapterData> getData() {
        return mData;
    }

    /** Shows the given rows; the list may be the one getData returned. */
    public void updateAdapter(ArrayList<AdapterData> items) {
        // Clearing mData when items is mData itself would empty both lists, so the same list is
        // only re-notified.
        if (items != mData) {
            mData.clear();
            mData.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void deleteAdapter(String id) {
        // Walks from the end so that removing index i doesn't shift a row not yet checked. Every
        // row with the id is removed, rows with a null id stay, and a null or unknown id removes
        // nothing.
        for (int i = mData.size() - 1; i >= 0; i--) {
            if (mData.get(i).id != null && mData.get(i).id.equals(id)) {
                mData.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    /** Screen height; a row is at least a quarter of it, so a page of five overflows the screen. */
    public void setViewHeight(int height) {
        mViewHeight = height;
    }

    public void setFooterView(View footer) {
        mFooterView = footer;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The footer takes the position right after the last row; with no footer, getItemViewType
        // is never asked for position mData.size().
        return mData.size() + (mFooterView == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        return position == mData.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new RecyclerView.ViewHolder(mFooterView) { };
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_project, parent, false);
        // A quarter of the screen height, e.g. 1920 / 4 = 480 px.
        view.setMinimumHeight(mViewHeight / 4);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ItemHolder)) {
            return;
        }
        final ItemHolder item = (ItemHolder) holder;
        AdapterData data = mData.get(position);
        item.name.setText(data.fileName);
        item.date.setText(data.dateTime);
        item.size.setText(readableSize(data.fileSize));
        item.state.setText(data.state);
        // Clears the old image and tags the view with this row's URL before the load starts. A
        // recycled view then shows no stale preview, and a slower load for its earlier row finds a
        // different tag and is dropped in onPostExecute.
        item.preview.setImageDrawable(null);
        item.preview.setTag(data.imageUrl);
        if (data.imageUrl != null) {
            new LoadImage(item.preview, data.imageUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        item.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the holder's position at click time rather than the bound one, since rows
                // may have moved or been deleted since binding; open drops -1 and any out-of-range
                // position.
                open(item.getAdapterPosition(), false);
            }
        });
        item.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(item.getAdapterPosition(), true);
            }
        });
    }

    private String readableSize(String size) {
        try {
            // The size arrives as text. Digits are formatted for the user's locale, while text
            // that won't parse, null included, is shown unchanged.
            return Formatter.formatShortFileSize(mActivity, Long.parseLong(size));
        } catch (NumberFormatException e) {
            return size;
        }
    }

    /** Opens the row's viewer (or editor) page; the list refreshes the row on return. */
    private void open(int position, boolean edit) {
        if (position < 0 || position >= mData.size()) {
            return;
        }
        // The page to open and the project id go through Global statics rather than intent extras,
        // so they must be set before the activity starts.
        Global.WebViewURL = edit ? mData.get(position).editUrl : mData.get(position).url;
        Global.ProjectIdNow = mData.get(position).id;
        Global.ShowExit = true;
        mActivity.startActivityForResult(new Intent(mActivity, SampleWebViewActivity.class),
                IntentDef.Update_PROJECT);
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView preview;
        final ImageView edit;
        final TextView name;
        final TextView date;
        final TextView size;
        final TextView state;

        ItemHolder(View view) {
            super(view);
            preview = view.findViewById(R.id.iv_project_preview);
            edit = view.findViewById(R.id.iv_project_edit);
            name = view.findViewById(R.id.tv_project_name);
            date = view.findViewById(R.id.tv_project_date);
            size = view.findViewById(R.id.tv_project_size);
            state = view.findViewById(R.id.tv_project_state);
        }
    }

    /**
     * Reads a preview image off the UI thread. A path without a scheme is relative to
     * Global.baseUrl. The image is shown only if the view still waits for this path.
     */
    private static class LoadImage extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<ImageView> weakView;
        private final String path;

        LoadImage(ImageView view, String path) {
            weakView = new WeakReference<>(view);
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // A path starting with http (https included) is used as is. Otherwise one leading
            // slash is dropped and the rest is appended to Global.baseUrl, so both "img/a.jpg" and
            // "/img/a.jpg" become baseUrl + "img/a.jpg".
            String address = path.startsWith("http") ? path
                    : Global.baseUrl + (path.startsWith("/") ? path.substring(1) : path);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    // decodeStream gives null for data it can't decode, and onPostExecute skips
                    // that like a failed load.
                    return BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                Log.v(AppDef.DEBUG_TAG, "preview load failed: " + address + " " + e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView view = weakView.get();
            // The view may be gone, or rebound to another row whose URL is now its tag.
            if (view != null && bitmap != null && path.equals(view.getTag())) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
