/*
 * Shows one page's attachment images in a grid, where a tap opens a pager and a long press offers
 * delete. When the screen is created, a background task reads the page's attachment list and
 * drawing file name from DiaryStore. validateAttachments then copies external files into the
 * private attachments folder, writes bare file names back to the store and builds the list to
 * display. After that, onPostExecute creates the adapter. mAttachments holds names relative to
 * mAttachmentFolder and is shared by the loader, the adapter, deletion and finish. finish returns
 * the current list and a changed flag with result code 120.
 */
package com.cyveno.notebooks;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.safedk.android.utils.Logger;
import com.cyveno.notebooks.activities.AttachmentpagerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class AttachmentActivity extends BaseActivity {
    /**
     * Before validation runs, this holds the stored entries, which may be full paths. Afterwards
     * it holds only bare names under mAttachmentFolder, with the drawing's name appended last when
     * it is shown.
     */
    ArrayList<String> mAttachments = new ArrayList<String>();
    String mDrawing;
    GridView gridView;
    ImageAdapter mAdapter;
    int mSelectedItem = -1;
    File mAttachmentFolder;
    /**
     * Set only when the loaded list is not empty; otherwise it stays 0, and finish compares
     * against that.
     */
    int mInitialAttachmentsSize = 0;
    /**
     * The book id and page number come from the launching intent and default to 0. They key every
     * DiaryStore read and write on this screen.
     */
    long mBookId = 0;
    int mPageNumber = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachment_layout);

        addInset(findViewById(R.id.topPadding), 0, findViewById(R.id.topPadding),0, null, 0);

        // Attachments are kept under the app's private files directory, in a folder named
        // attachments.
        mAttachmentFolder = new File(getFilesDir(), "attachments");
        if(!mAttachmentFolder.exists()){
            // Attachment folder is not present, let's create it.
            mAttachmentFolder.mkdirs();
        }

        setAdHolder(findViewById(R.id.attch_ad_layout));

        Intent intent = getIntent();
        mBookId = intent.getLongExtra("bookid", 0);
        mPageNumber = intent.getIntExtra("pagenumber", 0);

        gridView = findViewById(R.id.attachment_gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                showAttachment(position);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v,
                    int position, long id) {
                onShowContextMenu(position, v);
                return true;
            }
        });

        // The grid has no adapter until this task completes. Until then mAdapter is null, which
        // finish checks for.
        new AttachmentUpdater().execute();
    }

    void showAttachment(int position) {
        Intent intent = new Intent(this, AttachmentpagerActivity.class);
        intent.putExtra("position", position);
        // The list holds bare names, so the pager receives names relative to the attachments
        // folder rather than full paths.
        intent.putExtra("attachments", mAttachments);
        safedk_AttachmentActivity_startActivity(this, intent);
    }

    @Override
    public void onBackPressed() {
        // The screen closes only when prepareInterstitialBase returns false; otherwise it stays
        // open.
        showInterstitial();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void showInterstitial() {
        if(!prepareInterstitialBase())
        {
            finish();
        }
    }

    @Override
    public void finish() {
        // Only the count is compared. This screen only removes entries, so a different size means
        // something was deleted. While the loader still fills the list (no adapter yet), it is not read.
        if (mAdapter != null && mInitialAttachmentsSize != mAttachments.size()) {
            getIntent().putExtra("isChanged", true);
        } else {
            getIntent().putExtra("isChanged", false);
        }
        if (mAdapter != null) {
            // The list is attached only once loading has finished, so a half-filled list is never
            // returned.
            getIntent().putStringArrayListExtra("attachments", mAttachments);
        }
        // The launching intent is reused as the result, so its bookid and pagenumber extras are
        // returned along with isChanged and attachments.
        setResult(120, getIntent());
        super.finish();
    }

    /**
     * Runs on the background thread. Duplicate entries are dropped first, and the first occurrence
     * of each is kept. For example, take a stored value of a.jpg|/sdcard/x/b.jpg where a.jpg is
     * already in the folder and b.jpg exists outside it. With permission, a.jpg is kept, b.jpg is
     * copied in, both lists get b.jpg, and the store is rewritten as a.jpg|b.jpg.
     */
    void validateAttachments() {
        if (hasDuplicates(mAttachments)) {
            mAttachments = removeDuplicates(mAttachments);
        }
        ArrayList<String> validAttachment = new ArrayList<String>();

        File file, folderFile;

        Iterator<String> iterator = mAttachments.iterator();
        DiaryStore store = new DiaryStore(this);
        boolean updatePageContents = false;
        boolean updateDrawing = false;

        // With write permission, external files are copied in. Without it, nothing is copied, and
        // an entry is only renamed or shown when its file is already in the folder.
        if (hasPermissions()) {
            ArrayList<String> allAttachment = new ArrayList<String>();
            while (iterator.hasNext()) {
                String attachment = iterator.next();
                file = new File(attachment);
                folderFile = new File(mAttachmentFolder, file.getName());
                Utils.log("path : " + file.getAbsolutePath() + " parent : "
                        + file.getParent());
                if(folderFile.exists()) {
                    // The attachment is already present, so we don't have
                    // to do anything
                    validAttachment.add(folderFile.getName());
                    allAttachment.add(folderFile.getName());
                } else if (!TextUtils.isEmpty(file.getParent())) {
                    if (file.exists()) {
                        String parent = file.getParent();
                        if (!TextUtils.equals(mAttachmentFolder.getAbsolutePath(),
                                parent)) {
                            // The parent is not equal, so the attachment needs
                            // to
                            // be moved.
                            if (!moveFileToInternalFolder(file)) {
                                // The copy failed: the stored path stays and the entry is not shown.
                                allAttachment.add(attachment);
                                continue;
                            }
                        }
                        // This also runs when the file already sat in the folder under a full
                        // path, so the rewrite stores its bare name.
                        allAttachment.add(file.getName());
                        validAttachment.add(file.getName());
                        // Any entry with a directory that still exists triggers a rewrite of the
                        // whole attachment string from allAttachment.
                        updatePageContents = true;
                    } else {
                        // A missing external source keeps its original stored value but is not
                        // displayed.
                        Utils.log("Source file missing");
                        allAttachment.add(attachment);
                    }
                } else {
                    Utils.log("In Valid : " + folderFile.getAbsolutePath());
                }
            }
            if (updatePageContents) {
                store.replaceAttachment(mPageNumber, mBookId,
                        getAttachmentString(allAttachment));
            }
            // The drawing is handled after the attachments, so its name comes after them in the
            // display list. It is saved through savePageDrawing and never enters the attachment
            // string.
            if (!TextUtils.isEmpty(mDrawing)) {
                file = new File(mDrawing);
                folderFile = new File(mAttachmentFolder, file.getName());
                if (!TextUtils.isEmpty(file.getParent())) {
                    if (folderFile.exists()) {
                        // The attachment is already present, so we don't have
                        // to do anything
                        validAttachment.add(file.getName());
                        updateDrawing = true;
                    } else if (file.exists()) {
                        String parent = file.getParent();
                        boolean inFolder = true;
                        if (!TextUtils.equals(mAttachmentFolder.getAbsolutePath(),
                                parent)) {
                            // The parent is not equal, so the attachment needs
                            // to
                            // be moved.
                            inFolder = moveFileToInternalFolder(file);
                            // Unlike regular attachments, the external drawing source is deleted
                            // after the copy; when the copy failed, it keeps its stored path.
                            if (inFolder) {
                                file.delete();
                            }
                        } else {
                            Utils.log("Drawing file in internal folder - nothign to move");
                        }
                        if (inFolder) {
                            validAttachment.add(file.getName());
                            updateDrawing = true;
                        }
                    } else {
                        Utils.log("Source drawing file missing");
                    }
                }
                else if(folderFile.exists()){
                    Utils.log("drawing file Valid : " + folderFile.getAbsolutePath());
                    validAttachment.add(folderFile.getName());
                }
                else {
                    Utils.log("In Valid : " + folderFile.getAbsolutePath());
                }
                if (updateDrawing) {
                    store.savePageDrawing(mPageNumber, mBookId, file.getName());
                }
            }
            // The list's contents are replaced in place with the display list.
            mAttachments.clear();
            mAttachments.addAll(validAttachment);
        } else {
            Utils.log("No write permission...");
            ArrayList<String> allAttachment = new ArrayList<String>();

            // Without permission, a stored path is shortened to its bare name only when a file of
            // that name is already in the folder. All other entries keep their stored value.
            Iterator<String> iterator2 = mAttachments.iterator();
            while (iterator2.hasNext()) {
                String attachment = iterator2.next();
                file = new File(attachment);
                folderFile = new File(mAttachmentFolder, file.getName());
                if (!TextUtils.isEmpty(file.getParent())) {
                    if (folderFile.exists()) {
                        allAttachment.add(folderFile.getName());
                        updatePageContents = true;
                    } else {
                        allAttachment.add(attachment);
                    }
                } else {
                    allAttachment.add(attachment);
                }
                Utils.log("old path : " + attachment);
                Utils.log("new file exists : " + folderFile.exists());
                // Only names whose file exists in the folder are displayed.
                if (folderFile.exists()) {
                    /**
                     * Checking for valid files only. If we try to read invalid
                     * file it's going to crash.
                     * */
                    validAttachment.add(folderFile.getName());
                }
            }
            if (updatePageContents) {
                store.replaceAttachment(mPageNumber, mBookId,
                        getAttachmentString(allAttachment));
            }

            mAttachments.clear();
            mAttachments.addAll(validAttachment);
            // The drawing is checked after the list was replaced, so its name is appended only
            // when its file is in the folder.
            if (!TextUtils.isEmpty(mDrawing)) {
                file = new File(mDrawing);
                folderFile = new File(mAttachmentFolder, file.getName());
                if (!TextUtils.isEmpty(file.getParent())) {
                    if (folderFile.exists()) {
                        allAttachment.add(folderFile.getName());
                        store.savePageDrawing(mPageNumber, mBookId,
                                folderFile.getName());
                    } else {
                        allAttachment.add(mDrawing);
                    }
                }
                if (folderFile.exists()) {
                    mAttachments.add(folderFile.getName());
                }
            }
        }
        Utils.log("Valid files : " + validAttachment.size());
    }

    /**
     * Copies sourceFile into the attachment folder and never deletes the source itself. On a name
     * clash, DiaryActivity picks a random name. The resized copy is preferred, and EXIF is always
     * read from the original. Returns whether the copy was made; an IOException is only logged.
     */
    private boolean moveFileToInternalFolder(File sourceFile) {
        boolean copied = false;
        File destinationFile = new File(mAttachmentFolder, sourceFile.getName());
        Utils.log("parent : " + destinationFile.getParent());
        if (destinationFile.exists()) {
            destinationFile = DiaryActivity
                    .getRandomFileName(mAttachmentFolder);
        }
        // A null result from resizeImage means no resized copy, and the original is copied as it
        // is.
        File compressedFile = Utils.resizeImage(sourceFile, this);
        if (compressedFile == null) {
            try {
                Utils.copyFile(sourceFile.getAbsolutePath(),
                        destinationFile.getAbsolutePath());
                // copied is set before EXIF is read, so an IOException while copying EXIF still
                // returns true.
                copied = true;
                ExifInterface exifSource = new ExifInterface(sourceFile);
                ExifInterface exifDestination = new ExifInterface(
                        destinationFile);
                Utils.copyExif(exifSource, exifDestination);
                Utils.log("copying original file");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Utils.copyFile(compressedFile.getAbsolutePath(),
                        destinationFile.getAbsolutePath());
                copied = true;
                ExifInterface exifSource = new ExifInterface(sourceFile);
                ExifInterface exifDestination = new ExifInterface(
                        destinationFile);
                Utils.copyExif(exifSource, exifDestination);
                // The temporary resized file is deleted only after the copy and EXIF steps
                // succeed. If an IOException is thrown earlier, the file is left in place.
                compressedFile.delete();
                Utils.log("copying compressed file");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return copied;
    }

    private boolean hasPermissions() {
        // Only WRITE_EXTERNAL_STORAGE is checked. This decides which of the two validation
        // branches runs.
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Logs a fixed message and then starts the intent. A null intent is ignored.
     */
    public static void safedk_AttachmentActivity_startActivity(AttachmentActivity activity,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cyveno/notebooks/AttachmentActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    class AttachmentUpdater extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The store read and the validation, including file copies and store rewrites, all run
         * here off the main thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            DiaryStore store = new DiaryStore(AttachmentActivity.this);
            String attachment = store.getAttachment(mPageNumber, mBookId);
            mAttachments.addAll(Utils.getAttachments(attachment));
            mDrawing = store.getPageDrawingFile(mPageNumber, mBookId);
            Utils.log("Book : " + mBookId + " Page number : " + mPageNumber);
            Utils.log("Attachments : " + attachment);
            Utils.log("Drawing : " + mDrawing);
            validateAttachments();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress view is hidden even when the activity has been destroyed. The adapter
            // is set up only while mDestroyed is false.
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (mDestroyed == false) {
                mAdapter = new ImageAdapter(AttachmentActivity.this);
                gridView.setAdapter(mAdapter);

                // When the list is empty, the "no attachments" text stays visible and
                // mInitialAttachmentsSize stays 0.
                if (mAttachments.size() > 0) {
                    mInitialAttachmentsSize = mAttachments.size();
                    Toast.makeText(AttachmentActivity.this,
                            "Press & Hold on an attachment to delete",
                            Toast.LENGTH_SHORT).show();
                    findViewById(R.id.no_attachments_text).setVisibility(
                            View.GONE);
                }
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Reads mAttachments directly. getItem returns null and getItemId returns 0, so click handling
     * works from positions only.
     */
    public class ImageAdapter extends BaseAdapter {
        Context mContext;

        ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mAttachments.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new view for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if (convertView == null) {
                // A recycled convertView is reused so that a layout is inflated only for new
                // cells.
                view = getLayoutInflater().inflate(
                        R.layout.attachment_grid_item, null);
            } else {
                view = convertView;
            }
            final ImageView imageView = (ImageView) view
                    .findViewById(R.id.attachment_item);

            // Each name is resolved against the attachments folder. Glide loads a thumbnail at one
            // tenth of the size first, then the full image.
            File file = new File(mAttachmentFolder, mAttachments.get(position));
            Log.d("DiaryActivity", "PATH: " + file.getAbsolutePath());
            Glide.with(AttachmentActivity.this).load("file://" + file)
                    .thumbnail(0.1f).into(imageView);
            return view;
        }

    }

    /**
     * Compares every pair, which takes quadratic time. TextUtils.equals treats two nulls as equal.
     */
    boolean hasDuplicates(ArrayList<String> attachments) {

        for (int i = 0; i < attachments.size(); i++) {
            for (int j = i + 1; j < attachments.size(); j++) {
                if (TextUtils.equals(attachments.get(i), attachments.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the first occurrence of each value and the original order, so [a, b, a] becomes [a,
     * b].
     */
    ArrayList<String> removeDuplicates(ArrayList<String> attachmentArray) {
        ArrayList<String> newList = new ArrayList<String>();
        HashSet<String> set = new HashSet<String>();
        for (String attchmnt : attachmentArray) {
            // If this element has not been seen yet
            // then add it
            if (!set.contains(attchmnt)) {
                newList.add(attchmnt);
                set.add(attchmnt);
            }
        }
        return newList;
    }

    /**
     * Joins the entries with "|", so [a, b] gives "a|b" and an empty list gives "". An empty first
     * entry is replaced by the next entry instead of being joined to it, so ["", b] gives "b".
     */
    String getAttachmentString(ArrayList<String> attachments) {
        String attchmntString = "";
        Iterator<String> iterator = attachments.iterator();
        while (iterator.hasNext()) {
            String attachment = iterator.next();
            if (attchmntString.equals("")) {
                attchmntString = attachment;
            }
            else {
                attchmntString = attchmntString + "|" + attachment;
            }
        }
        return attchmntString;
    }

    /**
     * The position is captured when the long press happens. Only the delete menu item is handled;
     * any other item returns false.
     */
    private void onShowContextMenu(final int position, View view) {
        PopupMenu popup = new PopupMenu(this, view, Gravity.TOP);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.popup_delete:
                    removeAttachment(position);
                    return true;
                }
                return false;
            }
        });
        popup.inflate(R.menu.attachment_pop_up);
        popup.show();
    }

    /**
     * Deletes the file from the folder and then removes the list entry at that position,
     * refreshing the grid. Finally it updates the store.
     */
    void removeAttachment(int position)
    {
        String attachment = mAttachments.get(position);
        File file = new File(mAttachmentFolder, attachment);
        if (file.exists()) {
            file.delete();
        }
        mAttachments.remove(position);
        mAdapter.notifyDataSetChanged();
        DiaryStore store = new DiaryStore(this);
        // If the name matches the drawing's file name, the page drawing is cleared; otherwise only
        // this name is removed from the page's attachments.
        if (mDrawing != null && TextUtils.equals(new File(mDrawing).getName(), attachment)) {
            store.removePageDrawing(mPageNumber, mBookId);
        } else {
            store.removePageAttachment(mPageNumber, mBookId, attachment);
        }

    }
}
