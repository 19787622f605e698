/*
 * Shows a page's attachment images full screen, one per page of a swipeable ViewPager. The
 * intent's "attachments" list holds file names relative to the app's attachments folder. The
 * adapter builds one ImageView for each position and loads its file through Glide. The pager then
 * opens at the intent's "position".
 */
package com.cyveno.notebooks.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import com.cyveno.notebooks.BaseActivity;
import com.cyveno.notebooks.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The attachments of a page at full size, one per page of a ViewPager, starting at "position".
 */
public class AttachmentpagerActivity extends BaseActivity {

	ArrayList<String> mAttachments;
	File mAttachmentFolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attachment_pager);
		addInset();

		mAttachmentFolder = new File(getFilesDir(), "attachments");
		mAttachments = getIntent().getStringArrayListExtra("attachments");
		// A missing extra becomes an empty list, so getCount returns zero instead of throwing.
		if (mAttachments == null)
			mAttachments = new ArrayList<String>();

		ViewPager pager = findViewById(R.id.attachment_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mAttachments.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView view = new ImageView(AttachmentpagerActivity.this);
				// Each entry is resolved against the attachments folder, and its file name doubles
				// as the view's content description.
				File file = new File(mAttachmentFolder, mAttachments.get(position));
				Glide.with(AttachmentpagerActivity.this).load(file).into(view);
				view.setContentDescription(file.getName());
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The view itself is the key object returned by instantiateItem, so it is removed
				// here and matched by identity in isViewFromObject.
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		// Passing false jumps straight to the requested item without the scroll animation; a
		// missing extra starts at the first attachment.
		pager.setCurrentItem(getIntent().getIntExtra("position", 0), false);
	}
}
