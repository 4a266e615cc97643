/*
 * Stand-in for the card-reader SDK's payment controller that the settings' card login opens (the
 * reader and its SDK can't be had). Own code, written from its one caller: it finds no reader and
 * says so.
 */
package payment;

import android.app.AlertDialog;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

/** Card login and payments through a card reader; here no reader is ever found. */
public class CardPaymentController {

    /** What the caller hears back; the stand-in has nothing to report. */
    public interface CardPaymentListener {
    }

    private final Context context;

    public CardPaymentController(Context context, Context themedContext, CardPaymentListener listener) {
        this.context = themedContext != null ? themedContext : context;
    }

    /** Shows that no card reader is connected. */
    public void show(FragmentManager fragmentManager) {
        new AlertDialog.Builder(context)
                .setTitle("Card reader")
                .setMessage("No card reader is connected.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
