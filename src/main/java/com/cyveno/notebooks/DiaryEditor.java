/*
 * Lined diary page editor: onDraw rules horizontal lines across the view beneath the text, and the
 * span methods put bold or italic, foreground colour and background colour spans on ranges of the
 * editable text. updateTextStyle rebuilds the text from stored content plus a list of TextStyle
 * records, and getAllStyleSpans turns the current spans back into such records for one page, so
 * the two form a save and restore pair. Colour spans do not keep their own colour through that
 * pair; both directions use the current theme colours from DiaryActivity. The colour of the rules
 * comes from the shared mPaint, which setLineColor changes.
 */
package com.cyveno.notebooks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class DiaryEditor extends EditText{
	
	public interface TextAnnotationListener {
		public void onTextSelectedForAnnotation(int start, int end);
		public void onHideAnnotationLayout();
		public void onSelCursorPosChange(int start, int end);
	}
	
	private Paint mPaint ;
	private Bitmap mImageBmp;
	Context mContext;
	public DiaryEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Anti-aliased paint used only for the ruled lines.
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mContext = context;
		
		// Fixes the view's height at 100 text lines, so the page has room for many rules even when
		// the text is short.
		setLines(100);
	
	}
	
	SpannableStringBuilder mSpanBuilder ;
	TextAnnotationListener mAnnotationListener = null;
	/**
	 * When false, onDraw skips drawing the rules but still advances the baseline, so drawing the
	 * text is unaffected.
	 */
	public boolean mIsRuled = true;
	public void setTextAnnotationListener(TextAnnotationListener l) {
		mAnnotationListener = l;
	}

	private GestureDetector mGestureDetector;
	
	
	public void setLineColor(int linecolor) {
		if (mPaint != null) {
			mPaint.setColor(linecolor);
		}
	}

	public void setFontColor(int color) {
		this.setTextColor(color);
	}
	
	/**
	 * Returns a length chosen by screen density: 4 for medium, 3 for low and 5 for every other
	 * density.
	 */
	private float getPathIntervals() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE); 
        DisplayMetrics metrics = new DisplayMetrics(); 
        wm.getDefaultDisplay().getMetrics(metrics);
        
        float w = 5f;
        if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM){
        	w = 4f;
        }
        else if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
        	w = 3f;
        }
        
        return w;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = 0;
		int right;
		int lineCount = getLineCount();
		int height = this.getMeasuredHeight();
		int lineHeight = this.getLineHeight();
		// Keeps the division below from dividing by zero when the line height is not yet known.
		if (lineHeight <= 0) lineHeight = 1;
		// Draws enough rules to fill the measured height, even past the end of the text. For
		// example, height 600 and line height 40 give 600/40+1 = 16, and 15 rules are drawn
		// because the loop starts at 1.
		int count = height / lineHeight + 1;
		if (lineCount < count) {
			lineCount = count;
		}
		// The first rule sits one line height below a 5 px offset, at y = 45 for a 40 px line.
		// Each later rule is one line height lower.
		int baseline = 5;
		if (lineHeight > 0) baseline += lineHeight;  //line spacing
		
		canvas.save();
		for (int i = 1; i < lineCount; i++) {
			float y = baseline;
			if (mIsRuled) {
				right = this.getRight();
				canvas.drawLine(left, y, right, y, mPaint);
			}
			baseline += lineHeight;
		}
		// The text is drawn after the rules, so characters paint over the lines.
		super.onDraw(canvas);
		canvas.restore();
	}

	/**
	 * Turns off clicks and focus, including focus by touch, so the user cannot bring the editor
	 * into input while it is read-only.
	 */
	public void setReadOnly(boolean isReadOnly) {
		setClickable(!isReadOnly);
		setFocusable(!isReadOnly);
		setFocusableInTouchMode(!isReadOnly);
	}
	
	int mStart = 0;
	public void setBold() {
		mStart = this.getSelectionStart();
		
	}
	
	/**
	 * Adds a StyleSpan over start to end. Empty or reversed ranges and Typeface.NORMAL are
	 * ignored. Any exception, such as one from an index outside the text, is swallowed, so the
	 * call simply has no effect.
	 */
	public void setTextStyle(int style, int start, int end) {
		
		try {
			Spannable spannable = this.getText();
			if (end <= start || spannable == null) {
				return;
			}
			
			if (style != Typeface.NORMAL) {
				spannable.setSpan(new StyleSpan(style), 
					start, end, Constants.SPAN_FLAG_SET);
			}
			
		}
		catch (Exception e) {
		
		}
	
	}
	
	/**
	 * Uses the same range rules as setTextStyle. The span takes the colour passed in, while a
	 * restore through updateTextStyle uses the theme colour instead.
	 */
	public void setTextColorEx(int color, int start, int end) {
		try {
			Spannable spannable = this.getText();
			if (end <= start || spannable == null) {
				return;
			}

			spannable.setSpan(new ForegroundColorSpan(color), start, end, Constants.SPAN_FLAG_SET);
		}
		catch (Exception e) {
			
		}
	}
	
	public void setBackgroundSpanColor(int color, int start, int end) {
		try {
			Spannable s = getText();
			if (end <= start || s == null) {
				return;
			}
			s.setSpan(new BackgroundColorSpan(color), start, end, Constants.SPAN_FLAG_SET);
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * Replaces the whole text. It builds a fresh spannable from content and replays each record as
	 * a span with exclusive-exclusive flags, so typing at a span's edge does not extend it.
	 * Records whose type matches no constant are skipped. A bad range throws, which aborts the
	 * restore and leaves the old text in place.
	 */
	public void updateTextStyle(String content , ArrayList<TextStyle> spans) {
		//setText content, and setspan for spans
		try {
			mSpanBuilder = new SpannableStringBuilder();
			mSpanBuilder.append(content);
			
			for (TextStyle tSpan : spans) {
				if (tSpan.mStyleType == Constants.STYLE_TYPE_TEXT) {
					if (tSpan.mStyle != Typeface.NORMAL) {
						
						mSpanBuilder.setSpan(new StyleSpan(tSpan.mStyle), tSpan.mStart, tSpan.mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				else if (tSpan.mStyleType == Constants.STYLE_TYPE_COLOR) {
					mSpanBuilder.setSpan(new ForegroundColorSpan(DiaryActivity.
							getThemeForegroundSpanColor()), 
							tSpan.mStart, tSpan.mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else if (tSpan.mStyleType == Constants.STYLE_TYPE_BG_COLOR) {
					mSpanBuilder.setSpan(new BackgroundColorSpan(DiaryActivity.getThemeBackgroundSpanColor()), 
							tSpan.mStart, tSpan.mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			this.setText(mSpanBuilder, TextView.BufferType.SPANNABLE);
		}
		catch (Exception e) {
			
		}
	}

	
	/**
	 * Collects style spans first, then foreground colour spans, then background colour spans over
	 * the whole text. It returns one record per span in that order, each tagged with the current
	 * book id and the given page, with its start and end read from the live text. Empty or null
	 * text gives an empty list.
	 */
	ArrayList<TextStyle> getAllStyleSpans(int pageNumber) {
		
		ArrayList<TextStyle> spans = new ArrayList<TextStyle>();
		Spannable content = this.getText();
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(this.getText());
		
		if (content == null || TextUtils.isEmpty(content.toString())) {
			return spans;
		}
		
		StyleSpan[] styleSpans = strBuilder.getSpans(0, content.length(), StyleSpan.class);
		for (int i = 0; i <styleSpans.length; i++) {
			StyleSpan span = styleSpans[i];
			TextStyle tSpan = new TextStyle();
			tSpan.mEnd = content.getSpanEnd(span);
			tSpan.mStart = content.getSpanStart(span);
			tSpan.mBookID = DiaryActivity.mBookID;
			tSpan.mPageNumber = pageNumber;
			tSpan.mStyle = span.getStyle();
			tSpan.mStyleType = Constants.STYLE_TYPE_TEXT;
			spans.add(tSpan);
		}
		
		ForegroundColorSpan [] fgColorSpans = strBuilder.getSpans(0, 
				content.length(), ForegroundColorSpan.class);
		for (int i = 0; i < fgColorSpans.length; i++) {
			ForegroundColorSpan span = fgColorSpans[i];
			TextStyle tSpan = new TextStyle();
			tSpan.mEnd = content.getSpanEnd(span);
			tSpan.mStart = content.getSpanStart(span);
			tSpan.mBookID = DiaryActivity.mBookID;
			tSpan.mPageNumber = pageNumber;
			tSpan.mColor = DiaryActivity.
					getThemeForegroundSpanColor();
			tSpan.mStyleType = Constants.STYLE_TYPE_COLOR;
			spans.add(tSpan);
		}
		
		BackgroundColorSpan [] bgColorSpans = strBuilder.getSpans(0, content.length(), BackgroundColorSpan.class);
		for (int i = 0; i < bgColorSpans.length; i++) {
			BackgroundColorSpan span = bgColorSpans[i];
			TextStyle tSpan = new TextStyle();
			tSpan.mEnd = content.getSpanEnd(span);
			tSpan.mStart = content.getSpanStart(span);
			tSpan.mBookID = DiaryActivity.mBookID;
			tSpan.mPageNumber = pageNumber;
			tSpan.mColor = DiaryActivity.getThemeBackgroundSpanColor();
			tSpan.mStyleType = Constants.STYLE_TYPE_BG_COLOR;
			spans.add(tSpan);
		}
		
		return spans;
	}
	
	public ArrayList<TextStyle> getBackgroundAndForegroundSpans(int pageNumber) {
		ArrayList<TextStyle> spans = new ArrayList<TextStyle>();
		Spannable content = this.getText();
		
		if (content == null || TextUtils.isEmpty(content.toString())) {
			return spans;
		}
		
		if (content == null || TextUtils.isEmpty(content.toString())) {
			return spans;
		}

		ForegroundColorSpan [] fgColorSpans = content.getSpans(0, 
				content.length(), ForegroundColorSpan.class);
		for (int i = 0; i < fgColorSpans.length; i++) {
			ForegroundColorSpan span = fgColorSpans[i];
			
			TextPaint tp = new TextPaint();
			tp.setColor(DiaryActivity.getThemeForegroundSpanColor());
			span.updateDrawState(tp);
			
		}
		
		BackgroundColorSpan [] bgColorSpans = content.getSpans(0, content.length(), BackgroundColorSpan.class);
		for (int i = 0; i < bgColorSpans.length; i++) {
			BackgroundColorSpan span = bgColorSpans[i];
			TextPaint tp = new TextPaint();
			tp.setColor(DiaryActivity.getThemeBackgroundSpanColor());
			span.updateDrawState(tp);
		}
		
		return spans;
	}
	
	
}
