package com.lorverex.billsapp.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Phone numbers as the number fields take them.
 */
public class PhoneFormatter {
    private PhoneFormatter() {
    }

    /** The national number of an international one ("+91-98765 43210" gives "9876543210"); others as they are. */
    public static String format(String number) {
        try {
            return PhoneNumberUtil.getInstance().getNationalSignificantNumber(PhoneNumberUtil.getInstance().parse(number, null));
        } catch (NumberParseException e) {
            return number;
        }
    }
}
