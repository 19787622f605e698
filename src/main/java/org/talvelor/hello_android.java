/*
 * Builds a PDF document when the activity is created: it sets a compression mode, lays a long text
 * body over as many A4 portrait pages as the text needs, saves the result to a path on external
 * storage and closes the document. Each text page gets a header band and a footer band in 8-point
 * type, and the first page also gets a centered title in 25-point type. Every text drawing on a
 * page is wrapped in a beginText/endText pair, and the font size is set right before the drawing
 * that needs it, because the helpers change the size the page holds. Other helpers place images
 * two to a page, downsampled by decodeFile, or cut text into fixed-length rows drawn line by line.
 */
package org.talvelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class hello_android extends Activity
{
	private static final String TAG = "PDFlib";

	EditText editInput;
	Button buttonGo;
	TextView textResult;

	/**
	 * Does all the work synchronously during creation, in a fixed order: create the document,
	 * configure it, draw every page, save, and close last so the document is still open while it
	 * is written.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Android requires the superclass onCreate to run before the activity does its own setup.
		super.onCreate(savedInstanceState);

		PdfDocument o_pdf = PdfDocument.createPdf(); 
		o_pdf.setCompressionMode(15);
		
		// Sample body text, many times longer than one page holds, so drawPageContent has to
		// continue it across several pages.
		String sInputString1 = "Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"qqqqqqqqqqUnless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"yyyyyyyUnless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND" +
				"WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND" +
				"WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"uuuuuuuUnless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"rrrrrrrUnless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"Unless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"qqqqqqqqqqUnless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"yyyyyyyUnless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND" +
				"WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND" +
				"WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"uuuuuuuUnless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"rrrrrrrUnless required by applicable law or agreed to in writing, software " +
				" * distributed under the License is distributed on an  BASIS, " +
				"* WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
				"* See the License for the specific language governing permissions and " +
				"* limitations under the License. " +
				"tttt";
		
		String text = new String (sInputString1);
		String sTitle = "MY PDF";
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add("/sdcard/ElePhants.jpeg");
		imageUrls.add("/sdcard/gray.jpg");
		imageUrls.add("/sdcard/ElePhants.jpeg");
		// Draws all pages before the save, so everything added here is present when saveToFile
		// runs.
		drawPageContent(o_pdf,sTitle,text);
		// The target directory is not created here, so it must already exist for the write to
		// succeed.
		o_pdf.saveToFile("/sdcard/.a/report.pdf"); 	
		o_pdf.close();
	}

	/**
	 * Appends a page to the document and sets its size and orientation before returning it, so
	 * getWidth and getHeight on the returned page already reflect that size.
	 */
	private PdfPage getNewPage(PdfDocument pdf, PdfPage.Size size, PdfPage.Direction dir)
	{
		PdfPage page = pdf.addPage();
		page.setSize(size, dir);
		return page;
	}

	/**
	 * Lays out images two to a page: the first image of a pair sits at the left margin and the
	 * second goes to its right at the same height. Each file is downsampled to about half the page
	 * width, re-encoded as JPEG and drawn into a box no larger than half the page in either
	 * dimension. Only the first page gets the "Attachments" title.
	 */
	private void drawImage(PdfDocument pdf, ArrayList<String> imageUrls)
	{
		int i, j;
		// Number of images placed on a page before a new page is started.
		int layout = 2;
		Bitmap bitmap = null, bmpDisplay = null;
		int count = imageUrls.size();
		i= j = 0;
		PdfPage.Size pageSize = PdfPage.Size.A4;
		PdfPage.Direction pageOrientation = PdfPage.Direction.PORTRAIT;
		
		PdfPage page = getNewPage(pdf, pageSize,pageOrientation);
		page.setSize(pageSize, pageOrientation);
		drawPagetitle(pdf, page, "Attachments");
		int startX = 0, startY = 0;
		
		i = 0;
		while(i < count)
		{
			String imageName = imageUrls.get(i);

			bitmap = BitmapFactory.decodeFile(imageName);

			int pageHeight = (int)page.getHeight();
			int pageWidth = (int)page.getWidth();
			
			File f = new File(imageName);
			// Asking for half the page width makes decodeFile return an image at least this wide
			// whenever the source is, so the cap below usually applies.
			int maxWidth = pageWidth/2;
			bmpDisplay = decodeFile(f, maxWidth);

			int maxImageWidth = bmpDisplay.getWidth();
			int maxImageHeight = bmpDisplay.getHeight();
			
			// Each side is capped separately, so the aspect ratio changes when only one side
			// exceeds half the page. For example, on a 600-wide page a 500-wide image is drawn 300
			// wide.
			if(maxImageWidth >= pageWidth || maxImageWidth > pageWidth/2){
				maxImageWidth = pageWidth/2;
			}
			if(maxImageHeight >= pageHeight || maxImageHeight > pageHeight/2){
				maxImageHeight = pageHeight/2;
			}

			// A new pair anchors at x = 10, and its y is measured down from pageHeight, so larger
			// y is higher on the page. The second image of the pair reuses this startY, which was
			// computed from the first image's height.
			if(j == 0)
			{
				startX = 10;
				startY = pageHeight - maxImageHeight - 100;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// drawJpegImage takes encoded JPEG bytes, so the decoded bitmap is compressed again at
			// quality 100 into memory.
			bmpDisplay.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			page.drawJpegImage(baos.toByteArray(), startX, startY, maxImageWidth, maxImageHeight);
			j++;

			// two images per page: the first shifts the next one right, the second starts a new page
			if(j == 1)
			{
				// With a 600-wide page and a 300-wide first image, the second image starts at 10 +
				// 300 + 10 = 320.
				startX += (maxImageWidth + 10);
			}
			else if((j == layout) && (i < count))
			{
				page = getNewPage(pdf, pageSize,pageOrientation);
				j = 0;
			}
			// Both bitmaps release their pixel memory each pass, after their bytes have been
			// taken, so memory does not pile up over many images.
			bmpDisplay.recycle();
			bitmap.recycle();
			i++;
		}
	}
	
	/**
	 * Paginates the text: each pass starts a new page, draws the header and footer, fits as much
	 * of the remaining text as the body box allows, and advances start by the count drawn. For
	 * example, with 10000 characters and 3000 fitting on page one, page two begins at index 3000.
	 * An empty string still yields one page, because the exit test runs after the first page.
	 */
	private void drawPageContent(PdfDocument pdf, String sTitle, String sPageText)
	{
		int nPageIndex = 1, start = 0;
		float start_y;
		int len = sPageText.length();
		start_y = 100;

		while(true)
		{
			Log.d("PDF", "begin: " + start);
			String para = sPageText.substring(start, len);			
			PdfPage page = getNewPage(pdf, PdfPage.Size.A4, PdfPage.Direction.PORTRAIT);			
			
			// The same pair of strings goes to both the header and the footer.
			String hd = "Created using Diary by ", ft = "29-Aug-2012";
			setPageHeader(pdf, page, hd, ft);
			setPageFooter(pdf, page, hd, ft);
			// The header and footer helpers leave the page at 8 points, so the body size is set
			// again after them.
			page.setFontSize(10);		
			float page_width = page.getWidth();
			float page_height = page.getHeight();
			page.beginText();
			// textRect returns how many characters fitted on this page
			int written = page.textRect(10, page_height - start_y, page_width - 10, 40, para, PdfPage.TextAlign.LEFT);
			page.endText();
			
			// On page one the body starts 100 below the top, leaving room for the title, which
			// drawPagetitle places 50 below the top.
			if(nPageIndex == 1)
			{
				drawPagetitle(pdf, page, sTitle);
			}
			nPageIndex++;
			start += written;
			
			if(start >= len)
			{
				break;
			}
			// Later pages have no title, so their body starts higher, 50 below the top.
			start_y = 50;
		}
	}

	/**
	 * Draws a header 10 to 20 units below the top edge in 8-point type. The left text starts at x
	 * = 5, a fixed label follows it directly and gets a link rectangle of the same extent, and the
	 * center argument is right-aligned within the right half of the page, from width/2 + 5 to
	 * width - 10.
	 */
	private void setPageHeader(PdfDocument pdf, PdfPage page, String left, String center)
	{
		float x1,y1,x2,y2,width;
		page.setFontSize(8);
		
		width = page.getTextWidth(left);
		x1 = 5;
		y1 = page.getHeight() - 10;
		x2 = x1 + width;
		y2 = page.getHeight() - 20;
		page.beginText();
		page.textRect(x1, y1, x2, y2, left, PdfPage.TextAlign.LEFT);
		page.endText();
		
		// Starting the label at the end of the left text's measured width makes the two read as
		// one run.
		x1 = x1 + width;
		width = page.getTextWidth("Acme Apps LLP");
		x2 = x1 + width;
		y1 = page.getHeight() - 10;
		y2 = page.getHeight() - 20;
		page.beginText();
		page.textRect(x1, y1, x2, y2, "Acme Apps LLP", PdfPage.TextAlign.LEFT);
		page.endText();
		
		// Passes the same rectangle as the label, so the clickable area matches the label exactly.
		page.beginText();
		page.linkifyTextRect(x1, y1, x2, y2, "http://www.acmeapps.example/products.html");
		page.endText();
		
		x1 = (page.getWidth()/2) + 5;
		x2 = page.getWidth() - 10;
		y1 = page.getHeight() - 10;
		y2 = page.getHeight() - 20;
		page.beginText();
		page.textRect(x1, y1, x2, y2, center, PdfPage.TextAlign.RIGHT);
		page.endText();
	}

	/**
	 * Mirrors setPageHeader in a band 20 to 30 units above the bottom edge: the left text from x =
	 * 5, then the fixed label with a link over its rectangle, and the ftr text right-aligned in
	 * the right half.
	 */
	private void setPageFooter(PdfDocument pdf, PdfPage page, String actUrl, String ftr)
	{
		float x1,y1,x2,y2,width;
		page.setFontSize(8);
		
		width = page.getTextWidth(actUrl);
		x1 = 5;
		y1 = 30;
		x2 = x1 + width;
		y2 = 20;
		page.beginText();
		page.textRect(x1, y1, x2, y2, actUrl, PdfPage.TextAlign.LEFT);
		page.endText();

		x1 = x1 + width;
		width = page.getTextWidth("Acme Apps LLP");
		x2 = x1 + width;
		y1 = 30;
		y2 = 20;
		page.beginText();
		page.textRect(x1, y1, x2, y2, "Acme Apps LLP", PdfPage.TextAlign.LEFT);
		page.endText();
		
		page.beginText();
		page.linkifyTextRect(x1, y1, x2, y2, "http://www.acmeapps.example");
		page.endText();

		x1 = 5 + (page.getWidth()/2);
		x2 = page.getWidth() - 10;
		y1 = 30;
		y2 = 20;
		page.beginText();
		page.textRect(x1, y1, x2, y2, ftr, PdfPage.TextAlign.RIGHT);
		page.endText();
	}
	
	/**
	 * Cuts the text into fixed-length rows and draws each row with textOut, starting 100 below the
	 * top and moving 30 units down per row. When a row would reach y <= 0 it adds a fresh A4
	 * portrait page and continues near its top. Pages added here get no header or footer.
	 */
	private void drawPageContentEx(PdfDocument pdf, PdfPage page, String sPageText)
	{
		String sTemp = null;
		float xPos = 10;
		int startpos = 0;
		int yPos = 0;
		
		page.setFontSize(10);
		page.getTextWidth(sPageText);
		float columnWidth = page.getWidth();
		// Counts how many characters fit across the full page width, then keeps 20 fewer as a
		// margin. For example, 100 fitting characters gives 80-character rows, so a 200-character
		// text is drawn as 0–80, 80–160 and 160–200, and then startpos 240 passes len and ends the
		// loop.
		int charsPerRow = page.measureText(sPageText, columnWidth, true);
		charsPerRow = charsPerRow - 20;

		int len = sPageText.length();
		
		yPos = (int)(page.getHeight() - 100);
		int endPos = (charsPerRow > len) ? len : charsPerRow;
		
		sTemp = sPageText.substring(startpos, endPos);

		while(sTemp != null)
		{
			Log.d("PDF", sTemp);

			page.beginText();
			page.textOut(xPos, yPos, sTemp);
			page.moveToNextLine();
			page.endText();

			startpos += charsPerRow;
			endPos = endPos + charsPerRow;

			if(startpos > len)
			{
				break;
			}

			// Clamps the last slice so substring never reads past the end of the text.
			if(endPos > len)
			{
				endPos = len;
			}
			yPos -= 30;

			if(yPos <= 0)
			{
				page = pdf.addPage();
				page.setSize(PdfPage.Size.A4, PdfPage.Direction.PORTRAIT);
				// A fresh page needs its font size set again before the next textOut.
				page.setFontSize(10);
				yPos = (int)(page.getHeight() - 100);
			}
			sTemp = sPageText.substring(startpos, endPos);
		}
	}

	/**
	 * Draws the title in 25-point type, 50 units below the top edge. If it is wider than the page,
	 * it is cut into rows of the length measureText reports, each row 30 units lower. Every row
	 * uses the same x, computed from the whole title's width; for example, a 200-wide title on a
	 * 600-wide page starts at (600 − 200) / 2 = 200.
	 */
	private void drawPagetitle(PdfDocument pdf, PdfPage page, String sTitle)
	{
		float YPOS, xPos;
		float pageColumnWidth = 0;
		int charsPerRow = 0;
		String sTemp = null;
		int startpos = 0;

		page.setFontSize(25);
		pageColumnWidth = page.getWidth();
		xPos = page.getTextWidth(sTitle);
		charsPerRow = page.measureText(sTitle,pageColumnWidth,false);
		
		int len = sTitle.length();

		YPOS = page.getHeight() - 50;

		// A title shorter than one row is taken whole, so the loop draws once and exits when
		// startpos passes len.
		int endPos = (charsPerRow > len) ? len : charsPerRow;
		sTemp = sTitle.substring(startpos, endPos);

		while(sTemp != null)
		{
			Log.d("PDF", sTemp);

			page.beginText();
			page.textOut((pageColumnWidth - xPos)/2,(int)YPOS,sTemp);
			page.moveToNextLine();
			page.endText();

			startpos += charsPerRow;
			endPos = endPos + charsPerRow;

			if(startpos > len)
			{
				break;
			}

			if(endPos > len)
			{
				endPos = len;
			}
			sTemp = sTitle.substring(startpos, endPos);
			YPOS -= 30;
		}
	}
	
	/**
	 * Decodes an image in two passes to limit memory use. The first pass sets inJustDecodeBounds,
	 * so BitmapFactory reads only outWidth and outHeight without allocating pixels. The second
	 * pass decodes at the chosen sample size. Any exception, such as a missing file, is printed
	 * and null is returned.
	 */
	public static Bitmap decodeFile(File f, int reqSize)
	{
		try {
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			int scale = 1;
			// Doubles the scale while halving once more would still leave both sides at least
			// reqSize. For 4000×3000 with reqSize 300, scales 2, 4 and 8 are accepted, then
			// 4000/8/2 = 250 < 300 stops the loop, so the decode comes out near 500×375.
			while(true) {
				if(o.outWidth/scale/2 >= reqSize && o.outHeight/scale/2 >= reqSize)
					scale *= 2;
				else
					break;
			}
			
			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// The scale is always a power of two, the kind of sample size BitmapFactory applies
			// exactly. A new stream is opened because the bounds pass has already read the first
			// one.
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
