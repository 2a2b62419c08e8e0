// Stand-in for printing (a printer is a device): PrintManager takes each job, keeps its name and
// attributes, and runs its adapter through start, layout, write (into a file) and finish, as the
// print spooler would.
package com.velrotro.pitverasg.stubs;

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
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** One entry a job: its name and the attributes it asked for. */
    public static final List<Object[]> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        jobs.add(new Object[] {name, attributes});
        CancellationSignal signal = new CancellationSignal();
        // Here the adapter's whole start, layout, write and finish cycle runs synchronously inside
        // print. The platform instead hands the job to the print spooler, which calls the adapter
        // later.
        adapter.onStart();
        adapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try {
                    File output = File.createTempFile("print-", ".pdf");
                    output.deleteOnExit();
                    ParcelFileDescriptor destination = ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_READ_WRITE);
                    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, signal, new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] pages) {
                            // The spooler closes the destination once the write is done.
                            try { destination.close(); } catch (IOException e) { throw new UncheckedIOException(e); }
                            adapter.onFinish();
                        }
                    });
                } catch (IOException e) { throw new UncheckedIOException(e); }
            }
        }, new Bundle());
        return null;
    }

    public static void reset() { jobs.clear(); }
}
