// Stands in for the native Skia PDF backend of android.graphics.pdf.PdfDocument (and so of
// PrintedPdfDocument), absent under Robolectric: pages draw on bitmaps, written as JPEG page images.
package com.calroren.paintbynumber.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> mPages = new ArrayList<>();
    private PdfDocument.Page mPage;
    private Bitmap mContent;
    private boolean mClosed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // Unlike the real startPage, a null PageInfo is not rejected here with
        // IllegalArgumentException; it fails with a NullPointerException on getContentRect.
        check(true);
        // As the real recording canvas: content-rect sized, origin at the rect's top-left.
        Rect r = info.getContentRect();
        mContent = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        mPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(mContent)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
        return mPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        check(false);
        if (mPage == null || page != mPage) {
            throw new IllegalStateException("invalid page");
        }
        // The content goes on a white page, translated to the content rect and clipped to it.
        Rect r = page.getInfo().getContentRect();
        Bitmap bitmap = Bitmap.createBitmap(page.getInfo().getPageWidth(), page.getInfo().getPageHeight(),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(r);
        canvas.drawBitmap(mContent, r.left, r.top, null);
        mContent.recycle();
        mPages.add(bitmap);
        mPage = null;
        ReflectionHelpers.callInstanceMethod(page, "finish");
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // The real writeTo rejects a null stream up front with IllegalArgumentException. Here a
        // null out fails only after the whole file is built, with a NullPointerException.
        check(true);
        // Objects: 1 catalog, 2 page tree, then per page its page, content stream and image.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        pdf.write(bytes("%PDF-1.4\n"));
        String kids = "";
        for (int i = 0; i < mPages.size(); i++) {
            kids += (3 + 3 * i) + " 0 R ";
        }
        add(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        add(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + mPages.size() + " >>", null);
        for (Bitmap bitmap : mPages) {
            int w = bitmap.getWidth(), h = bitmap.getHeight(), n = offsets.size() + 1;
            add(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>", null);
            // The image scaled to the whole MediaBox.
            String ops = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
            add(pdf, offsets, "<< /Length " + ops.length() + " >>", bytes(ops));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Each page is kept as a quality-90 JPEG at one pixel per PDF point, so lines and text
            // become lossy raster images, where the real backend records vector content.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            add(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>", jpeg.toByteArray());
        }
        String xref = "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n";
        for (int offset : offsets) {
            xref += String.format("%010d 00000 n \n", offset);
        }
        pdf.write(bytes(xref + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n"
                + pdf.size() + "\n%%EOF\n"));
        pdf.writeTo(out);
        out.flush();
    }

    @Implementation
    protected void close() {
        if (mPage != null) {
            throw new IllegalStateException("Current page not finished!");
        }
        for (Bitmap bitmap : mPages) {
            bitmap.recycle();
        }
        mPages.clear();
        mClosed = true;
    }

    private void check(boolean noOpenPage) {
        if (mClosed) {
            throw new IllegalStateException("document is closed!");
        }
        if (noOpenPage && mPage != null) {
            throw new IllegalStateException("Current page not finished!");
        }
    }

    // Appends object number offsets.size() + 1: the dictionary, then the stream if any.
    private static void add(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] stream) throws IOException {
        offsets.add(pdf.size());
        pdf.write(bytes(offsets.size() + " 0 obj\n" + dict + (stream != null ? "\nstream\n" : "\n")));
        if (stream != null) {
            pdf.write(stream);
            pdf.write(bytes("\nendstream\n"));
        }
        pdf.write(bytes("endobj\n"));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
