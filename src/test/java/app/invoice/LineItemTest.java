/*
 * Checks LineItem's money arithmetic and its Parcel round trip on Robolectric. Each test builds an
 * item through the item helper, which fixes every constructor field except rate and amount. Tax
 * lists come from the taxes helper, whose type argument picks the kind of tax. The first test
 * covers the rate side: a percent discount, then taxes added on the discounted rate. The second
 * covers the amount side: a tax included in the amount and how discounts are accepted or cleared.
 * The third writes an item to a Parcel and reads it back.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineItemTest {

    /**
     * Builds one Tax per percent string, all of the given type, and answers their JSON forms in
     * the same order, so a call with "5" and "12" gives two entries named "T5" and "T12".
     */
    private static JSONArray taxes(int type, String... percents) throws Exception {
        JSONArray array = new JSONArray();
        for (String percent : percents) {
            array.put(new Tax(null, "T" + percent, percent, true, type, null).toJson());
        }
        return array;
    }

    /**
     * Ordinal 3, version 2, timestamp 77 and barcode "890" are fixed here, and the parcel test
     * asserts exactly these values on the copy.
     */
    private static LineItem item(double rate, double amount) {
        return new LineItem("C1", "Box", rate, "pcs", null, null, "tok", "desc", "4819", false,
                amount, null, null, false, "890", 3, 2, 77L);
    }

    @Test
    public void rateSideAppliesDiscountThenAddedTaxes() throws Exception {
        LineItem item = item(200, 0);
        // Type 1 with value 10 acts as a percentage: 10% of 200 gives the 20 asserted next.
        item.applyRateDiscount(1, 10);
        assertEquals(20.0, item.getRateDiscountValue(), 0.001);
        // Type 0 taxes are the ones added on top of the rate, so getRateValueSum(false) counts
        // them: 5% of 180 is 9 and 12% of 180 is 21.6, which sum to 30.6.
        item.setRateTax(taxes(0, "5", "12"));
        // the taxes are worked out on the discounted rate, 180
        assertEquals(30.6, item.getRateValueSum(false), 0.001);
        // 234 is 200 plus 17% of 200, so this figure is taken on the rate before the discount.
        assertEquals(234.0, item.getRateWithTax(), 0.001);
        // a new rate moves the percent discount and the tax values with it
        item.setRate(100.0);
        // With rate 100 the 10% discount becomes 10, and 17% of the discounted 90 gives 15.3.
        assertEquals(10.0, item.getRateDiscountValue(), 0.001);
        assertEquals(15.3, item.getRateValueSum(false), 0.001);
    }

    @Test
    public void amountSideDeductsIncludedTaxesAndClearsBadDiscounts() throws Exception {
        LineItem item = item(0, 118);
        // Type 1 marks the tax as included in the amount: 118 minus 118 / 1.18 leaves the 18
        // asserted next.
        item.setAmountTax(taxes(1, "18"));
        // an 18% tax included in 118 is 18
        assertEquals(18.0, item.getAmountValueSum(true), 0.001);
        // No tax is added on top, so the sum of added taxes stays 0.
        assertEquals(0.0, item.getAmountValueSum(false), 0.001);
        // The deductions are the 118 amount less its 18 of included tax.
        assertEquals(100.0, item.getAmountDeductions(), 0.001);

        // Type 2 takes the value as a flat sum, so the discount value equals the 18 passed in.
        item.applyAmountDiscount(2, 18);
        assertEquals(18.0, item.getAmountDiscountValue(), 0.001);
        // After a type 3 call the amount discount reads as null, so the earlier 18 discount does
        // not survive either.
        item.applyAmountDiscount(3, 5);
        assertNull(item.getAmountDiscount());
    }

    @Test
    public void parcelRoundTripKeepsEveryField() throws Exception {
        LineItem item = item(50, 60);
        // A rate tax and an amount discount are set so the round trip carries nested data as well
        // as plain fields.
        item.setRateTax(taxes(0, "5"));
        item.applyAmountDiscount(1, 10);
        item.setPublished(true);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read must start where the write began, so the position is rewound to 0 before
        // CREATOR reads.
        parcel.setDataPosition(0);
        LineItem copy = LineItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(item.getName(), copy.getName());
        assertEquals(50.0, copy.getRate(), 0);
        assertEquals(60.0, copy.getAmount(), 0);
        assertEquals(item.getRateTax(), copy.getRateTax());
        assertEquals(item.getAmountDiscount(), copy.getAmountDiscount());
        assertEquals(3, copy.getOrdinal());
        assertEquals(2, copy.getVersion());
        assertEquals(77L, copy.getTimestamp());
        assertEquals(true, copy.isPublished());
        assertEquals("890", copy.getBarcode());
        // JSONObject has no value equality, so the two price objects are compared as printed text,
        // with the original reparsed first so both strings come from freshly built objects.
        assertEquals(new JSONObject(item.getPriceJson().toString()).toString(), copy.getPriceJson().toString());
    }
}
