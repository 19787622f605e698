package com.cyveno.notebooks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import org.talvelor.PdfDocument;
import org.talvelor.PdfPage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Writes the given pages into one PDF named after the book: each page's title and text over as
 * many PDF pages as they need, then its image attachments, two to a PDF page.
 */
public class PdfFactory {

	public interface PDFCreationListener {
		void onProgress(String progress);
	}

	private PDFCreationListener mListener;

	public void setPDFCreationListener(PDFCreationListener listener) {
		mListener = listener;
	}

	/**
	 * Saves into the app's external files folder when there is one, else its files folder. On
	 * return outMessage holds the saved file's path, or the error.
	 */
	public boolean createPDF(Context context, String fileName, ArrayList<Page> pages, StringBuffer outMessage) {
		if (pages == null || pages.isEmpty()) {
			outMessage.append("No pages to export");
			return false;
		}
		File folder = context.getExternalFilesDir(null);
		if (folder == null)
			folder = context.getFilesDir();
		String name = TextUtils.isEmpty(fileName) ? "Notebook" : fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
		File pdfFile = new File(folder, name + ".pdf");
		File attachmentFolder = new File(context.getFilesDir(), "attachments");

		PdfDocument pdf = PdfDocument.createPdf();
		try {
			int index = 1;
			for (Page page : pages) {
				if (mListener != null)
					mListener.onProgress("Converting page " + index + "/" + pages.size());
				drawText(pdf, TextUtils.isEmpty(page.mTitle) ? "Page " + (page.mPageNumber + 1) : page.mTitle,
						page.mContent == null ? "" : page.mContent);
				ArrayList<File> images = new ArrayList<File>();
				for (String attachment : Utils.getAttachments(page.mAttachment)) {
					File image = new File(attachmentFolder, new File(attachment).getName());
					if (image.exists())
						images.add(image);
				}
				drawImages(pdf, images);
				index++;
			}
			if (!pdf.saveToFile(pdfFile.getAbsolutePath())) {
				outMessage.append("Could not save ").append(pdfFile.getAbsolutePath());
				return false;
			}
			outMessage.append(pdfFile.getAbsolutePath());
			return true;
		} catch (RuntimeException | IOException e) {
			outMessage.append(e.getMessage());
			return false;
		} finally {
			pdf.close();
		}
	}

	private PdfPage newPage(PdfDocument pdf) {
		PdfPage page = pdf.addPage();
		page.setSize(PdfPage.Size.A4, PdfPage.Direction.PORTRAIT);
		return page;
	}

	/**
	 * The title heads the first PDF page; the text goes on while textRect says not all of it fitted.
	 */
	private void drawText(PdfDocument pdf, String title, String text) {
		int start = 0;
		boolean first = true;
		do {
			PdfPage page = newPage(pdf);
			float top = page.getHeight() - 40;
			if (first) {
				page.setFontSize(20);
				page.textRect(20, top, page.getWidth() - 20, top - 60, title, PdfPage.TextAlign.CENTER);
				top -= 60;
				first = false;
			}
			page.setFontSize(12);
			start += page.textRect(20, top, page.getWidth() - 20, 40, text.substring(start), PdfPage.TextAlign.LEFT);
		} while (start < text.length());
	}

	private void drawImages(PdfDocument pdf, ArrayList<File> images) throws IOException {
		PdfPage page = null;
		int onPage = 0;
		for (File image : images) {
			byte[] jpeg = readJpeg(image);
			if (jpeg == null)
				continue;
			if (page == null || onPage == 2) {
				page = newPage(pdf);
				onPage = 0;
			}
			int boxWidth = (int) page.getWidth() - 40, boxHeight = (int) page.getHeight() / 2 - 40;
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
			int width = boxWidth, height = boxHeight;
			if (bounds.outWidth > 0 && bounds.outHeight > 0) {
				float scale = Math.min((float) boxWidth / bounds.outWidth, (float) boxHeight / bounds.outHeight);
				width = Math.max(1, (int) (bounds.outWidth * scale));
				height = Math.max(1, (int) (bounds.outHeight * scale));
			}
			int y = (int) page.getHeight() - 20 - (onPage + 1) * (boxHeight + 20);
			page.drawJpegImage(jpeg, 20, y, width, height);
			onPage++;
		}
	}

	/**
	 * A JPEG file as it is; any other image decoded and compressed to JPEG; null if it does not
	 * decode.
	 */
	private byte[] readJpeg(File image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(image);
		try {
			Utils.copyStream(in, out);
		} finally {
			in.close();
		}
		byte[] bytes = out.toByteArray();
		if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8)
			return bytes;
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null)
			return null;
		out.reset();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		bitmap.recycle();
		return out.toByteArray();
	}
}
