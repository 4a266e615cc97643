package invoice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The lines of a bill and their total, as the bill-items page hands them to its host and gets
 * them back when a bill is opened again.
 */
public class ReportDialogFactory implements Serializable {
    private ArrayList items;
    private Double totalAmount;

    public ReportDialogFactory(ArrayList items, Double totalAmount) {
        update(items, totalAmount);
    }

    public void update(ArrayList items, Double totalAmount) {
        this.items = items;
        this.totalAmount = totalAmount;
    }

    public Collection getItems() {
        return items;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }
}
