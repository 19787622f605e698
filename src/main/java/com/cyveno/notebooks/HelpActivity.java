/*
 * Walkthrough screen that pages through six help images in a ViewPager, with Previous and Next
 * buttons that move one page at a time. The page listener hides Previous on the first page and
 * labels Next as Finish on the last. A Next tap on the last page closes the activity.
 */
package com.cyveno.notebooks;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class HelpActivity extends Activity implements View.OnClickListener {

	int[] HELPER_DRAWABLES = new int[] {
			R.drawable.help_1,
			R.drawable.help_2,
			R.drawable.help_3,
			R.drawable.help_4,
			R.drawable.help_5,
			R.drawable.help_6
	};
	
	ViewPager mHelpViewPager;
	Button mNextBtn, mPrvsBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		mHelpViewPager = this.findViewById(R.id.help_viewpager);
		HelperAdapter adapter = new HelperAdapter();
		mHelpViewPager.setAdapter(adapter);
		
		mNextBtn = findViewById(R.id.next_help);
		mPrvsBtn = findViewById(R.id.prvs_help);
		
		mPrvsBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		
		// The pager opens on page 0, so Previous starts hidden before any page-change callback
		// arrives.
		mPrvsBtn.setVisibility(View.GONE);
		mHelpViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				
			}

			@Override
			public void onPageSelected(int position) {
				
				if (position == 0) {
					mPrvsBtn.setVisibility(View.GONE);
				}
				else {
					mPrvsBtn.setVisibility(View.VISIBLE);
				}
				
				if (position == HELPER_DRAWABLES.length - 1) {
					mNextBtn.setText("Finish");
				}
				else {
					mNextBtn.setText("Next");
				}
			}
			
		});
	}
	
	class HelperAdapter extends PagerAdapter {
	
		@Override
		public int getCount() {
			return HELPER_DRAWABLES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a new view that is added to the container and returned as its own key,
			// which isViewFromObject matches by identity and destroyItem removes.
			View view = getLayoutInflater().inflate(R.layout.help_item, null);
			((ImageView) view.findViewById(R.id.help_image)).
					setImageResource(HELPER_DRAWABLES[position]);
			
			container.addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		switch(id) {
		case R.id.next_help:
			// On the last page, index 5, pos becomes 6 and the activity finishes instead of
			// moving.
			int pos = mHelpViewPager.getCurrentItem() + 1;
			if (pos >= HELPER_DRAWABLES.length) {
				this.finish();
			}
			else {
				mHelpViewPager.setCurrentItem(pos, true);
			}
			
			break;
		case R.id.prvs_help:
			pos = mHelpViewPager.getCurrentItem() - 1;
			// Nothing happens on the first page, where pos would be -1.
			if (pos >= 0) {
				mHelpViewPager.setCurrentItem(pos, true);
			}
			
			break;
		}
	}
}
