// Stand-in for the device's PDF writer, which Robolectric lacks: a shadow of PdfDocument that keeps
// each finished page's size and what its canvas drew, and writes them as plain lines, page by page.
package pdf;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject
    private PdfDocument realDocument;
    private final StringBuilder pages = new StringBuilder();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        // Gives a Robolectric raster canvas in place of the native PDF page, so what is drawn
        // reaches ShadowCanvas's history.
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        PdfDocument.PageInfo info = page.getInfo();
        pages.append("page " + info.getPageNumber() + " " + info.getPageWidth() + "x" + info.getPageHeight() + "\n");
        ShadowCanvas canvas = Shadow.extract(page.getCanvas());
        // Only text and circles are kept, text first whatever the drawing order.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
            pages.append("text " + text.text + " at " + text.x + "," + text.y + "\n");
        }
        for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
            ShadowCanvas.CirclePaintHistoryEvent circle = canvas.getDrawnCircle(i);
            pages.append("circle at " + circle.centerX + "," + circle.centerY + " radius " + circle.radius + "\n");
        }
        Shadow.directlyOn(realDocument, PdfDocument.class, "finishPage", ClassParameter.from(PdfDocument.Page.class, page));
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        // Writes the recorded lines rather than PDF bytes, ignoring chunk.
        out.write(pages.toString().getBytes(StandardCharsets.UTF_8));
    }
}
