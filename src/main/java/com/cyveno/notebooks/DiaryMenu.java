/*
 * Menu panel that forwards taps on its item views, and changes to its index filter checkboxes, to
 * a single DiaryMenuItemClickListener. It passes the view id so the listener can tell which
 * control fired. Listeners are attached in onFinishInflate, once the child views exist, and events
 * are dropped while no listener is set.
 */
package com.cyveno.notebooks;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

public class DiaryMenu extends RelativeLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private DiaryMenuItemClickListener mItemClickListener;
	
	public interface DiaryMenuItemClickListener {
		public void onMenuItemClick(int viewId, View v);
		public void onMenuItemChecked(int viewId, boolean isChecked);
	}
	
	public void setDiaryMenuItemClickListener(DiaryMenuItemClickListener listener) {
		mItemClickListener = listener;
	}

	public DiaryMenu(Context context, AttributeSet attr) {
		super(context, attr);
		// Registering the panel itself as a click listener makes it clickable; onFinishInflate
		// later turns clickability off again.
		this.setOnClickListener(this);
	}
	
	/**
	 * An id that is missing from the inflated layout returns null and is skipped by
	 * setClickListener, so the same class works with layouts that hold different sets of items.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		setClickListener(findViewById(R.id.diary_menu_item_edit_mode));
		setClickListener(findViewById(R.id.diary_menu_item_attach));
		setClickListener(findViewById(R.id.diary_menu_item_view_all));
		setClickListener(findViewById(R.id.diary_menu_item_search));
		setClickListener(findViewById(R.id.diary_menu_item_font_size));
		setClickListener(findViewById(R.id.menu_text_to_speech));
		setClickListener(findViewById(R.id.diary_menu_item_share_page));
		setClickListener(findViewById(R.id.diary_menu_more));
		setClickListener(findViewById(R.id.index_filter_all));
		setClickListener(findViewById(R.id.diary_menu_item_style));
		setClickListener(findViewById(R.id.diary_menu_item_page_theme));
		setClickListener(findViewById(R.id.diary_menu_item_font_style));
		setClickListener(findViewById(R.id.menu_convert_to_pdf));
		setClickListener(findViewById(R.id.diary_menu_attach_drawing));
		setClickListener(findViewById(R.id.diary_menu_attach_image));
		
		setCheckListeners();
		
		// Undoes the clickability set in the constructor, so the panel's background no longer
		// reports clicks as a menu item.
		setClickable(false);
	}
	
	void setCheckListeners() {
		Log.d("DiaryActivity", "setchecklisters");
		CheckBox checkbox;
		checkbox = findViewById(R.id.index_filter_bookmark);
		if (checkbox != null) {
			checkbox.setOnCheckedChangeListener(this);
		}
		checkbox = findViewById(R.id.index_filter_attachments);
		if (checkbox != null) {
			checkbox.setOnCheckedChangeListener(this);
		}
		checkbox = findViewById(R.id.index_filter_drawings);
		if (checkbox != null) {
			checkbox.setOnCheckedChangeListener(this);
		}
	}
	
	void setClickListener(View v) {
		if (v != null) {
			v.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		if (mItemClickListener != null) {
			mItemClickListener.onMenuItemClick(view.getId(), view);
		}
	}
	
	/**
	 * Assumes the edit-mode item exists, because unlike the listener wiring this method has no
	 * null check.
	 */
	public void setEditbuttonState(boolean selected) {
		View c = findViewById(R.id.diary_menu_item_edit_mode);
		c.setSelected(selected);
	}

	/**
	 * The bookmark, attachment and drawing filter checkboxes report here with their own id and
	 * their new checked state.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.d("test", "onCheckedChanged");
		if (mItemClickListener != null) {
			mItemClickListener.onMenuItemChecked(buttonView.getId(), isChecked);
		}
	}
}
