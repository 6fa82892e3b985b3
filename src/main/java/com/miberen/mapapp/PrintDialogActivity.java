/*
 * Opens the system print dialog for the document in the launching intent and closes once printing
 * is over. The MIME type picks the path: image types go to PrintHelper, which scales the image to
 * fit the page, and any other type, or none, goes to PrintManager with the inner adapter. That
 * adapter copies the content stream unchanged into the file descriptor the framework provides.
 * Both paths call finish() from their completion callback, and a failure while starting the job is
 * logged, shown as a toast, and also ends the activity.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.support.v4.print.PrintHelper;
import android.widget.Toast;

import com.miberen.mapapp.util.AppLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the system print dialog for the document given as intent data: an image (e.g. a map
 * snapshot, "image/png") or a PDF ("application/pdf"). The extra "title" names the print job.
 * Finishes when the printing ends.
 */
public class PrintDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a restore the print dialog is already open.
        if (savedInstanceState != null) {
            // Returning here keeps a recreated activity from starting a second print job for the
            // same document.
            return;
        }

        final Uri uri = getIntent().getData();
        final String type = getIntent().getType();
        String title = getIntent().getStringExtra("title");
        // Without the extra, the job is named after the app.
        if (title == null) {
            title = getString(R.string.app_name);
        }
        // With no data URI there is nothing to print, so the activity ends before any print API is
        // touched.
        if (uri == null) {
            finish();
            return;
        }

        try {
            // Only the type string decides: "image/png" takes the bitmap path, while
            // "application/pdf" or a null type takes the document adapter.
            if (type != null && type.startsWith("image/")) {
                PrintHelper helper = new PrintHelper(this);
                helper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                // The activity stays open until this callback reports that the bitmap job has
                // ended.
                helper.printBitmap(title, uri, new PrintHelper.OnPrintFinishCallback() {
                    @Override
                    public void onFinish() {
                        finish();
                    }
                });
            } else {
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                // Passing null attributes leaves the page size and other settings to the
                // framework's defaults.
                printManager.print(title, new DocumentAdapter(uri, title), null);
            }
        } catch (Exception e) {
            AppLog.logException(e);
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Hands the PDF file to the print framework as it is.
     */
    private final class DocumentAdapter extends PrintDocumentAdapter {

        private final Uri uri;
        private final String name;

        DocumentAdapter(Uri uri, String name) {
            this.uri = uri;
            this.name = name;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle extras) {
            // A cancelled layout is reported as cancelled and produces no document info.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build();
            // Reports a changed layout only when the attributes differ, so the framework asks for
            // a new write only then; no page count is set.
            callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = getContentResolver().openInputStream(uri);
                out = new FileOutputStream(destination.getFileDescriptor());
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read() signals the end of the stream, checking for
                // cancellation before each write.
                while ((read = in.read(buffer)) > 0 && !cancellationSignal.isCanceled()) {
                    out.write(buffer, 0, read);
                }
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                } else {
                    // The file is passed on whole, so all pages are reported even if the user
                    // picked a page range.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }
            } catch (IOException e) {
                AppLog.logException(e);
                // A URI that cannot be opened also lands here, because FileNotFoundException is an
                // IOException.
                callback.onWriteFailed(e.getLocalizedMessage());
            } finally {
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
        }

        @Override
        public void onFinish() {
            // Called when the framework is done with the job, whether it was printed or cancelled,
            // and closes the activity.
            finish();
        }
    }
}
