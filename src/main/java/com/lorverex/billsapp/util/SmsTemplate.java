package com.lorverex.billsapp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an SMS. A template's pattern is the SMS text with {amount}, {bill_date} and {due_date} where
 * those values stand (spacing and case are free, text around it may differ); its identifier, when
 * set, must appear in the SMS. Without a template it only finds one-time codes.
 */
public class SmsTemplate {
    private static final Pattern FIELD = Pattern.compile("\\{(amount|bill_date|due_date)\\}");
    private static final String AMOUNT = "([0-9][0-9,]*(?:\\.[0-9]+)?)";
    private static final String DATE = "([0-9]{1,2}[-/. ][A-Za-z0-9]{1,9}[-/. ][0-9]{2,4})";
    private static final Pattern OTP_WORDS = Pattern.compile("(?i)\\b(otp|one[ -]?time|verification|code)\\b");
    private static final Pattern OTP = Pattern.compile("(?<![0-9])([0-9]{4,8})(?![0-9,]|\\.[0-9])");

    private final String identifier;
    private final String pattern;

    public SmsTemplate() {
        this(null, null, null);
    }

    /** The SMS is matched on its text; the sender is the one the template was made for. */
    public SmsTemplate(String sender, String identifier, String pattern) {
        this.identifier = identifier;
        this.pattern = pattern;
    }

    /** The one-time code an SMS carries (4 to 8 digits in a text that speaks of a code), or null. */
    public String extractOtp(String sms) {
        if (sms == null || !OTP_WORDS.matcher(sms).find()) {
            return null;
        }
        Matcher matcher = OTP.matcher(sms);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The values of an SMS that fits the template: "amount" (without grouping commas), "bill_date"
     * (today when the pattern has none) and "due_date" (the bill date when it has none), dates as
     * "yyyy-MM-dd HH:mm:ss"; null when it does not fit.
     */
    public HashMap<String, String> match(String sms) {
        if (sms == null || pattern == null || (identifier != null && !identifier.isEmpty()
                && !sms.toLowerCase(Locale.ROOT).contains(identifier.toLowerCase(Locale.ROOT)))) {
            return null;
        }
        StringBuilder regex = new StringBuilder();
        Matcher field = FIELD.matcher(pattern);
        int start = 0;
        while (field.find()) {
            regex.append(literal(pattern.substring(start, field.start())))
                    .append("amount".equals(field.group(1)) ? AMOUNT : DATE);
            start = field.end();
        }
        regex.append(literal(pattern.substring(start)));
        Matcher sm = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(sms);
        if (!sm.find()) {
            return null;
        }
        HashMap<String, String> values = new HashMap<>();
        field.reset();
        for (int group = 1; field.find(); group++) {
            String value = sm.group(group);
            values.put(field.group(1), "amount".equals(field.group(1)) ? value.replace(",", "") : toDate(value));
        }
        if (!values.containsKey("bill_date")) {
            values.put("bill_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        }
        if (!values.containsKey("due_date")) {
            values.put("due_date", values.get("bill_date"));
        }
        return values;
    }

    /** Literal text of the pattern: its words in order, any spacing between and around them. */
    private static String literal(String text) {
        StringBuilder regex = new StringBuilder("\\s*");
        for (String word : text.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                regex.append(Pattern.quote(word)).append("\\s*");
            }
        }
        return regex.toString();
    }

    /** A date as an SMS writes it (05-06-2024, 5/6/24, 05 Jun 2024, ...) as the app keeps dates; else as it is. */
    private static String toDate(String text) {
        String[] parts = text.split("[-/. ]");
        String format = (parts[1].matches("[0-9]+") ? "dd-MM-" : "dd-MMM-") + (parts[2].length() == 4 ? "yyyy" : "yy");
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
        parser.setLenient(false);
        try {
            Date date = parser.parse(parts[0] + "-" + parts[1] + "-" + parts[2]);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
        } catch (ParseException e) {
            return text;
        }
    }
}
