package testsupport;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The host has no print service; this keeps the print jobs the app asks for, by name and paper
 * (tests: @Config(shadows = Prints.class)).
 */
@Implements(PrintManager.class)
public class Prints {
    private static final List<String> JOBS = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        synchronized (JOBS) {
            JOBS.add(printJobName + " on " + attributes.getMediaSize().getId());
        }
        return null;
    }

    /** The jobs asked for since the last call ("name on ISO_A4"); the list is emptied. */
    public static List<String> take() {
        synchronized (JOBS) {
            List<String> jobs = new ArrayList<>(JOBS);
            JOBS.clear();
            return jobs;
        }
    }
}
