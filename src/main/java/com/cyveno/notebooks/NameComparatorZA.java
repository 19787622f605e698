/*
 * Sorts books Z to A by title, ignoring case, by swapping the operands of compareToIgnoreCase; a
 * null book or empty title compares equal to any other.
 */
package com.cyveno.notebooks;

import android.text.TextUtils;

import java.util.Comparator;

public class NameComparatorZA implements  Comparator<Book> {

    /**
     * Descending order of names
     */
    @Override
    public int compare(Book book, Book book2) {
        if(book != null && book2 != null && !TextUtils.isEmpty(book.mTitle)
                && !TextUtils.isEmpty(book2.mTitle) ){
            return book2.mTitle.compareToIgnoreCase(book.mTitle);
        }
        return 0;
    }

}
//-------------------------------------------------------------------------------------
// END OF FILE
//-------------------------------------------------------------------------------------
