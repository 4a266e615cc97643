package app.util;

import android.content.Context;
import android.content.res.Configuration;

import com.lorverex.billsapp.R;

import app.account.CompanyStore;
import app.account.PreferenceStore;
import app.invoice.Company;

/**
 * Static helpers shared by the whole app.
 */
public class AppUtils {
    public static final boolean DEBUG = false;
    public static final boolean debug = DEBUG;

    /** Large and extra-large screens (tablets) get the wider dialogs. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Whether this build offers taxes on bills (a build resource, R.bool.tax_enabled). */
    public static boolean isTaxEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.tax_enabled);
    }

    /** The selected company's country code, or defaultCode when it has none. */
    public static String getCountryCode(Context context, String defaultCode) {
        Company company = CompanyStore.getInstance(context).getSelectedCompany();
        return company != null && company.getCountryCode() != null ? company.getCountryCode() : defaultCode;
    }

    /**
     * Sets the selected company's country code; registered tells whether the server already has
     * it (the flag RegisterCountryCodeRequest sets once it has sent the code).
     */
    public static void setCountryCode(Context context, String countryCode, boolean registered) {
        CompanyStore companyStore = CompanyStore.getInstance(context);
        Company company = companyStore.getSelectedCompany();
        if (company != null) {
            companyStore.updateCountryCode(company.getPubtoken(), countryCode);
        }
        PreferenceStore.getInstance(context).putBoolean(context.getString(R.string.key_country_code_registered), registered);
    }
}
