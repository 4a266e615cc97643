package invoice;

import java.util.HashMap;

/**
 * One bill's GST figures: the taxable and nil-rated value of its lines, its CGST, SGST, IGST and
 * cess, every tax by name, the state code of the place of supply (0 when the bill names none) and
 * whether its taxes are input credit (a purchase bearing GST).
 */
public class BillTaxSummary {
    private final double taxable;
    private final double nilTaxable;
    private final double cgst;
    private final double sgst;
    private final double igst;
    private final double cess;
    private final HashMap<String, Double> itemTaxes;
    private final int stateCode;
    private final boolean itcEligible;

    public BillTaxSummary(double taxable, double nilTaxable, double cgst, double sgst, double igst, double cess,
                          HashMap<String, Double> itemTaxes, int stateCode, boolean itcEligible) {
        this.taxable = taxable;
        this.nilTaxable = nilTaxable;
        this.cgst = cgst;
        this.sgst = sgst;
        this.igst = igst;
        this.cess = cess;
        this.itemTaxes = itemTaxes;
        this.stateCode = stateCode;
        this.itcEligible = itcEligible;
    }

    public double getTaxable() {
        return taxable;
    }

    public double getNilTaxable() {
        return nilTaxable;
    }

    public double getCgst() {
        return cgst;
    }

    public double getSgst() {
        return sgst;
    }

    public double getIgst() {
        return igst;
    }

    public double getCess() {
        return cess;
    }

    public HashMap<String, Double> getItemTaxes() {
        return itemTaxes;
    }

    public int getStateCode() {
        return stateCode;
    }

    public boolean isItcEligible() {
        return itcEligible;
    }
}
