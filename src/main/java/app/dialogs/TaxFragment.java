/*
 * Edits GST rates (CGST, SGST, IGST), an inclusive or exclusive choice and an optional HSN code,
 * converting between form fields and a JSON array of tax objects. newInstance stores the array as
 * a string argument, onCreate parses it back into taxArray, and onCreateView binds the views,
 * configures amountFormat and then calls fillTaxes to copy the entries into the fields. Preset
 * buttons handled by onClick fill either the CGST/SGST pair or IGST. buildTaxes reads the fields
 * back and replaces taxArray with a new array, or null when no rate is positive; it needs the view
 * to exist, since the fields are only bound in onCreateView.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.lorverex.billsapp.R;
import app.invoice.Tax;
import app.util.AppUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxFragment extends Fragment implements OnClickListener {
  private EditText cgstField, sgstField, igstField, hsnField;
  private RadioButton inclusiveRadio, exclusiveRadio;

  private JSONArray taxArray;
  /**
   * US locale keeps '.' as the decimal separator on every device; fraction digits and rounding are
   * set in onCreateView, and grouping is switched off only while buildTaxes formats.
   */
  private NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);

  private boolean showHsn = false;

  /**
   * A Bundle cannot hold a JSONArray, so the array travels as its string form; null taxes store
   * null, which leaves taxArray null in onCreate.
   */
  public static TaxFragment newInstance(JSONArray taxes, boolean showHsn) {
    Bundle b = new Bundle();
    TaxFragment fragment = new TaxFragment();
    String json = (taxes != null) ? taxes.toString() : null;
    b.putString("taxes", json);
    b.putBoolean("showhsn", showHsn);
    fragment.setArguments(b);
    return fragment;
  }

  /**
   * Entries are matched by real_name; a name other than the three rates sets no field but still
   * sets the radio button and HSN. A later entry therefore overrides the tax type and HSN of
   * earlier ones, and an entry missing percent or type throws and is skipped.
   */
  private void fillTaxes() {
    if (taxArray == null || taxArray.length() <= 0) return;
    for (int i = 0; i < taxArray.length(); i++) {
      try {
        JSONObject t = taxArray.getJSONObject(i);
        String real_name = t.isNull("real_name") ? null : t.getString("real_name");
        double percent = t.getDouble("percent");
        int type = t.getInt("type");
        String hsn = t.isNull("hsncode") ? null : t.getString("hsncode");
        if (real_name == null) continue;
        switch (real_name) {
          case "IGST":
            igstField.setText(amountFormat.format(percent));
            break;
          case "SGST":
            sgstField.setText(amountFormat.format(percent));
            break;
          case "CGST":
            cgstField.setText(amountFormat.format(percent));
            break;
        }
        // type 0 selects the exclusive option, any other value the inclusive one
        RadioButton rb = (type == 0) ? exclusiveRadio : inclusiveRadio;
        rb.setChecked(true);
        hsnField.setText(hsn);
      } catch (JSONException e) {
        if (AppUtils.debug) e.printStackTrace();
      }
    }
  }

  /**
   * An empty or unparsable field stays 0 and is left out of the array; NumberFormat.parse reads
   * only a leading number, so "12abc" gives 12.
   */
  public JSONArray buildTaxes() {
    double cgst = 0, sgst = 0, igst = 0;
    try {
      sgst = amountFormat.parse(sgstField.getText().toString()).doubleValue();
    } catch (ParseException e) {
    }
    try {
      cgst = amountFormat.parse(cgstField.getText().toString()).doubleValue();
    } catch (ParseException e) {
    }
    try {
      igst = amountFormat.parse(igstField.getText().toString()).doubleValue();
    } catch (ParseException e) {
    }
    // Without grouping a rate of 1234.5 becomes "1234.50" rather than "1,234.50"; grouping is
    // restored before returning.
    amountFormat.setGroupingUsed(false);
    taxArray = new JSONArray();
    int taxType = 0;
    // With neither button checked the type stays 0, the exclusive value.
    if (inclusiveRadio.isChecked()) taxType = 1;
    else if (exclusiveRadio.isChecked()) taxType = 0;
    // The HSN text is attached to every tax, even when the HSN row is hidden.
    String hsn = hsnField.getText().toString();
    if (sgst > 0) {
      JSONObject tax = new Tax(null, "SGST", amountFormat.format(sgst), true, taxType, hsn).toJson();
      if (tax != null) taxArray.put(tax);
    }
    if (cgst > 0) {
      JSONObject tax = new Tax(null, "CGST", amountFormat.format(cgst), true, taxType, hsn).toJson();
      if (tax != null) taxArray.put(tax);
    }
    if (igst > 0) {
      JSONObject tax = new Tax(null, "IGST", amountFormat.format(igst), true, taxType, hsn).toJson();
      if (tax != null) taxArray.put(tax);
    }
    // Callers get null rather than an empty array when no rate is above zero.
    if (taxArray.length() == 0) taxArray = null;
    amountFormat.setGroupingUsed(true);
    return taxArray;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle b = getArguments();
    if (b != null) {
      // Malformed JSON leaves taxArray null, so fillTaxes then fills nothing.
      String json = b.getString("taxes", null);
      if (json != null)
        try {
          taxArray = new JSONArray(json);
        } catch (JSONException e) {
          taxArray = null;
        }
      showHsn = b.getBoolean("showhsn", false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.tax_layout, container, false);
    sgstField = v.findViewById(R.id.sgstField);
    cgstField = v.findViewById(R.id.cgstField);
    igstField = v.findViewById(R.id.igstField);
    inclusiveRadio = v.findViewById(R.id.inclusiveRadio);
    exclusiveRadio = v.findViewById(R.id.exclusiveRadio);
    LinearLayout hsnLayout = v.findViewById(R.id.hsnLayout);
    if (showHsn) hsnLayout.setVisibility(View.VISIBLE);
    else hsnLayout.setVisibility(View.GONE);
    hsnField = v.findViewById(R.id.hsnField);
    Button sgstButton;
    sgstButton = v.findViewById(R.id.zeroSGSTButton);
    sgstButton.setOnClickListener(this);
    sgstButton = v.findViewById(R.id.otherSGSTButton);
    sgstButton.setOnClickListener(this);
    sgstButton = v.findViewById(R.id.twoPointFiveSGSTButton);
    sgstButton.setOnClickListener(this);
    sgstButton = v.findViewById(R.id.sixSGSTButton);
    sgstButton.setOnClickListener(this);
    sgstButton = v.findViewById(R.id.sevenPointFiveSGSTButton);
    sgstButton.setOnClickListener(this);
    Button cgstButton;
    cgstButton = v.findViewById(R.id.zeroCGSTButton);
    cgstButton.setOnClickListener(this);
    cgstButton = v.findViewById(R.id.twoPointFiveCGSTButton);
    cgstButton.setOnClickListener(this);
    cgstButton = v.findViewById(R.id.sixCGSTButton);
    cgstButton.setOnClickListener(this);
    cgstButton = v.findViewById(R.id.otherCGSTButton);
    cgstButton.setOnClickListener(this);
    cgstButton = v.findViewById(R.id.sevenPointFiveCGSTButton);
    cgstButton.setOnClickListener(this);
    // Set before fillTaxes so stored rates display with two to three decimals, HALF_UP: 2.5 shows
    // as "2.50" and 0.1255 as "0.126".
    amountFormat.setMinimumFractionDigits(2);
    amountFormat.setMaximumFractionDigits(3);
    amountFormat.setRoundingMode(RoundingMode.HALF_UP);
    fillTaxes();
    return v;
  }

  // With CGST or SGST focused a rate goes to both of them, otherwise the combined rate goes to IGST.
  @Override
  public void onClick(View v) {
    Button b = (Button) v;
    int id = b.getId();
    // The button's own label is the rate, so every label must parse as a double; results are
    // written with String.valueOf, e.g. "6.0", not with amountFormat.
    double val = Double.parseDouble(b.getText().toString());
    switch (id) {
      case R.id.zeroSGSTButton:
      case R.id.twoPointFiveSGSTButton:
      case R.id.sixSGSTButton:
      case R.id.sevenPointFiveSGSTButton:
      case R.id.otherSGSTButton:
        if (cgstField.hasFocus() || sgstField.hasFocus()) {
          cgstField.setText(String.valueOf(val));
          sgstField.setText(String.valueOf(val));
          igstField.setText("");
        } else {
          cgstField.setText("");
          sgstField.setText("");
          // SGST-group labels are a per-part rate: with nothing focused, a label of 6 puts "12.0"
          // in IGST and clears both parts.
          igstField.setText(String.valueOf(val * 2));
        }
        break;
      case R.id.zeroCGSTButton:
      case R.id.twoPointFiveCGSTButton:
      case R.id.sixCGSTButton:
      case R.id.sevenPointFiveCGSTButton:
      case R.id.otherCGSTButton:
        if (cgstField.hasFocus() || sgstField.hasFocus()) {
          // CGST-group labels are a combined rate: a label of 12 with CGST focused puts "6.0" in
          // both CGST and SGST.
          cgstField.setText(String.valueOf(val / 2));
          sgstField.setText(String.valueOf(val / 2));
          igstField.setText("");
        } else {
          cgstField.setText("");
          sgstField.setText("");
          igstField.setText(String.valueOf(val));
        }
        break;
    }
  }
}
