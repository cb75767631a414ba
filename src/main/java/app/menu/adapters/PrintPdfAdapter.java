package app.menu.adapters;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints the text as a single line on one page.
 */
public class PrintPdfAdapter extends PrintDocumentAdapter {
    public Activity activity;
    public String text;
    public PrintedPdfDocument pdfDocument;
    public PrintAttributes attributes;

    public PrintPdfAdapter(Activity context, String text) {
        activity = context;
        this.text = text;
    }

    /**
     * Keeps the page attributes that onWrite creates its document with. onWrite closes pdfDocument
     * and sets it to null, so each write, a preview or the print, has a document of its own.
     */
    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle extras) {

        // Keep the requested page attributes for the PdfDocument of each write
        attributes = newAttributes;

        // Respond to cancellation request
        if (cancellationSignal.isCanceled()) {
            layoutResultCallback.onLayoutCancelled();
            return;
        }

        // Return print information to print framework; the output is always a single page
        PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_output.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build();
        // Content layout reflow is complete
        layoutResultCallback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback) {
        // Create a new PdfDocument with the requested page attributes
        pdfDocument = new PrintedPdfDocument(activity, attributes);
        // Only page 0 is drawn. pageRanges is not read, and ALL_PAGES is reported as written.
        for (int i = 0; i < 1; i++) {
            // Start the current page
            PdfDocument.Page page = pdfDocument.startPage(i);

            // Respond to cancellation request
            if (cancellationSignal.isCanceled() ) {
                writeResultCallback.onWriteCancelled();
                pdfDocument.close();
                pdfDocument = null;
                return;
            }

            // Draw page content for printing
            Canvas canvas = page.getCanvas();
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(16);
            // Coordinates are in points of 1/72 inch: x 54 is 0.75 inch in, and the baseline is 1
            // inch down. drawText does not wrap, so long text runs off the page.
            canvas.drawText(text, 54, 72, paint);

            // Rendering is complete, so page can be finalized.
            pdfDocument.finishPage(page);
        }

        // Write PDF document to file
        try {
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            writeResultCallback.onWriteFailed(e.toString());
            return;
        } finally {
            // The document is closed and cleared on both success and failure.
            pdfDocument.close();
            pdfDocument = null;
        }
        writeResultCallback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
    }
}
