package com.tortavio.pdfcreator.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a PDF with one page per view. Each view is laid out at the page size, drawn into a
 * bitmap and placed as a JPEG picture filling its page (one px is one pt), with OpenPDF.
 */
public class PDFGenerator {

    private static PDFGenerator instance;

    /**
     * The generator keeps no state of its own, so one shared instance serves all callers.
     */
    public static synchronized PDFGenerator getInstance() {
        if (instance == null) {
            instance = new PDFGenerator();
        }

        return instance;
    }

    public void createPDFDocument(OutputStream os, int pageWidth, int pageHeight, View... views) throws IOException {
        // Zero margins so each picture can cover its whole page.
        Document document = new Document(new Rectangle(pageWidth, pageHeight), 0, 0, 0, 0);

        try {
            PdfWriter.getInstance(document, os);
            document.open();

            for (View view : views) {
                // One new page per view, so n views give n pages.
                document.newPage();
                Image image = Image.getInstance(drawPage(view, pageWidth, pageHeight));
                image.scaleAbsolute(pageWidth, pageHeight);
                image.setAbsolutePosition(0, 0);
                document.add(image);
            }
        } catch (DocumentException e) {
            // Callers handle a single exception type.
            throw new IOException(e);
        } finally {
            // Runs on failure too.
            document.close();
        }
    }

    /**
     * A flipper lays out only its shown child, so each view is measured and laid out here.
     */
    private byte[] drawPage(View view, int pageWidth, int pageHeight) {
        // EXACTLY makes the view take the page size whatever its layout params say.
        view.measure(View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, pageWidth, pageHeight);
        // Four bytes per pixel: a 595 x 842 page takes about 2 MB.
        Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // JPEG keeps no alpha, so transparent parts are filled white first.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Frees the pixels before the next page allocates its own.
        bitmap.recycle();
        return jpeg.toByteArray();
    }
}
