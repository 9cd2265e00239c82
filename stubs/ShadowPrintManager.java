/*
 * STAND-IN, not the app's code: the Android print spooler and printers belong to the device, and
 * Robolectric's host has none (PrintManager.print returns nothing there). This Robolectric shadow
 * takes a print job as the spooler would and records the job's name; it prints nothing.
 */
package stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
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

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobNames.add(printJobName);
        return null;
    }
}
