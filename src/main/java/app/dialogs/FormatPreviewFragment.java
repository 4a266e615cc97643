/*
 * Builds an HTML preview of a bill and shows it in a WebView made in code. buildPage finds the
 * template named in the arguments in the assets JSON. It takes the settings from the "data"
 * argument, or from the template itself through fromTemplate when that is absent. render then
 * writes the page: styles, heading, dates, the column table, totals, and optional blocks each
 * gated by a settings flag. A missing template or any JSON error yields a one-line page with the
 * preview_no_format text instead.
 */
package app.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.FingerPaintActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import app.invoice.ColumnItem;
import app.invoice.ReceiptSettings;
import app.util.AppUtils;

/**
 * Shows how a bill looks in a format: the named template from assets/templates_settings.json,
 * with the settings in "data" (ReceiptSettings JSON) over it, drawn as a page in a WebView.
 * billType picks the heading (1 invoice, 2 bill, 3 quotation); with sample set, the table is
 * filled with sample lines, otherwise only its headings show.
 */
public class FormatPreviewFragment extends Fragment {
    private static final String ARG_TYPE = "bill_type";
    private static final String ARG_FORMAT = "format";
    private static final String ARG_DATA = "data";
    private static final String ARG_SAMPLE = "sample";
    /** Sample lines: quantity, rate, discount per unit, tax percent. */
    private static final double[][] SAMPLE_LINES = {{2, 150, 10, 18}, {1.5, 80, 0, 5}};

    public static FormatPreviewFragment newInstance(int billType, String format, String data, boolean sample) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, billType);
        args.putString(ARG_FORMAT, format);
        args.putString(ARG_DATA, data);
        args.putBoolean(ARG_SAMPLE, sample);
        FormatPreviewFragment fragment = new FormatPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout is inflated; this WebView is the fragment's whole view.
        WebView webView = new WebView(requireContext());
        webView.setId(R.id.format_preview_web);
        // The page is built entirely in memory and the signature is inlined as a data URI, so it
        // needs no base URL.
        webView.loadDataWithBaseURL(null, buildPage(), "text/html", "utf-8", null);
        return webView;
    }

    private JSONObject findTemplate(String name) {
        try (InputStream is = requireContext().getAssets().open("templates_settings.json")) {
            // The asset is read in a single call and decoded as UTF-8 from the count of bytes
            // actually read.
            byte[] buffer = new byte[is.available()];
            int read = is.read(buffer);
            JSONArray templates = new JSONObject(new String(buffer, 0, read, "UTF-8")).getJSONArray("templates");
            for (int i = 0; i < templates.length(); i++) {
                // The first template whose name matches wins. A null format name matches none, so
                // the page falls back to the no-format text.
                if (templates.getJSONObject(i).getString("name").equals(name)) {
                    return templates.getJSONObject(i);
                }
            }
        } catch (IOException | JSONException e) {
            if (AppUtils.DEBUG) e.printStackTrace();
        }
        return null;
    }

    /** The template's own settings, in the form the caller's "data" takes. */
    private static ReceiptSettings fromTemplate(JSONObject t) throws JSONException {
        // Headings are keyed by item_name, while on/off and order are keyed by item_key, the same
        // keys render uses to look them up.
        HashMap names = new HashMap(), values = new HashMap(), orders = new HashMap();
        JSONArray columns = t.getJSONArray("columns");
        for (int c = 0; c < columns.length(); c++) {
            JSONObject col = columns.getJSONObject(c);
            names.put(col.getString("item_name"), col.getString("display_name"));
            values.put(col.getString("item_key"), col.getBoolean("item_value"));
            orders.put(col.getString("item_key"), col.getInt("order"));
        }
        return new ReceiptSettings(names, values, orders, t.getBoolean("logo_watermark"),
                t.getBoolean("paid_icon"), t.getBoolean("due_date"), t.getBoolean("paid_date"),
                t.getBoolean("valid_date"), t.getString("bg_color"), t.getString("title_color"),
                t.getString("date_format"), t.getBoolean("self_sign"), t.getBoolean("receiver_sign"),
                t.getBoolean("tax_summary"), t.getString("header_size"), t.getString("text_size"),
                t.getString("language"), t.getBoolean("amount_in_words"), t.getString("fraction"),
                t.getString("decimals"), t.getBoolean("payment_summary"), t.getBoolean("show_total_save"),
                t.getBoolean("show_qr_code"));
    }

    private String buildPage() {
        Bundle args = requireArguments();
        JSONObject template = findTemplate(args.getString(ARG_FORMAT));
        if (template == null) {
            return "<html><body><p>" + TextUtils.htmlEncode(getString(R.string.preview_no_format)) + "</p></body></html>";
        }
        try {
            String data = args.getString(ARG_DATA);
            // The caller's data takes precedence. Without it the template's own settings are used,
            // and render's fallbacks to template values then change nothing.
            ReceiptSettings s = data != null ? new ReceiptSettings(new JSONArray(data)) : fromTemplate(template);
            return render(template.getJSONArray("columns"), s, args.getInt(ARG_TYPE), args.getBoolean(ARG_SAMPLE));
        } catch (JSONException e) {
            if (AppUtils.DEBUG) e.printStackTrace();
            return "<html><body><p>" + TextUtils.htmlEncode(getString(R.string.preview_no_format)) + "</p></body></html>";
        }
    }

    /**
     * "Small" gives the base size, "Large" base + 4, and anything else, null included, base + 2.
     * Text is therefore 12, 14 or 16 px and the heading 18, 20 or 22 px.
     */
    private static int pixels(String size, int small) {
        if ("Small".equals(size)) return small;
        if ("Large".equals(size)) return small + 4;
        return small + 2;
    }

    private static String number(double value, String places) {
        // A null places string means 2 decimals; otherwise it is parsed as a digit count, so "3"
        // turns 2.5 into "2.500".
        int digits = places == null ? 2 : Integer.parseInt(places);
        return String.format(Locale.US, "%." + digits + "f", value);
    }

    private String render(JSONArray templateColumns, ReceiptSettings s, int billType, boolean sample)
            throws JSONException {
        // the printed columns: headings by name, on/off and order by key, template values by default
        ArrayList<ColumnItem> columns = new ArrayList<>();
        for (int c = 0; c < templateColumns.length(); c++) {
            JSONObject col = templateColumns.getJSONObject(c);
            String key = col.getString("item_key"), name = col.getString("item_name");
            // Each setting is used only when it has the expected type: a non-null heading, a
            // Number order, a Boolean on/off. Otherwise the template column's own value applies.
            Object shown = s.getItemValues().get(key), order = s.getItemOrders().get(key), heading = s.getDisplayNames().get(name);
            ColumnItem item = new ColumnItem(key, name, heading != null ? heading.toString() : col.getString("display_name"),
                    order instanceof Number ? ((Number) order).intValue() : col.getInt("order"),
                    shown instanceof Boolean ? (Boolean) shown : col.getBoolean("item_value"));
            // Disabled columns are dropped here, so they get neither a heading nor cells.
            if (item.isEnabled()) columns.add(item);
        }
        // Columns are sorted by ascending order. Collections.sort is stable, so columns with equal
        // orders keep their template order.
        Collections.sort(columns, (a, b) -> a.getOrder() - b.getOrder());

        String[] titles = getResources().getStringArray(R.array.preview_bill_titles);
        // billType is clamped into the title array: 0 or below gives the first title, and anything
        // past its length gives the last.
        String title = titles[Math.max(0, Math.min(titles.length - 1, billType - 1))];
        // A null date format falls back to dd/MM/yyyy; every pattern is applied with the US
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(s.getDateFormat() != null ? s.getDateFormat() : "dd/MM/yyyy", Locale.US);
        Calendar day = Calendar.getInstance();

        StringBuilder html = new StringBuilder();
        html.append("<html lang=\"").append(s.getLanguage()).append("\"><head><style>")
                .append("body{background:").append(s.getBgColor()).append(";font-size:").append(pixels(s.getTextSize(), 12)).append("px}")
                .append("h1{background:").append(s.getTitleColor()).append(";font-size:").append(pixels(s.getHeaderSize(), 18)).append("px}")
                .append("table{width:100%;border-collapse:collapse}td,th{border:1px solid #999}")
                .append("</style></head><body>");
        if (s.isLogoWatermark()) html.append("<div class=\"watermark\">").append(getString(R.string.preview_logo)).append("</div>");
        html.append("<h1>").append(TextUtils.htmlEncode(title)).append("</h1>");
        if (s.isPaidIcon()) html.append("<div class=\"paid\">").append(getString(R.string.preview_paid)).append("</div>");
        html.append("<p class=\"date\">").append(getString(R.string.preview_date, dateFormat.format(day.getTime()))).append("</p>");
        if (s.isPaidDate()) html.append("<p class=\"paid_date\">").append(getString(R.string.preview_paid_date, dateFormat.format(day.getTime()))).append("</p>");
        // day is moved in place, so the due date is 15 days after today and the valid date 30 days
        // after it.
        day.add(Calendar.DATE, 15);
        if (s.isDueDate()) html.append("<p class=\"due_date\">").append(getString(R.string.preview_due_date, dateFormat.format(day.getTime()))).append("</p>");
        day.add(Calendar.DATE, 15);
        if (s.isValidDate()) html.append("<p class=\"valid_date\">").append(getString(R.string.preview_valid_date, dateFormat.format(day.getTime()))).append("</p>");

        html.append("<table><tr>");
        for (ColumnItem column : columns) html.append("<th>").append(TextUtils.htmlEncode(column.getDisplayName())).append("</th>");
        html.append("</tr>");
        double total = 0, saved = 0, tax = 0;
        // sample is part of the loop condition, so with it false the table has only headings and
        // every total stays 0.
        for (int i = 0; sample && i < SAMPLE_LINES.length; i++) {
            double[] line = SAMPLE_LINES[i];
            // The discount is per unit and comes off the rate before the quantity is applied,
            // which makes the tax apply to the discounted amount.
            double net = line[0] * (line[1] - line[2]);
            double lineTax = net * line[3] / 100;
            total += net + lineTax;
            saved += line[0] * line[2];
            tax += lineTax;
            html.append("<tr>");
            for (ColumnItem column : columns) {
                String cell;
                switch (column.getKey()) {
                    case "sno": cell = String.valueOf(i + 1); break;
                    case "item": cell = getString(R.string.preview_sample_item, i + 1); break;
                    case "hsn": cell = String.valueOf(1001 + i); break;
                    case "qty": cell = number(line[0], s.getFraction()); break;
                    case "rate": cell = number(line[1], s.getDecimals()); break;
                    // The discount cell shows the line's whole discount: 2 × 10 = 20.00 on the
                    // first sample line.
                    case "discount": cell = number(line[0] * line[2], s.getDecimals()); break;
                    // Tax shows as a whole percent, such as "18%", whatever decimals the settings
                    // ask for.
                    case "tax": cell = number(line[3], "0") + "%"; break;
                    case "amount": cell = number(net + lineTax, s.getDecimals()); break;
                    // Unknown keys get an empty cell, so each row keeps one cell per heading.
                    default: cell = "";
                }
                html.append("<td>").append(cell).append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</table><p class=\"total\">").append(getString(R.string.preview_total, number(total, s.getDecimals()))).append("</p>");
        if (s.isTaxSummary()) html.append("<p class=\"tax_summary\">").append(getString(R.string.preview_tax_summary, number(tax, s.getDecimals()))).append("</p>");
        // Only the floored whole part is spelled out: 456.4 becomes "four hundred fifty-six".
        if (s.isAmountInWords()) html.append("<p class=\"amount_in_words\">").append(getString(R.string.preview_amount_in_words, words((long) Math.floor(total)))).append("</p>");
        if (s.isShowTotalSave()) html.append("<p class=\"total_save\">").append(getString(R.string.preview_total_saved, number(saved, s.getDecimals()))).append("</p>");
        // The total and zero are passed as the two figures of the payment summary text.
        if (s.isPaymentSummary()) html.append("<p class=\"payment_summary\">").append(getString(R.string.preview_payment_summary, number(total, s.getDecimals()), number(0, s.getDecimals()))).append("</p>");
        if (s.isShowQrCode()) html.append("<div class=\"qr\">").append(getString(R.string.preview_qr_code)).append("</div>");
        // The saved signature image, if any, goes before the self-sign label.
        if (s.isSelfSign()) html.append("<p class=\"self_sign\">").append(signature()).append(getString(R.string.preview_self_sign)).append("</p>");
        if (s.isReceiverSign()) html.append("<p class=\"receiver_sign\">").append(getString(R.string.preview_receiver_sign)).append("</p>");
        return html.append("</body></html>").toString();
    }

    /** The signature drawn in the settings (FingerPaintActivity) as an image over the line; none when not saved. */
    private String signature() {
        File file = new File(requireContext().getFilesDir(), FingerPaintActivity.SIGNATURE_FILE);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // The whole file is read into memory. A missing file throws an IOException, which
            // gives an empty string, so the label shows without an image.
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            return "<img class=\"signature\" src=\"data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"><br>";
        } catch (IOException e) {
            return "";
        }
    }

    private static final String[] ONES = {"zero", "one", "two", "three", "four", "five", "six", "seven",
            "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
            "eighty", "ninety"};

    /** A whole amount in English words, e.g. 1234 is "one thousand two hundred thirty-four". */
    static String words(long n) {
        // Below 20 a number indexes ONES directly. Below 100 the tens word and units are joined
        // with a hyphen, so 45 gives "forty-five". Larger numbers recurse on quotient and
        // remainder, and a zero remainder adds nothing: 1000000 gives "one million".
        if (n < 20) return ONES[(int) n];
        if (n < 100) return TENS[(int) (n / 10)] + (n % 10 != 0 ? "-" + ONES[(int) (n % 10)] : "");
        if (n < 1000) return ONES[(int) (n / 100)] + " hundred" + (n % 100 != 0 ? " " + words(n % 100) : "");
        if (n < 1000000) return words(n / 1000) + " thousand" + (n % 1000 != 0 ? " " + words(n % 1000) : "");
        // Millions are the largest unit, so 2000000000 reads "two thousand million".
        return words(n / 1000000) + " million" + (n % 1000000 != 0 ? " " + words(n % 1000000) : "");
    }
}
