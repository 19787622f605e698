// Stand-in for the PDF library that org.talvelor.hello_android and PdfFactory use (not served by any
// registry here). It hands on to Apache PDFBox: the saved file is a real PDF with the text and images.
package org.talvelor;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;

/** One page; coordinates are PDF points with y growing upward from the bottom edge. */
public class PdfPage {
    public enum Size { A4, LETTER }

    public enum Direction { PORTRAIT, LANDSCAPE }

    public enum TextAlign { LEFT, CENTER, RIGHT }

    private static final PDFont FONT = PDType1Font.HELVETICA;
    private final PdfDocument mPdf;
    private final PDPage mPage = new PDPage(PDRectangle.A4);
    private PDPageContentStream mStream;
    private float mFontSize = 12, mX, mY;
    private boolean mInText;

    PdfPage(PdfDocument pdf) {
        mPdf = pdf;
        pdf.mDocument.addPage(mPage);
    }

    public void setSize(Size size, Direction direction) {
        PDRectangle r = size == Size.LETTER ? PDRectangle.LETTER : PDRectangle.A4;
        mPage.setMediaBox(direction == Direction.LANDSCAPE ? new PDRectangle(r.getHeight(), r.getWidth()) : r);
    }

    public float getWidth() {
        return mPage.getMediaBox().getWidth();
    }

    public float getHeight() {
        return mPage.getMediaBox().getHeight();
    }

    public void setFontSize(float size) {
        mFontSize = size;
    }

    public float getTextWidth(String text) {
        try {
            return FONT.getStringWidth(encodable(text)) / 1000 * mFontSize;
        } catch (IOException e) {
            return 0;
        }
    }

    /** How many characters of text fit in width; with wordWrap, cut after the last whole word. */
    public int measureText(String text, float width, boolean wordWrap) {
        int fit = 0;
        while (fit < text.length() && getTextWidth(text.substring(0, fit + 1)) <= width)
            fit++;
        if (wordWrap && fit < text.length()) {
            int space = text.lastIndexOf(' ', fit);
            if (space > 0)
                fit = space + 1;
        }
        return fit;
    }

    public void beginText() {
        try {
            stream().beginText();
            stream().setFont(FONT, mFontSize);
            mInText = true;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void endText() {
        try {
            stream().endText();
            mInText = false;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void textOut(float x, float y, String text) {
        mX = x;
        mY = y;
        show(x, y, text);
    }

    public void moveToNextLine() {
        mY -= mFontSize * 1.2f;
    }

    /**
     * Writes text into the box from (x1, y1) at the top left to (x2, y2) at the bottom right,
     * wrapping at words and line breaks, and returns how many characters fitted.
     */
    public int textRect(float x1, float y1, float x2, float y2, String text, TextAlign align) {
        float width = x2 - x1, leading = mFontSize * 1.2f, y = y1 - mFontSize;
        int pos = 0;
        while (pos < text.length() && y >= y2) {
            int end = text.indexOf('\n', pos);
            if (end < 0)
                end = text.length();
            int fit = measureText(text.substring(pos, end), width, true);
            if (fit == 0 && end > pos)
                fit = 1;
            String line = text.substring(pos, pos + fit);
            float lineWidth = getTextWidth(line.trim());
            float x = align == TextAlign.RIGHT ? x2 - lineWidth
                    : align == TextAlign.CENTER ? x1 + (width - lineWidth) / 2 : x1;
            show(x, y, line.trim());
            pos += fit;
            if (pos == end && end < text.length())
                pos++;
            y -= leading;
        }
        return pos;
    }

    public void linkifyTextRect(float x1, float y1, float x2, float y2, String url) {
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(new PDRectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y1 - y2)));
        PDActionURI action = new PDActionURI();
        action.setURI(url);
        link.setAction(action);
        try {
            mPage.getAnnotations().add(link);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void drawJpegImage(byte[] jpeg, int x, int y, int width, int height) {
        try {
            stream().drawImage(JPEGFactory.createFromByteArray(mPdf.mDocument, jpeg), x, y, width, height);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(float x, float y, String text) {
        try {
            boolean wrap = !mInText;
            if (wrap)
                beginText();
            stream().setFont(FONT, mFontSize);
            stream().setTextMatrix(Matrix.getTranslateInstance(x, y));
            stream().showText(encodable(text));
            if (wrap)
                endText();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The standard font covers WinAnsi only: other characters become '?'. */
    private static String encodable(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\n' || c == '\r' || c == '\t')
                sb.append(' ');
            else {
                try {
                    FONT.encode(String.valueOf(c));
                    sb.append(c);
                } catch (Exception e) {
                    sb.append('?');
                }
            }
        }
        return sb.toString();
    }

    private PDPageContentStream stream() throws IOException {
        if (mStream == null)
            mStream = new PDPageContentStream(mPdf.mDocument, mPage, PDPageContentStream.AppendMode.APPEND, true);
        return mStream;
    }

    void finish() throws IOException {
        if (mStream != null) {
            mStream.close();
            mStream = null;
        }
    }
}
