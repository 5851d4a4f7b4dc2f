/*
 * Stands in for the Html2Pdf library (io.github.lucasfsc:html2pdf), which no registry serves.
 * Only the members the app calls. The conversion is handed to openhtmltopdf; jsoup first turns
 * the HTML, which need not be well-formed, into a W3C document. It runs on the calling thread,
 * and the callback is called on that thread before convertToPdf returns.
 */
package io.github.lucasfsc.html2pdf;

import android.content.Context;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class Html2Pdf {

    private String html;
    private File file;

    private Html2Pdf(String html, File file) {
        this.html = html;
        this.file = file;
    }

    public void convertToPdf(OnCompleteConversion onCompleteConversion) {
        try {
            OutputStream os = new FileOutputStream(file);
            try {
                PdfRendererBuilder builder = new PdfRendererBuilder();
                // Relative links (images, style sheets) are looked up in the PDF's folder.
                builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(html)), file.getParentFile().toURI().toString());
                builder.toStream(os);
                builder.run();
            } finally {
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onCompleteConversion.onFailed();
            return;
        }
        onCompleteConversion.onSuccess();
    }

    public interface OnCompleteConversion {
        void onSuccess();

        void onFailed();
    }

    public static class Companion {

        public static class Builder {
            private String html;
            private File file;

            // The library prints through a WebView, which needs the context; openhtmltopdf does not.
            public Builder context(Context context) {
                return this;
            }

            public Builder html(String html) {
                this.html = html;
                return this;
            }

            public Builder file(File file) {
                this.file = file;
                return this;
            }

            public Html2Pdf build() {
                return new Html2Pdf(html, file);
            }
        }
    }
}
