/*
 * A plain data holder for one notebook. By default the page is lined, font id and theme id are 1,
 * the font size is 22 and the page counts are 0.
 */
package com.cyveno.notebooks;

public class Book {
    public long mID;
    public String mTitle = "";
    public String mDisplayContent = "";
    public int mCoverID = 0;
    public int mPageStyle = Constants.PAGE_STYLE_LINES;
    public int mPageCount = 0;
    public int mLastOpenedPage = 0;
    public int mFontID = 1;
    public int mThemeID = 1;
    public float mFontSize = 22f;

}
