package testsupport;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host has no print service: this print manager keeps what the app sends to print, the job name
 * and attributes (tests: @Config(shadows = PrintJobs.class)).
 */
@Implements(PrintManager.class)
public class PrintJobs {
    public static final List<String> NAMES = new ArrayList<>();
    public static final List<PrintAttributes> ATTRIBUTES = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        NAMES.add(printJobName);
        ATTRIBUTES.add(attributes);
        return null;
    }
}
