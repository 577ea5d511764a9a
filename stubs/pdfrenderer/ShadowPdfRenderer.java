/*
 * Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfRenderer and its Page), which
 * Robolectric, the Android host here, can't run: a Robolectric shadow, registered in
 * robolectric.properties. It reads the page objects of the file and their /MediaBox for the page
 * count and sizes; it draws nothing, so render() leaves the bitmap as it is.
 */
package pdfrenderer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer renderer;
    private ParcelFileDescriptor input;
    /** Each page's width and height in points. */
    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        Matcher inherited = MEDIA_BOX.matcher(pdf);
        boolean hasInherited = inherited.find();
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            String dict = object.group(1).split("stream", 2)[0];
            if (PAGE.matcher(dict).find()) {
                Matcher box = MEDIA_BOX.matcher(dict);
                // A page without its own box takes the page tree's.
                Matcher m = box.find() ? box : hasInherited ? inherited : null;
                pages.add(m == null ? new int[]{612, 792} : new int[]{
                        Math.round(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1))),
                        Math.round(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)))});
            }
        }
    }

    @Implementation
    protected int getPageCount() {
        return pages.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.size = pages.get(index);
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
