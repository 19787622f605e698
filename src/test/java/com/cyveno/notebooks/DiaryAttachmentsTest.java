/*
 * Drives the diary screen through Robolectric to check image attachments, the page index and the
 * export. setUp stores notebook 7 titled Holiday with five pages. The tests reach it both through
 * the diary screen and through a DiaryStore on the same id. Images enter through attach, which
 * answers the diary's picker request with a small PNG made by picture, and openAttachments then
 * moves on to the attachment grid. Store calls take the zero-based page index first and the book
 * id second, so savePageDrawing(3, 7, ...) marks the page the index lists as Page 4.
 */
package com.cyveno.notebooks;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyveno.notebooks.activities.AttachmentpagerActivity;
import com.cyveno.notebooks.activities.ExportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.cyveno.notebooks.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Attachments, the page index and the export, from the diary menu. */
@RunWith(RobolectricTestRunner.class)
public class DiaryAttachmentsTest {

	@Before
	public void setUp() {
		acceptTerms();
		// Book 7 with five pages: the third argument is the page count, as the grid test reads it
		// back through the pageCount extra.
		book(7, "Holiday", 5);
	}

	/**
	 * Writes a 40 by 30 PNG into the cache folder and returns its file Uri; other tests reuse it
	 * as a readable image source, the PDF test in ServicesTest among them.
	 */
	static Uri picture(String name) throws Exception {
		File file = new File(context().getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect on the written file.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(file);
	}

	/** Picks an image for the page as the image picker would answer. */
	static void attach(DiaryActivity diary, String name) throws Exception {
		diary.findViewById(R.id.diary_menu_attach_image).performClick();
		// The click must have started a picker intent, and receiveResult finds the pending request
		// by this same intent, so the answer reaches the diary as a real picker result would.
		Intent pick = shadowOf(diary).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(diary).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(name)));
	}

	static AttachmentActivity openAttachments(DiaryActivity diary) {
		diary.findViewById(R.id.diary_menu_item_attach).performClick();
		AttachmentActivity attachments = follow(diary, AttachmentActivity.class).get();
		final GridView grid = attachments.findViewById(R.id.attachment_gridview);
		// Callers count grid items right away, so this waits until the grid has an adapter.
		waitUntil(() -> grid.getAdapter() != null);
		return attachments;
	}

	@Test
	public void attachedImagesShowAndAreDeletedInTheGrid() throws Exception {
		DiaryActivity diary = DiaryActivityTest.open().get();
		attach(diary, "beach.png");
		attach(diary, "hill.png");
		// Attached copies live under files/attachments and keep the picked file name.
		File folder = new File(diary.getFilesDir(), "attachments");
		assertTrue(new File(folder, "beach.png").exists());
		DiaryStore store = new DiaryStore(diary);
		// The book-level list keeps attach order.
		assertEquals(List.of("beach.png", "hill.png"), store.getAttachments(7));

		AttachmentActivity attachments = openAttachments(diary);
		GridView grid = attachments.findViewById(R.id.attachment_gridview);
		assertEquals(2, grid.getAdapter().getCount());

		// Position 1 is hill.png, the second image attached.
		grid.performItemClick(null, 1, 1);
		AttachmentpagerActivity pager = follow(attachments, AttachmentpagerActivity.class).get();
		ViewPager viewPager = pager.findViewById(R.id.attachment_pager);
		// The pager opens on the clicked position and labels each image view with its file name as
		// content description, so exactly one view matches hill.png.
		assertEquals(1, viewPager.getCurrentItem());
		ArrayList<android.view.View> shown = new ArrayList<>();
		viewPager.findViewsWithText(shown, "hill.png", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(1, shown.size());

		// Removing position 0 deletes beach.png from disk and from the book's list at once, before
		// the screen closes.
		attachments.removeAttachment(0);
		assertFalse(new File(folder, "beach.png").exists());
		assertEquals(List.of("hill.png"), store.getAttachments(7));
		attachments.finish();
		// Finishing after a change returns result code 120 with isChanged set; the test passes
		// that same result back to the diary by hand.
		assertEquals(120, shadowOf(attachments).getResultCode());
		assertTrue(shadowOf(attachments).getResultIntent().getBooleanExtra("isChanged", false));
		shadowOf(diary).receiveResult(new Intent(diary, AttachmentActivity.class), 120, shadowOf(attachments).getResultIntent());
		// Once the result is handled, the diary's current page holds only hill.png.
		assertEquals(List.of("hill.png"), diary.mPageView.getPage().getAttachments());
	}

	/**
	 * Grants write-external-storage and saves text on page 0 of book 7, so that page exists before
	 * attachment or drawing paths are stored on it.
	 */
	static DiaryStore storeWithStoragePermission() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		DiaryStore store = new DiaryStore(context());
		store.savePageContent(0, 7, "words");
		return store;
	}

	@Test
	public void externalFilesThatCannotBeCopiedKeepTheirStoredPaths() throws Exception {
		DiaryStore store = storeWithStoragePermission();
		// sources that can't be read: folders under image names
		File photo = new File(context().getCacheDir(), "photo.png");
		File sketch = new File(context().getCacheDir(), "sketch.png");
		// mkdir turns both names into directories, so any attempt to open them as files fails.
		assertTrue(photo.mkdir() && sketch.mkdir());
		store.replaceAttachment(0, 7, photo.getPath());
		store.savePageDrawing(0, 7, sketch.getPath());

		AttachmentActivity attachments = openAttachments(DiaryActivityTest.open().get());
		// Neither source can be copied, so the grid shows nothing, both stored full paths stay
		// unchanged and the source folder is not deleted.
		assertEquals(0, ((GridView) attachments.findViewById(R.id.attachment_gridview)).getAdapter().getCount());
		assertEquals(photo.getPath(), store.getAttachment(0, 7));
		assertEquals(sketch.getPath(), store.getPageDrawingFile(0, 7));
		assertTrue(sketch.exists());
	}

	@Test
	public void aDrawingStoredAsAFullPathIsDeletedAsTheDrawing() throws Exception {
		DiaryStore store = storeWithStoragePermission();
		// The drawing is stored as a full cache path to a readable PNG.
		store.savePageDrawing(0, 7, picture("drawing.png").getPath());

		AttachmentActivity attachments = openAttachments(DiaryActivityTest.open().get());
		// Opening the attachment screen rewrites the stored drawing to its bare file name.
		assertEquals("drawing.png", store.getPageDrawingFile(0, 7));
		// The drawing is grid item 0 here, and removing it clears the page's stored drawing to an
		// empty value.
		attachments.removeAttachment(0);
		assertEquals("", store.getPageDrawingFile(0, 7));
	}

	/**
	 * Reads the index list's items as strings in shown order; each entry reads "Page n  Header"
	 * with two spaces.
	 */
	static List<String> index(DiaryActivity diary) {
		ListView list = diary.findViewById(R.id.index_list);
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			entries.add(list.getAdapter().getItem(i).toString());
		return entries;
	}

	@Test
	public void indexFiltersAndOpensPages() throws Exception {
		DiaryActivity diary = DiaryActivityTest.open().get();
		// Page 1 gets text and a bookmark, page 2 an image and page 3 text, and zero-based page 3,
		// shown as Page 4, gets a drawing, so each filter has one distinct match.
		DiaryActivityTest.type(diary, "marked");
		diary.findViewById(R.id.bookmark_icon).performClick();
		diary.findViewById(R.id.next_page).performClick();
		attach(diary, "photo.png");
		diary.findViewById(R.id.next_page).performClick();
		DiaryActivityTest.type(diary, "plain");
		new DiaryStore(diary).savePageDrawing(3, 7, "drawing.png");

		diary.findViewById(R.id.diary_menu_item_view_all).performClick();
		assertEquals(List.of("Page 1  Header", "Page 2  Header", "Page 3  Header", "Page 4  Header"), index(diary));
		CheckBox bookmarks = diary.findViewById(R.id.index_filter_bookmark);
		CheckBox attachments = diary.findViewById(R.id.index_filter_attachments);
		CheckBox drawings = diary.findViewById(R.id.index_filter_drawings);
		// Each filter checkbox narrows the list by itself; the test unchecks one before checking
		// the next, so only one is on at a time.
		bookmarks.setChecked(true);
		assertEquals(List.of("Page 1  Header"), index(diary));
		bookmarks.setChecked(false);
		attachments.setChecked(true);
		assertEquals(List.of("Page 2  Header"), index(diary));
		attachments.setChecked(false);
		drawings.setChecked(true);
		assertEquals(List.of("Page 4  Header"), index(diary));
		// The all control unchecks the filters and brings back all four entries.
		diary.findViewById(R.id.index_filter_all).performClick();
		assertFalse(drawings.isChecked());
		assertEquals(4, index(diary).size());

		((ListView) diary.findViewById(R.id.index_list)).performItemClick(null, 0, 0);
		assertEquals("Page 1", ((TextView) diary.findViewById(R.id.page_number)).getText().toString());
		assertEquals("marked", DiaryActivityTest.editor(diary).getText().toString());
	}

	@Test
	public void exportBuildsTheBookHtml() {
		DiaryActivity diary = DiaryActivityTest.open().get();
		DiaryActivityTest.type(diary, "first words");
		diary.findViewById(R.id.next_page).performClick();
		diary.findViewById(R.id.next_page).performClick();
		// The angle brackets check that page text is HTML-escaped in the export.
		DiaryActivityTest.type(diary, "third <page>");
		diary.findViewById(R.id.menu_convert_to_pdf).performClick();
		ExportActivity export = follow(diary, ExportActivity.class).get();
		assertEquals("Holiday", export.getIntent().getStringExtra("title"));
		final WebView web = export.findViewById(R.id.localWeb);
		// The WebView content arrives later, so the test waits for the HTML loaded with a base
		// URL.
		waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Holiday"));
		assertTrue(html.contains("first words"));
		assertTrue(html.contains("third &lt;page&gt;"));

		// The check stops at the toast; the PDF itself is covered by the PdfFactory test in
		// ServicesTest.
		export.findViewById(R.id.generate_pdf).performClick();
		assertEquals(context().getString(R.string.select_pdf), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
