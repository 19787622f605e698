/*
 * Pop-up slider that maps SeekBar progress 0 to 100 onto font sizes 15 to 100 and reports each
 * change the user makes to a FontSizeChangeListener. Showing it through toggleVisibility places
 * the thumb at the size given by setFontSize and starts a 5 s hide timer. Dragging pauses that
 * timer, and releasing the thumb restarts it at 3 s.
 */
package com.cyveno.notebooks;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class FontSizeSlider extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

	private TextView mIndicatorText;

	
	double mMinValue ;
	double mMaxValue ;
	double mValue;
	final float mScaledDensity ;
	int mProgress;
	
	float mDefaultFontSize;
	
	public void setFontSizeChangeListener(FontSizeChangeListener l) {
		mChangeListener = l;
	}
	
	public FontSizeSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mScaledDensity = this.getResources().getDisplayMetrics().scaledDensity;
	}
	
	public void setFontSize(float fontSize) {
		mDefaultFontSize = fontSize;
	}
	
	public void hide() {
		this.setVisibility(View.GONE);
	}
	
	public void toggleVisibility() {
		try {
			if (this.getVisibility() == View.VISIBLE) {
				this.setVisibility(View.GONE);
				mVisibilityHandler.removeMessages(1);
			}
			else {
				
				this.setVisibility(View.VISIBLE);
				
				SeekBar seeker = this.findViewById(R.id.seekbar);
				mMinValue = 15.0;
				mMaxValue = 100.0;
				
				// Progress is the size's share of the 15 to 100 range: a size of 40 gives
				// (40-15)/85*100 = 29.4, which is truncated to 29.
				mStartValue = mValue = mDefaultFontSize;
				seeker.setMax(100);
				seeker.setProgress(mProgress = (int) ((mStartValue - mMinValue) / 
						(mMaxValue - mMinValue) * 100.0));
				seeker.setOnSeekBarChangeListener(this);
				
				mVisibilityHandler.sendEmptyMessageDelayed(1, 5000);
			}
		}
		catch (Exception e) {
			
		}
	}

	private FontSizeChangeListener mChangeListener;
	
	/**
	 * Message 1 is the only hide message. It is sent from toggleVisibility and
	 * onStopTrackingTouch, and removed when a drag starts or the toggle hides the slider.
	 */
	Handler mVisibilityHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			FontSizeSlider.this.setVisibility(View.GONE);
		}
	};
	
	public interface FontSizeChangeListener {
		public void onFontSizeChange(int fontSize);
	}
	
	double mStartValue ;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only drags by the user are reported, not progress set from code.
		if(fromUser) {
			// Reverses the mapping in toggleVisibility: progress 29 gives 29*85/100+15 = 39.65,
			// which reaches the listener as 39.
			mValue = progress * (mMaxValue - mMinValue) / 100.0 + mMinValue;
			
			if (mChangeListener != null) 
				mChangeListener.onFontSizeChange((int) mValue);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mVisibilityHandler.removeMessages(1);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mVisibilityHandler.sendEmptyMessageDelayed(1, 3000);
	}
}
