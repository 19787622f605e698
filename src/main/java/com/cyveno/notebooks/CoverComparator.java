/*
 * Orders books by ascending cover id, so sorting groups books that share a cover. Equal ids, or a
 * null on either side, compare as 0.
 */
package com.cyveno.notebooks;

import java.util.Comparator;

public class CoverComparator implements Comparator<Book> {

    @Override
    public int compare(Book book1, Book book2) {
        int result = 0;
        if(book1 != null && book2 != null)
        {
            if(book1.mCoverID > book2.mCoverID)
            {
                result = 1;
            }
            else if(book1.mCoverID < book2.mCoverID)
            {
                result = -1;
            }
        }
        return result;
    }

}
