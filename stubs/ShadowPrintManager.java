/*
 * STAND-IN, not the app's code: the Android print spooler and printers belong to the device, and
 * Robolectric's host has none (PrintManager.print returns nothing there). This Robolectric shadow
 * takes a print job as the spooler would: it records the job's name and lays out the document
 * the app hands over, then reports what was laid out.
 */
package stubs;

import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    /** The names of the jobs taken, oldest first. */
    public static final List<String> jobNames = new ArrayList<>();
    /** What the last document's layout reported, null when it had no adapter or failed. */
    public static PrintDocumentInfo lastLayout;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobNames.add(printJobName);
        lastLayout = null;
        if (documentAdapter != null) {
            PrintAttributes page = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("standin", "stand-in", 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();
            documentAdapter.onStart();
            documentAdapter.onLayout(null, page, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    lastLayout = info;
                }
            }, null);
            documentAdapter.onFinish();
        }
        return null;
    }
}
