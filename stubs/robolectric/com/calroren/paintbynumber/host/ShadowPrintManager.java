// Stands in for the print spooler behind android.print.PrintManager, absent under Robolectric: one A4
// printer at 300 dpi writing each job as a PDF file into the folder named by the system property
// pbn.printer.output (default target/printer-output).
package com.calroren.paintbynumber.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    @Implementation
    protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        File dir = new File(System.getProperty("pbn.printer.output", "target/printer-output"));
        dir.mkdirs();
        String name = jobName.replaceAll("[^A-Za-z0-9._-]+", "_");
        File file = new File(dir, name + ".pdf");
        for (int i = 2; file.exists(); i++) {
            file = new File(dir, name + "-" + i + ".pdf");
        }
        final Job job = new Job(adapter, file);
        // The caller's attributes are ignored: layout always gets this fixed A4, colour, 300 dpi
        // setup, whereas the real print dialog starts from the passed attributes and lets the user
        // change them.
        PrintAttributes printer = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setResolution(new PrintAttributes.Resolution("300dpi", "300 dpi", 300, 300))
                .setMinMargins(new PrintAttributes.Margins(250, 250, 250, 250)).build();
        Bundle metadata = new Bundle();
        metadata.putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false);
        // Each step starts from the previous step's callback, which may come later.
        adapter.onStart();
        adapter.onLayout(null, printer, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                job.write();
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                job.end(false);
            }

            @Override
            public void onLayoutCancelled() {
                job.end(false);
            }
        }, metadata);
        // The real PrintManager returns the PrintJob it queued; this always returns null, even
        // when the file was written.
        return null;
    }

    private static class Job extends PrintDocumentAdapter.WriteResultCallback {
        private final PrintDocumentAdapter mAdapter;
        private final File mFile;
        private ParcelFileDescriptor mFd;

        Job(PrintDocumentAdapter adapter, File file) {
            mAdapter = adapter;
            mFile = file;
        }

        void write() {
            try {
                mFd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
            } catch (IOException e) {
                end(false);
                return;
            }
            mAdapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, mFd, new CancellationSignal(), this);
        }

        @Override
        public void onWriteFinished(PageRange[] pages) {
            end(true);
        }

        @Override
        public void onWriteFailed(CharSequence error) {
            end(false);
        }

        @Override
        public void onWriteCancelled() {
            end(false);
        }

        // A printed file stays; a failed or cancelled job's file is deleted.
        void end(boolean printed) {
            try {
                if (mFd != null) {
                    mFd.close();
                }
            } catch (IOException e) {
                printed = false;
            }
            if (!printed) {
                mFile.delete();
            }
            mAdapter.onFinish();
        }
    }
}
