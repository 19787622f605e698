package com.cyveno.notebooks;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * View for showing the book icon in main screen
 *
 */
public class BookIconView extends RelativeLayout {

    ImageView mBookCover;
    TextView mBookName;
    TextView mBookContent;
    Typeface tf;

    public BookIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The children exist only after inflation. update() called before this point would hit null
     * fields.
     */
    protected void onFinishInflate() {
        mBookCover = findViewById(R.id.book_cover);
        mBookName = findViewById(R.id.book_name);
        mBookContent = findViewById(R.id.book_content);

        super.onFinishInflate();
    }

    public void update(Book book, int theme) {
        mBookName.setText(book.mTitle);
        // The cover drawable depends on both the cover id and the theme of the cover set.
        mBookCover.setImageResource(CoverSelectionActivity.getCoverDrawable(book.mCoverID, theme));
    }
}
