/*
 * Sorts books A to Z by title, ignoring case; a null book or a null or empty title compares equal
 * to anything, so such books get no fixed place.
 */
package com.cyveno.notebooks;

import android.text.TextUtils;

import java.util.Comparator;

public class NameComparator implements  Comparator<Book> {

    /**
     * Ascending order of names
     */
    @Override
    public int compare(Book book, Book book2) {
        if(book != null && book2 != null && !TextUtils.isEmpty(book.mTitle)
                && !TextUtils.isEmpty(book2.mTitle) ){
            return book.mTitle.compareToIgnoreCase(book2.mTitle);
        }
        return 0;
    }

}
//-------------------------------------------------------------------------------------
// END OF FILE
//-------------------------------------------------------------------------------------
