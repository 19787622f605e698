// Stand-in for the PDF library that org.talvelor.hello_android and PdfFactory use (not served by any
// registry here). It hands on to Apache PDFBox: the saved file is a real PDF with the text and images.
package org.talvelor;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfDocument {
    final PDDocument mDocument = new PDDocument();
    private final List<PdfPage> mPages = new ArrayList<>();

    public static PdfDocument createPdf() {
        return new PdfDocument();
    }

    /** PDFBox always compresses page content. */
    public void setCompressionMode(int mode) {
    }

    public PdfPage addPage() {
        PdfPage page = new PdfPage(this);
        mPages.add(page);
        return page;
    }

    public int getPageCount() {
        return mPages.size();
    }

    /** Returns whether the file was written. */
    public boolean saveToFile(String path) {
        try {
            for (PdfPage page : mPages)
                page.finish();
            File file = new File(path);
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            mDocument.save(file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void close() {
        try {
            mDocument.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
