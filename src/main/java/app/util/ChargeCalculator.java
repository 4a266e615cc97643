package app.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Sets the "value" of each tax entry from its "percent" on a base amount. For an item's taxes
 * (calculate) a type-0 tax is added on top of the base; type-1 taxes are included in it, so together they take
 * base * percent / (100 + sum of type-1 percents).
 */
public class ChargeCalculator {

    public void calculate(double base, JSONArray taxes) {
        if (taxes == null) {
            return;
        }
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(false);
        format.setRoundingMode(RoundingMode.HALF_UP);
        try {
            double includedPercent = 0;
            for (int i = 0; i < taxes.length(); i++) {
                JSONObject tax = taxes.getJSONObject(i);
                if (tax.getInt("type") == 1) {
                    includedPercent += tax.getDouble("percent");
                }
            }
            for (int i = 0; i < taxes.length(); i++) {
                JSONObject tax = taxes.getJSONObject(i);
                double percent = tax.getDouble("percent");
                double value = tax.getInt("type") == 1
                        ? base * percent / (100 + includedPercent)
                        : base * percent / 100;
                tax.put("value", format.format(value));
            }
        } catch (JSONException e) {
            if (AppUtils.DEBUG) e.printStackTrace();
        }
    }

    /** A bill's own taxes: type 0 is a percent of the base, type 1 a flat amount (held under "percent"). */
    public void calculateCharges(double base, JSONArray taxes) {
        if (taxes == null) {
            return;
        }
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(false);
        format.setRoundingMode(RoundingMode.HALF_UP);
        try {
            for (int i = 0; i < taxes.length(); i++) {
                JSONObject tax = taxes.getJSONObject(i);
                double percent = tax.getDouble("percent");
                tax.put("value", format.format(tax.getInt("type") == 1 ? percent : base * percent / 100));
            }
        } catch (JSONException e) {
            if (AppUtils.DEBUG) e.printStackTrace();
        }
    }
}
