/*
 * Gives the system print dialog a one-page placeholder PDF. onLayout always reports one page, and
 * onWrite writes a single blank page to the destination pipe. If writing fails,
 * VoucherPrintSpool.clear is called before the failure is reported.
 */
package net.pribeto.android;

import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

/**
 * Adapter cetak sistem. Spool PDF di {@link VoucherPrintSpool};
 * cetak thermal lewat {@link PribetoPrintService} (RawBT PDF pipeline di service).
 */
public final class PribetoVoucherPrintAdapter extends PrintDocumentAdapter {
    private PrintAttributes currentAttributes;

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle extras) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // Keeps the old attributes when the framework passes no new ones.
        currentAttributes = newAttributes != null ? newAttributes : oldAttributes;
        PrintDocumentInfo info = new PrintDocumentInfo
            .Builder("PribeTo-Voucher.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(1)
            .build();
        // Reports a layout change only when new attributes are given and differ from the old ones,
        // so an unchanged re-layout is not marked as changed.
        callback.onLayoutFinished(info, newAttributes != null && !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            return;
        }
        // A null destination is reported through the callback as a failed write instead of
        // throwing.
        if (destination == null) {
            callback.onWriteFailed("Pipe cetak kosong");
            return;
        }
        try {
            // Isi PDF minimal satu halaman kosong; cetak sebenarnya lewat print service.
            writeStubPdf(destination);
            callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
        } catch (Throwable t) {
            VoucherPrintSpool.clear();
            String msg = t.getMessage();
            callback.onWriteFailed(msg == null ? "Stub PDF gagal" : msg);
        }
    }

    /**
     * Draws one page of 595 by 842 points filled white. The stream is closed by try-with-resources
     * after writing, and the document is closed in finally even when writing fails.
     */
    private static void writeStubPdf(ParcelFileDescriptor destination) throws Exception {
        PdfDocument pdf = new PdfDocument();
        try {
            PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
            PdfDocument.Page page = pdf.startPage(pi);
            page.getCanvas().drawColor(Color.WHITE);
            pdf.finishPage(page);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(destination.getFileDescriptor())) {
                pdf.writeTo(fos);
                fos.flush();
            }
        } finally {
            pdf.close();
        }
    }
}
