package com.cyveno.notebooks;

/**
 * One style span of a page as stored in the TextStyle table. mStyleType is 1 for a typeface style
 * (mStyle holds Typeface.BOLD or ITALIC), 2 for a text colour and 3 for a highlight (mColor).
 */
public class TextStyle {
	public int mPageNumber;
	public long mBookID;
	public int mStart;
	public int mEnd;
	public int mStyle;
	public int mColor;
	public int mStyleType;
}
