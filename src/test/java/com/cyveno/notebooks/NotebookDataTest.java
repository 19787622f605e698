/*
 * Checks DiaryStore and Page records with no screen involved: per-page edit times and titles,
 * attachment names on a page, and the daily DiaryRecord entries with their sort order. Each test
 * builds its own store on the Robolectric context.
 */
package com.cyveno.notebooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.cyveno.notebooks.TestSupport.*;
import static org.junit.Assert.*;

/** The store's page records, the daily records and their orders. */
@RunWith(RobolectricTestRunner.class)
public class NotebookDataTest {

	@Test
	public void pageEditTimeIsReadBackAndDeletingTheTitleKeepsThePage() {
		DiaryStore store = new DiaryStore(context());
		store.savePageEditTime(2, 7, 12345L);
		assertEquals(12345L, store.getPageEditTime(2, 7));

		store.savePageContent(2, 7, "words");
		store.savePageTitle(2, 7, "Monday");
		// Deleting the title clears only the title; the page row and its content remain.
		store.deletePageTitle(2, 7, "Monday");
		Page page = store.getPage(2, 7);
		assertNull(page.mTitle);
		assertEquals("words", page.mContent);
	}

	@Test
	public void anAttachmentWhoseNameIsInAnotherIsStillAdded() {
		Page page = new Page();
		page.setAttachment("beach.png");
		// each.png is a substring of beach.png yet counts as new, while the repeated each.png is
		// dropped, leaving two names.
		page.setAttachment("each.png");
		page.setAttachment("each.png");
		assertEquals(List.of("beach.png", "each.png"), page.getAttachments());
	}

	@Test
	public void dailyRecordsAreStoredAndSortedNewestFirst() {
		DiaryStore store = new DiaryStore(context());
		store.persist(new DiaryRecord("new year", 2, 3, 0, 2025, 2, null));
		store.persist(new DiaryRecord("summer", 20, 1, 6, 2024, 200, "a.png"));
		store.persist(new DiaryRecord("spring", 10, 5, 3, 2024, 100, null));
		ArrayList<DiaryRecord> records = store.getRecords();
		// Sorting uses DiaryRecord's own compareTo, which yields new year, summer, spring.
		Collections.sort(records);
		List<String> contents = new ArrayList<>();
		for (DiaryRecord record : records)
			contents.add(record.mContent);
		assertEquals(List.of("new year", "summer", "spring"), contents);
		// A record with equal numbers but empty content compares as 0, so content plays no part in
		// the order.
		assertEquals(0, records.get(0).compareTo(new DiaryRecord("", 2, 3, 0, 2025, 2, null)));
		// The last constructor argument comes back as the stored attachment of summer, which sits
		// at index 1 after sorting.
		assertEquals("a.png", store.getRecordAttachment(records.get(1)));
	}
}
