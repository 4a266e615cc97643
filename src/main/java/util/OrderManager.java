package util;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import app.dialogs.ItemEditDialog;
import app.invoice.BillLineItem;
import app.invoice.LineItem;

/**
 * Adds products to a bill's lines (the caller's list, changed in place) and tells the listener.
 */
public class OrderManager {
    private final ArrayList<BillLineItem> items;
    private final boolean inventory;
    private ChangeListener listener;

    public interface ChangeListener {
        void onOrderChanged(ArrayList<BillLineItem> items);
    }

    public OrderManager(Context context, boolean inventory, ArrayList items, int billType) {
        this.items = items;
        this.inventory = inventory;
    }

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    private void changed() {
        if (listener != null) {
            listener.onOrderChanged(items);
        }
    }

    /**
     * One more of the product: a line that has it already counts one more, else a new line at the
     * selling price (transaction type 0) or the purchase price (1). In inventory mode the new line's
     * editor opens (when a FragmentManager is given) so its stock batch can be chosen.
     */
    public void addItem(LineItem product, int transactionType, FragmentManager fragmentManager) {
        for (BillLineItem line : items) {
            if (product.getItemToken() != null && product.getItemToken().equals(line.getProductId())) {
                line.setQuantity(line.getQuantity() + 1);
                changed();
                return;
            }
        }
        final BillLineItem line = product.toDocumentItem(transactionType);
        line.setCost(product.getAmount());
        items.add(line);
        changed();
        if (inventory && fragmentManager != null) {
            ItemEditDialog editor = ItemEditDialog.newInstance(line, true);
            editor.setListener((saved, edited, batch) -> {
                int index = items.indexOf(line);
                if (saved && index >= 0) {
                    if (batch != null) {
                        edited.setBatch(batch.getName(), batch.getExpiryDate());
                    }
                    items.set(index, edited);
                    changed();
                }
            });
            editor.show(fragmentManager, "item_edit");
        }
    }
}
