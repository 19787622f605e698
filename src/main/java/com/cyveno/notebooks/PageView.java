/*
 * A RelativeLayout that shows one diary page: a title, a page number, a bookmark icon and a
 * DiaryEditor holding the page text. updateUI binds a Page to the view, fills the header and hands
 * the page's text and stored styles to the editor. savePageContent and the PageSaveHandler path
 * copy the editor text and style spans back into the Page. They report the change to the Handler
 * given to updateUI as MSG_PAGE_UPDATED, or as MSG_PAGE_DELETED when an empty page is removed. A
 * TextWatcher records the range of each edit and, while a colour flag is on, recolours that range;
 * child views are looked up in onFinishInflate, so the header setters need the layout inflated
 * first.
 */
package com.cyveno.notebooks;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

public class PageView extends RelativeLayout {

	/**
	 * Copies the editor text and styles into the current page.
	 */
	class Task implements Runnable
	{
		Page mThisPage;
		public Task(Page pg)
		{
			mThisPage = pg;
		}

		@Override
		public void run() 
		{
			// Performs the same copy as the first two steps of savePageContent(), but sends no
			// message to the page handler.
			mPage.mContent = mEditor.getText().toString();
			mPage.mStyles = mPage.getAllStyleSpans();
		}
	}

	/**
	 * The page bound by setPage or updateUI. setPageContent, savePageContent and deletePage read
	 * it without a null check, so it must be set before they run.
	 */
	public Page mPage;
	private String mAttachmentData;
	private Uri mImageUri;

	private Bitmap mImageBmp;
	private Calendar mCalendar;
	private TextView mTitleView;
	private TextView mPageNumberView;
	TextView mPageEditTimeView;
	public DiaryEditor mEditor;
	private DiaryPageEditListener mPageEditListener;
	private Handler mPageHandler;
	public long mPageEditTime;
	/**
	 * Read by AttachmentAdapter and trimmed by removeTopmostAttachment; mAttachedFiles holds urls,
	 * and an empty list counts as "no attachments" when deciding whether to delete a page.
	 */
	ArrayList<Attachment> mAttachments = new ArrayList<PageView.Attachment>();
	ArrayList<String> mAttachedFiles = new ArrayList<String>();
	private final int MSG_SET_ATTACHMENT = 123;
	/**
	 * These colours apply only while the matching ...SpanON flag is true; the TextWatcher reads
	 * all four on every edit.
	 */
	public int mForegroundSpanColor=Color.BLACK;
	public int mBackgroundSpanColor=Color.WHITE;
	public boolean mForegroundSpanON = false;
	public boolean mBackgroundSpanON = false;
	String mBeforeText = "";
	String mAfterText = "";

	Context mContext;
	
	public int style = 0;
	

	public class Attachment {
		public String mUrl;
		public Bitmap mThumbnail;
		String mMimeType;
	}
	
	public PageView(Context context) {
		super(context);
		mContext  = context;	
		mEditor  = findViewById(R.id.diary_editor);		
	}

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext  = context;	
		mEditor  = findViewById(R.id.diary_editor);		
	}

	public void setPageEditListener(DiaryPageEditListener listener) {
		mPageEditListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();		
		
		mEditor  = findViewById(R.id.diary_editor);		
		mTitleView = findViewById(R.id.page_title);
		mPageNumberView = findViewById(R.id.page_number);
		mPageEditTimeView = findViewById(R.id.page_edit_time);
		setTextWatcher();
	}
	
	StyleSpan BoldSpan = new StyleSpan(Typeface.BOLD);
	
	Handler mSpanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Registers the watcher only if the editor view was found. It is called from onFinishInflate,
	 * after the child views exist.
	 */
	private void setTextWatcher() {
		if(mEditor!=null){
			mEditor.addTextChangedListener(new TextWatcher() {
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	                try {	                				                
						// onTextChanged runs before afterTextChanged for the same edit, so the
						// range stored here is the one recoloured below. A deletion has count 0,
						// which gives an empty range.
						mStart = start;
						// The end offset of the changed text: typing 3
						// characters at offset 10 gives mStart 10 and mEnd 13.
						mEnd = start+count;						
					}catch (Exception e) {
						
					}						
	            }

	            @Override
	            public void beforeTextChanged(CharSequence s, int first, int next, int last) 
	            {	            	
	            	
	            }

	            @Override
	            public void afterTextChanged(Editable s) {
	            	
	            	// Colour spans overlapping the edited range are removed before the new ones
	            	// are added, so the typed text carries only the current colour.
	            	if(mForegroundSpanON)
	        		{
	            		ForegroundColorSpan[] spans = mEditor.mSpanBuilder.getSpans(mStart, mEnd,ForegroundColorSpan.class);
	        			for(int ix=0;ix<spans.length;ix++)
	        				s.removeSpan(spans[ix]);
	        		}
	            	if(mBackgroundSpanON)
	        		{
	            		BackgroundColorSpan[] spans = s.getSpans(mStart, mEnd,BackgroundColorSpan.class);
	        			for(int ix=0;ix<spans.length;ix++)
	        				s.removeSpan(spans[ix]);
	        		}
	            	
	            	
	                if(mForegroundSpanON)
	                {
	                	// SPAN_EXCLUSIVE_EXCLUSIVE stops the span from growing when text is typed
	                	// at either edge, so each later edit gets its own span. In the 10..13
	                	// example the span covers exactly the three typed characters.
	                	s.setSpan(new ForegroundColorSpan(mForegroundSpanColor),
	    						mStart, mEnd,
	    						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	                		
	                }
	                if(mBackgroundSpanON)
	                {
	                	s.setSpan(new BackgroundColorSpan(mBackgroundSpanColor),
	    						mStart, mEnd,
	    						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	                		
	                }
	                	
	            }
	        });
		}
	}
	/**
	 * Written by onTextChanged and read by afterTextChanged; together they hold the bounds of the
	 * most recent edit.
	 */
	int mStart = 0;
	int mEnd = 0;
	
	public DiaryEditor getEditor() {
		return mEditor;
	}
	private int mSelectionStart;
	private int mSelectionEnd;
	public void setPageTitle(String str) {		
		mTitleView.setText(str);
	}
	
	public void setPageTitleColor(int color) {
		
		mTitleView.setTextColor(color);
	}

	public void setPageNumber(int number) {
		// number is zero-based, so page 0 is shown as "Page 1".
		mPageNumberView.setText("Page " + (number + 1));
	}

	public void setPageNumberColor(int color) {
		
		mPageNumberView.setTextColor(color);
	}

	/**
	 * The content argument supplies the text and mPage.mStyles supplies the spans; both reach the
	 * editor through updateTextStyles. Nothing happens when the editor view is absent.
	 */
	public void setPageContent(String content) 
	{
		if(mEditor!=null)
		{
			ArrayList<TextStyle> pgStyles = mPage.mStyles;
			updateTextStyles(content, pgStyles);
			// Needs mPage to be set first; updateUI calls setPage before this. Taken after the
			// new text is set, so the page's styles are read from the text being edited.
			mPage.mSpannable = mEditor.getText();
			// Keeps the current font family and resets only its style to normal.
			mEditor.setTypeface(mEditor.getTypeface(), Typeface.NORMAL);
			}
	}

	public void updatePageSpans()
	{
		// Reads the stored styles for the activity's current book and this page number, and only
		// logs how many there are; the editor is left unchanged.
		DiaryStore store =  new DiaryStore(this.getContext());
		ArrayList<TextStyle> styles = store.getStyles(DiaryActivity.mBookID,mPage.mPageNumber);
		Log.d("DiaryActivity","UpdateSpans: "+styles.size());
	}
	public void updatePageSpans(ArrayList<TextStyle> styles)
	{
	}
	/**
	 * Returns the editor text with surrounding whitespace trimmed ("  ab " gives "ab"), or an
	 * empty string when there is no editor.
	 */
	public String getPageContent() 
	{
		String content = "";
		
		if (mEditor != null) {
			content = mEditor.getEditableText().toString();
			if (!TextUtils.isEmpty(content)) {
				content = content.trim();
			}
			return content;
		}

		return content;
	}

	public void setDate(final String date) 
	{
	
	}

	public void setDay(final String day) 
	{	
	
	}

	public void setMonth(final String month) 
	{
				
	}

	public void setYear(final String year) 
	{
		
	}

	public void setCalendar(Calendar c) {
		// Cloning means later changes to the caller's Calendar do not reach this view.
		mCalendar =(Calendar) c.clone();
	}

	/**
	 * Callbacks for photo and page edit events; a listener is stored through setPageEditListener.
	 */
	public interface DiaryPageEditListener {
		public void onPhotoView(PageView self,String url);
		public void onPhotoDelete(PageView self, String url);
		public void onPhotoDelete(PageView self);
		public void onPhotoReplace(PageView self);
		public void onPageEdited(PageView self);
		public void hideKeyboard();
	}
	/**
	 * Builds one thumbnail view per entry in mAttachments. The gallery background resource is read
	 * once from the Gallery1 styleable in the constructor, and the TypedArray is recycled right
	 * after.
	 */
	private class AttachmentAdapter extends BaseAdapter {
		private static final int ITEM_WIDTH = 130;
		private static final int ITEM_HEIGHT = 110;
		private final float mDensity;

		public AttachmentAdapter() {
			TypedArray a = getContext().obtainStyledAttributes(
					R.styleable.Gallery1);
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
			mDensity = getContext().getResources().getDisplayMetrics().density;
		}

		@Override
		public int getCount() {
			return mAttachments.size();
		}

		@Override
		public Object getItem(int position) {
			return mAttachments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Attachment att = mAttachments.get(position);
			View view = View.inflate(getContext(), R.layout.photo_item, null);
			final ImageView i = (ImageView) view
					.findViewById(R.id.diary_photo_thumb);
			// Without a thumbnail the ImageView keeps the size set in photo_item and only gets the
			// background.
			if (att.mThumbnail != null) {
				i.setImageBitmap(att.mThumbnail);
				// Converts dp to pixels and rounds to the nearest pixel. At density 2.0, 130 * 2 +
				// 0.5 = 260.5 gives 260, and 110 gives 220.
				i.setLayoutParams(new RelativeLayout.LayoutParams(
						(int) (ITEM_WIDTH * mDensity + 0.5f),
						(int) (ITEM_HEIGHT * mDensity + 0.5f)));
			}
			i.setBackgroundResource(mGalleryItemBackground);
			return view;
		}

		private final int mGalleryItemBackground;
	}

	public void setAttachment(String url) {

	}

	private Handler mAttachmentHandler = new Handler() 
	{
		public void handleMessage(Message msg) {
			int msgType = msg.what;
			
			switch (msgType) {
			case MSG_SET_ATTACHMENT:
				break;
			}
		}
	};

	public void setAttachmentData(String url) {
		mAttachmentData = url;
	}

	public String getAttachment() {

		return mAttachmentData;
	}

	public Uri getPhoto() {

		return mImageUri;
	}
	
	/**
	 * Returns null when no page is bound.
	 */
	public String getDrawingFile()
	{
		if(mPage!=null)
			return mPage.mDrawingFile;
		else
			return null;
	}
	
	public void setDrawingFile(String fileName)
	{
		if(mPage!=null)
			mPage.mDrawingFile = fileName;		
	}

	private void onPageEdited(String url) {
				
	}

	public void hideSoftKeyboard() 
	{
		
	}

	/**
	 * The url is taken before the last entry is removed, because removeAttachedFile needs it.
	 * Nothing happens on an empty list.
	 */
	public void removeTopmostAttachment() {
		if (mAttachments != null && mAttachments.size() > 0) {
			removeAttachedFile(mAttachments.get(mAttachments.size() - 1).mUrl);
			mAttachments.remove(mAttachments.size() - 1);
		}
		
	}

	private void removeAttachedFile(String url) {
		Iterator<String> files = mAttachedFiles.iterator();
		// Removing through the iterator allows removal while looping, and every copy of a
		// duplicate url is dropped.
		while (files.hasNext()) {
			if (files.next().equals(url)) {
				files.remove();
			}
		}
	}
	
	public void setPage(Page pg)
	{
		mPage = pg;
	}
	
	public Page getPage()
	{
		return mPage;
	}
	
	/**
	 * setPage must run first, because updateBookmarkState and setPageContent read mPage. The
	 * handler stored here receives the later save and delete messages.
	 */
	public void updateUI(Page pg, Handler pageHandler)
	{
		mPageHandler = pageHandler;
		setPage(pg);
		setPageNumber(pg.mPageNumber);
		// A null or empty title is shown as "Header".
		String title = "Header";
		if(!TextUtils.isEmpty(pg.mTitle))
			title = pg.mTitle;
		setPageTitle(title);
		updateBookmarkState();
		setPageContent(pg.mContent);
	}
	/**
	 * The icon is shown in every case; its image is chosen only when a page is bound.
	 */
	public void updateBookmarkState()
	{
		if(mPage!=null)
		{
			if(mPage.mIsBookmarked)
			{
				((ImageView) findViewById(R.id.bookmark_icon)).setImageResource(R.drawable.bookmark);
			}
			else
			{
				((ImageView) findViewById(R.id.bookmark_icon)).setImageResource(R.drawable.bookmark_none);
			}
		}
		findViewById(R.id.bookmark_icon).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Updates the in-memory Page and notifies the handler without writing to DiaryStore, unlike
	 * the private overload.
	 */
	public void savePageContent()
	{
		mPage.mContent = mEditor.getText().toString();
		mPage.mStyles = mPage.getAllStyleSpans();
		if(mPageHandler!=null)
		{
			// Message.obtain takes a message from the shared pool instead of allocating a new one.
			Message sent = Message.obtain();
			sent.what = Constants.MSG_PAGE_UPDATED;
			sent.arg1 = mPage.mPageNumber;
			sent.obj = mPage;
			mPageHandler.sendMessage(sent);
	}
	}
	
	/**
	 * Expects msg.obj to be a PageView or null; a null obj is ignored.
	 */
	Handler PageSaveHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			PageView pg = (PageView)msg.obj;
			if(pg!=null)
				savePageContent(pg);
			super.handleMessage(msg);
	}
	};
	
	/**
	 * Saves the given page, or deletes it when it has no text, attachments, drawing or title.
	 */
	private void savePageContent(PageView pf) 
	{
		String s= pf.mEditor.getText().toString();
		// The page is deleted only when all four are empty. For example, empty text with a title
		// set is still saved.
		if(TextUtils.isEmpty(s) && pf.mAttachedFiles.size()==0 && TextUtils.isEmpty(pf.mPage.mDrawingFile) && TextUtils.isEmpty(pf.mPage.mTitle))
		{
			deletePage(pf.mPage.mPageNumber);
			return;
		}		
		pf.mPage.mContent = s;
		ArrayList<TextStyle> myStyles = pf.mPage.getAllStyleSpans();
		// Content and styles are written together, keyed by page number and book id, before the
		// update message is sent.
		DiaryStore store = new DiaryStore(getContext());
		store.savePageContentAndStyles(pf.mPage.mPageNumber,pf.mPage.mBookID,pf.mPage.mContent, myStyles);
		if(pf.mPageHandler!=null)
		{
			Message sent = Message.obtain();
			sent.what = Constants.MSG_PAGE_UPDATED;
			sent.arg1 = pf.mPage.mPageNumber;
			sent.obj = pf.mPage;
			// MSG_PAGE_UPDATED carries the page number in arg1 and the Page in obj; deletePage sends
			// MSG_PAGE_DELETED with only arg1.
			pf.mPageHandler.sendMessage(sent);
		}
	}
	/**
	 * A timeTick of 0 means the current time. The result is day-month-year with a 12-hour clock
	 * and an AM/PM marker.
	 */
	private String getDate(long timeTick) {
		Log.d("DiaryActivity","Time: "+timeTick);
		if(timeTick==0)
		{
			timeTick = System.currentTimeMillis();
		}
		final Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		calendar.setTimeInMillis(timeTick);
		CharSequence formattedDate = DateFormat.format("dd-MM-yyyy hh:mm a", calendar);
		Log.d("DiaryActivity",formattedDate.toString());
		return formattedDate.toString();
	}
	/**
	 * Removes both the page and its style spans for the bound page's book, then sends
	 * MSG_PAGE_DELETED with only the page number.
	 */
	private void deletePage(int pageNumber) {
		DiaryStore store = new DiaryStore(getContext());
		store.deletePage(pageNumber,mPage.mBookID);
		store.deleteAllStyleSpans(pageNumber,mPage.mBookID);
		if(mPageHandler!=null)
		{
			Message sent = Message.obtain();
			sent.what = Constants.MSG_PAGE_DELETED;
			sent.arg1 = pageNumber;
			mPageHandler.sendMessage(sent);
		}
	}
	Handler PageSpanHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PageView pageView = (PageView)msg.obj;
			if(pageView!=null)
			{
				DiaryStore store = new DiaryStore(PageView.this.getContext());
				store.getStyles(DiaryActivity.mBookID, pageView.mPage.mPageNumber);
					}
		}
	};
	/**
	 * Does nothing when there is no editor.
	 */
	public void setReadonly(boolean flag) {
		if(mEditor!=null)
		{
			mEditor.setReadOnly(flag);
		}	
	}
	public void updateTextStyles(String text, ArrayList<TextStyle> styles)
	{
		if(mEditor!=null)
		{
			mEditor.updateTextStyle(text, styles);
		}	
	}
	
	/**
	 * Returns 0 when there is no editor. getTextSize gives raw pixels, while setTextSize(float)
	 * below takes scaled pixels.
	 */
	public float getEditorFontSize()
	{
		if(mEditor!=null)
		{			
			return mEditor.getTextSize();
		}	
		return 0;
	}
	public void setEditorFontSize(float size)
	{
		if(mEditor!=null)
		{
			mEditor.setTextSize(size);
			mEditor.invalidate();
		}	
	}
	/**
	 * Codes 1 to 12 load bundled asset fonts, and any other code keeps Typeface.DEFAULT. The title
	 * gets the same family in bold.
	 */
	public void setFont(int font)
	{
		Typeface tf = Typeface.DEFAULT;
		switch (font) {
		case 1:
			tf = Typeface.createFromAsset(getResources()
					.getAssets(), "Roboto-Light.ttf");			
			break;
		case 2:
			tf = Typeface.createFromAsset(getResources()
					.getAssets(), "times.ttf");			
			break;
		case 3:
			tf = Typeface.createFromAsset(getResources()
					.getAssets(), "ComicRelief.ttf");
			break;
		case 4:
			tf = Typeface.createFromAsset(getResources()
					.getAssets(), "Blokletters-Balpen.ttf");
			break;
		case 5:
			tf = Typeface.createFromAsset(getResources()
					.getAssets(), "Architects Daughter.ttf");
			break;
		case 6:
			tf = Typeface.createFromAsset(getResources()
					.getAssets(), "Pacifico.ttf");
			break;
		case 7:
			tf = Typeface.createFromAsset(getResources()
					.getAssets(), "ShortStack-Regular.otf");
			break;
		case 8:
			tf = Typeface.createFromAsset(getResources()
					.getAssets(), "Lintel-Regular.otf");
			break;
		case 9:
			tf = Typeface.createFromAsset(getResources()
					.getAssets(), "NotoSans-Regular.ttf");
			break;
		case 10:
			tf = Typeface.createFromAsset(getResources()
					.getAssets(), "NotoSerif-Regular.ttf");
			break;
		case 11:
			tf = Typeface.createFromAsset(getResources()
					.getAssets(), "Belligerent.ttf");
			break;
		case 12:
			tf = Typeface.createFromAsset(getResources()
					.getAssets(), "AlexBrush-Regular.ttf");
			break;
		default:
			break;
		}
		if(mEditor!=null)
			mEditor.setTypeface(tf);
		// mTitleView is not null-checked, so this needs the layout to be inflated.
		mTitleView.setTypeface(tf,Typeface.BOLD);
	}

	Random mRandom =  new Random();
	
}
