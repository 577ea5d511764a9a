/*
 * Renders each page of a PDF to a PNG at twice its point size and base64-encodes it into an inline
 * data image. The joined HTML is loaded into a WebView that stretches every picture to the view's
 * width. All pages are rendered up front in onCreate, on the main thread, and each page is closed
 * before the next one opens. If opening or rendering fails, the error is logged and the pages
 * finished so far are still shown.
 */
package us.dorviro.satsangbooks.screens.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import us.dorviro.satsangbooks.screens.R;

/**
 * Shows a decrypted PDF (extra "file") page by page as pictures in a WebView, titled with extra
 * "title".
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

        StringBuilder html = new StringBuilder("<html><body style=\"margin:0\">");
        File file = new File(getIntent().getStringExtra("file"));
        // Closing the renderer at the end of the try also closes the file descriptor it was given.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Pages are measured in points; twice that keeps text sharp on most screens.
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
                    // Rendering draws only the page content, so the bitmap is filled white first;
                    // otherwise untouched areas would stay transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // PNG is lossless and ignores the quality value; for example, a 612x792-point
                    // page becomes a 1224x1584-pixel image here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    // NO_WRAP keeps the base64 text on one line, as a data URL inside an attribute
                    // needs.
                    html.append("<img style=\"width:100%\" src=\"data:image/png;base64,")
                            .append(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).append("\">");
                }
            }
        } catch (IOException e) {
            Log.e("WebViewActivity", "PDF-> " + e.getMessage());
        }
        WebView webView = findViewById(R.id.webView);
        // The closing tags are added even after a failure, so the WebView always gets a complete
        // document, possibly with no images.
        webView.loadDataWithBaseURL(null, html.append("</body></html>").toString(), "text/html", "UTF-8", null);
    }
}
