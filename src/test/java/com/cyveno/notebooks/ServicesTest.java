/*
 * Covers the services beyond plain screens: the IAPActivity purchase flow, the recovery e-mail
 * with its key, PDF building and the two content providers. Billing runs either on the default
 * client, which answers unpaid, or on PaidBillingClient, set in by reflection. The mail tests
 * start a local EmailServer that writes messages to a temporary file, and the recovery test points
 * the app at it through the notebooks.email_server system property, clearing it afterwards. PDF
 * output is read back with PDFBox.
 */
package com.cyveno.notebooks;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveno.emailserver.EmailServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.cyveno.notebooks.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Remove ads, the recovery e-mail, the PDF and the content providers. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * Fresh for each test; holds the mailbox files the EmailServer writes into.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reads the message of the most recent dialog, which is how these screens report outcomes in
	 * the tests below.
	 */
	static String shownMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return messageOf(dialog);
	}

	@Test
	public void removeAdsAnswersUnpaid() {
		IAPActivity iap = Robolectric.buildActivity(IAPActivity.class).setup().get();
		waitUntil(() -> true);
		// Restore with no owned purchase shows purchase_verify_failed; buy then shows
		// iap_gen_issue.
		iap.findViewById(R.id.restore).performClick();
		waitUntil(() -> context().getString(R.string.purchase_verify_failed).equals(shownMessage()));
		iap.findViewById(R.id.buy).performClick();
		waitUntil(() -> context().getString(R.string.iap_gen_issue).equals(shownMessage()));
		// Neither path marks the upgrade complete in the notebooks preferences.
		assertFalse(iap.getSharedPreferences("notebooks", 0).getBoolean(IAPActivity.IAP_COMPLETE, false));
	}

	/** A store that owns the upgrade: only this test can make billing answer paid. */
	static class PaidBillingClient extends com.android.billingclient.api.BillingClient {
		@Override
		public void queryPurchasesAsync(com.android.billingclient.api.QueryPurchasesParams params,
				com.android.billingclient.api.PurchasesResponseListener listener) {
			// One owned purchase of IAPActivity's premium SKU, already purchased and acknowledged,
			// with a fixed token.
			com.android.billingclient.api.Purchase owned = new com.android.billingclient.api.Purchase() {
				public java.util.List<String> getProducts() {
					return java.util.List.of(IAPActivity.SKU_PREMIUM_UPGRADE);
				}

				public int getPurchaseState() {
					return PurchaseState.PURCHASED;
				}

				public boolean isAcknowledged() {
					return true;
				}

				public String getPurchaseToken() {
					return "token";
				}
			};
			// Answers on the calling thread, passing null for the billing result alongside the one
			// purchase.
			listener.onQueryPurchasesResponse(null, java.util.List.of(owned));
		}

		@Override
		public boolean isReady() {
			return true;
		}
	}

	@Test
	public void restoreOfAnOwnedUpgradeRemovesAds() throws Exception {
		IAPActivity iap = Robolectric.buildActivity(IAPActivity.class).setup().get();
		// The fake goes into the private mBillingClient after setup and before restore is clicked,
		// so the restore query reaches it.
		java.lang.reflect.Field client = IAPActivity.class.getDeclaredField("mBillingClient");
		client.setAccessible(true);
		client.set(iap, new PaidBillingClient());
		iap.findViewById(R.id.restore).performClick();
		waitUntil(() -> context().getString(R.string.purchase_verified).equals(shownMessage()));
		// An owned upgrade is recorded in preferences and the screen returns RESULT_OK.
		assertTrue(iap.getSharedPreferences("notebooks", 0).getBoolean(IAPActivity.IAP_COMPLETE, false));
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(iap).getResultCode());
	}

	@Test
	public void recoveryKeyIsMailedAndVerifiesTheEmail() throws Exception {
		File mailbox = folder.newFile("mailbox.txt");
		EmailServer server = new EmailServer(0, mailbox);
		server.start();
		// The app reads this property to find the mail server; the finally block clears it so
		// later tests do not inherit it.
		System.setProperty("notebooks.email_server", server.url());
		try {
			PasswordRecoveryActivity screen = Robolectric.buildActivity(PasswordRecoveryActivity.class,
					new android.content.Intent().putExtra("set_password", true)).setup().get();
			EditText email = screen.findViewById(R.id.email);
			// Confirming before any key was sent must not verify the address.
			screen.findViewById(R.id.confirm).performClick();
			assertFalse("an empty key before any was sent", new DiaryStore(screen).getEmailVerificationStatus());

			email.setText("not an address");
			screen.findViewById(R.id.send_email).performClick();
			// An address that fails the format check is refused with enter_valid_email.
			waitUntil(() -> context().getString(R.string.enter_valid_email).equals(shownMessage()));

			email.setText("me@example.com");
			screen.findViewById(R.id.send_email).performClick();
			// Sending is asynchronous, so the test waits until the mailbox has content and the
			// sent message is shown.
			waitUntil(() -> mailbox.length() > 0 && "Verification key has been sent to your e-mail address. Please check your e-mail."
					.equals(shownMessage()));
			String mail = new String(Files.readAllBytes(mailbox.toPath()), StandardCharsets.UTF_8);
			assertTrue(mail.contains("To: me@example.com"));
			// The key is the digit run after "key is" in the mail body; group(1) holds it.
			Matcher key = Pattern.compile("key is (\\d+)").matcher(mail);
			assertTrue(key.find());
			assertEquals(context().getString(R.string.email_not_verified),
					((TextView) screen.findViewById(R.id.verification_status)).getText().toString());

			((EditText) screen.findViewById(R.id.key)).setText("000");
			screen.findViewById(R.id.confirm).performClick();
			assertFalse(new DiaryStore(screen).getEmailVerificationStatus());
			((EditText) screen.findViewById(R.id.key)).setText(key.group(1));
			screen.findViewById(R.id.confirm).performClick();
			assertTrue(new DiaryStore(screen).getEmailVerificationStatus());
			assertEquals("me@example.com", new DiaryStore(screen).getPasswordEmail());
			assertEquals(context().getString(R.string.email_verified),
					((TextView) screen.findViewById(R.id.verification_status)).getText().toString());
		} finally {
			server.stop();
			System.clearProperty("notebooks.email_server");
		}
	}

	@Test
	public void emailServerRefusesAMalformedAddress() throws Exception {
		File mailbox = folder.newFile("mailbox.txt");
		EmailServer server = new EmailServer(0, mailbox);
		server.start();
		try {
			for (String email : new String[] { "nobody", "" }) {
				// url() is a format string filled with the e-mail first and the key second.
				java.net.URL url = new java.net.URL(String.format(server.url(), email, "123456"));
				String answer = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
				// Neither the address without @ nor the empty string gets a SUCCESS answer.
				assertFalse(answer.contains("SUCCESS"));
			}
			// Nothing reaches the mailbox for a refused address.
			assertEquals(0, mailbox.length());
		} finally {
			server.stop();
		}
	}

	@Test
	public void pdfHoldsThePagesTextAndImage() throws Exception {
		// The second page names its image only as photo.png, so the PNG is copied into
		// files/attachments under that name.
		File attachments = new File(context().getFilesDir(), "attachments");
		attachments.mkdirs();
		File image = new File(attachments, "photo.png");
		Files.copy(new File(DiaryAttachmentsTest.picture("photo.png").getPath()).toPath(), image.toPath());
		ArrayList<Page> pages = new ArrayList<>();
		StringBuilder longText = new StringBuilder();
		// Two hundred lines make the first diary page spill over several PDF pages.
		for (int i = 0; i < 200; i++)
			longText.append("line ").append(i).append(" of a long page\n");
		Page first = new Page();
		first.mTitle = "Monday";
		first.mContent = longText.toString();
		Page second = new Page();
		second.mPageNumber = 1;
		second.mContent = "Tuesday text";
		second.setAttachment("photo.png");
		pages.add(first);
		pages.add(second);

		ArrayList<String> progress = new ArrayList<>();
		PdfFactory factory = new PdfFactory();
		// The listener is told once per diary page, hence two entries for two pages.
		factory.setPDFCreationListener(progress::add);
		StringBuffer message = new StringBuffer();
		// The buffer doubles as the assertion's failure text; on success it holds the PDF's path.
		assertTrue(message.toString(), factory.createPDF(context(), "My book", pages, message));
		assertEquals(2, progress.size());
		File pdf = new File(message.toString());
		// The file is named after the title plus .pdf.
		assertEquals("My book.pdf", pdf.getName());
		try (PDDocument document = PDDocument.load(pdf)) {
			String text = new PDFTextStripper().getText(document);
			assertTrue(text.contains("Monday"));
			assertTrue(text.contains("line 199 of a long page"));
			assertTrue(text.contains("Tuesday text"));
			assertTrue(document.getNumberOfPages() >= 4);
			// The last PDF page carries an image XObject, the embedded photo.png.
			assertTrue(document.getPage(document.getNumberOfPages() - 1).getResources().getXObjectNames().iterator().hasNext());
		}

		StringBuffer none = new StringBuffer();
		// An empty page list returns false and leaves no Empty.pdf beside the first file.
		assertFalse(new PdfFactory().createPDF(context(), "Empty", new ArrayList<Page>(), none));
		assertFalse(new File(pdf.getParentFile(), "Empty.pdf").exists());
	}

	@Test
	public void providersListTheStoredNotebooks() {
		// Book 5 with two pages, and only page 0 gets content.
		book(5, "Shared", 2);
		new DiaryStore(context()).savePageContent(0, 5, "hello");
		Robolectric.setupContentProvider(NotebooksProvider.class, "com.cyveno.notebooks.NotebooksProvider");
		Robolectric.setupContentProvider(NotebooksProviderNew.class, "com.cyveno.notebooks.NotebooksProviderNew");
		String[] tables = { "Book", "Page", "TextStyle" };
		// counts[i] is the expected row count for tables[i]; the Page table holds one row,
		// matching the one page whose content was saved.
		int[] counts = { 1, 1, 0 };
		// Both authorities must answer the same tables with the same counts.
		for (String authority : new String[] { "NotebooksProvider", "NotebooksProviderNew" }) {
			for (int i = 0; i < tables.length; i++) {
				Cursor cursor = context().getContentResolver().query(
						Uri.parse("content://com.cyveno.notebooks." + authority + "/" + tables[i]), null, null, null, null);
				assertEquals(counts[i], cursor.getCount());
				cursor.close();
			}
			// An unknown table path returns a null cursor rather than throwing.
			assertNull(context().getContentResolver().query(
					Uri.parse("content://com.cyveno.notebooks." + authority + "/Other"), null, null, null, null));
		}
		Cursor book = context().getContentResolver().query(
				Uri.parse("content://com.cyveno.notebooks.NotebooksProvider/Book"), null, null, null, null);
		book.moveToFirst();
		// Book rows expose the title under the bookTitle column.
		assertEquals("Shared", book.getString(book.getColumnIndex("bookTitle")));
		book.close();

		Uri image = Uri.parse("content://com.cyveno.notebooks.NotebooksProviderNew/Image");
		// The Image path takes the file name in the selection argument and returns, in column 0, a
		// content URI under attachments.
		Cursor uri = context().getContentResolver().query(image, null, "a.jpg", null, null);
		uri.moveToFirst();
		assertEquals("content://com.cyveno.notebooks/attachments/a.jpg", uri.getString(0));
		try {
			// A name that climbs out with ../ throws IllegalArgumentException instead of returning
			// a URI.
			context().getContentResolver().query(image, null, "../x", null, null);
			fail("a name outside the attachments folder is refused");
		} catch (IllegalArgumentException expected) {
		}
		// the backup service reaches the database through the app's backup agent
		assertEquals(NotebooksFreeBackupAgent.class.getName(), context().getApplicationInfo().backupAgentName);
	}
}
