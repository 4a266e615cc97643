package app.util;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Locale;

/**
 * Telephone numbers as the app stores and shows them (libphonenumber). A number typed without its
 * country code is read in the selected company's country, else the device's.
 */
public class BillUrlEncoder {
    private static final PhoneNumberUtil PHONES = PhoneNumberUtil.getInstance();

    private BillUrlEncoder() {
    }

    private static String format(String number, Context context, PhoneNumberFormat format) {
        if (number == null) {
            return null;
        }
        String region = AppUtils.getCountryCode(context, Locale.getDefault().getCountry());
        try {
            PhoneNumber parsed = PHONES.parse(number, region.toUpperCase(Locale.US));
            if (!PHONES.isValidNumber(parsed)) {
                return null;
            }
            return PHONES.format(parsed, format);
        } catch (NumberParseException e) {
            return null;
        }
    }

    /** The typed number in E.164 form (+919876543210), or null when it is no telephone number. */
    public static String resolve(String number, Context context) {
        return format(number, context, PhoneNumberFormat.E164);
    }

    public static String formatPhoneNumber(String number, Context context) {
        return resolve(number, context);
    }

    /** The number for display, in international form (+91 98765 43210), or null. */
    public static String formatPhone(String number, Context context) {
        return format(number, context, PhoneNumberFormat.INTERNATIONAL);
    }

    /** Whether the text is a valid telephone number with its country code (E.164). */
    public static boolean isValidCode(String number) {
        if (number == null || !number.startsWith("+")) {
            return false;
        }
        try {
            return PHONES.isValidNumber(PHONES.parse(number, null));
        } catch (NumberParseException e) {
            return false;
        }
    }

    public static boolean isValidUrl(String number) {
        return isValidCode(number);
    }

    /** The local customer id a shared id stands for: the id itself, trimmed; null when there is none. */
    public static String decodeId(String id, Context context) {
        return id == null || id.trim().isEmpty() ? null : id.trim();
    }
}
