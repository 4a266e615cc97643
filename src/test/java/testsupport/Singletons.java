/*
 * Clears the app's process-wide state before each test in three steps. It first calls
 * DatabaseHelper's own reset, then swaps FileProvider's static sCache for an empty map, then sets
 * to null every static, non-final, non-primitive field of each class named in the list. The
 * classes are named as strings, so a name that no longer loads makes Class.forName throw, and
 * reset fails with IllegalStateException instead of skipping it. Final and primitive statics keep
 * their values from one test to the next.
 */
package testsupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app's stores are process-wide singletons; Robolectric gives every test a new application
 * and data folder, so each test starts by dropping the instances the last one made.
 */
public final class Singletons {
    private Singletons() {
    }

    public static void reset() {
        // This runs before the loop below nulls DatabaseHelper's static fields, so it still sees
        // the objects the last test left there.
        app.storage.DatabaseHelper.reset();
        String[] names = {"app.storage.DatabaseHelper", "app.storage.SettingsStore", "app.storage.TaxStore",
                "app.storage.SmsPurchaseStore", "app.storage.SyncErrorStore", "app.storage.UserInfoStore",
                "app.account.CompanyStore", "app.account.PreferenceStore", "analytics.Analytics",
                "app.storage.BillDatabase", "app.storage.CompanyMessageStore", "app.storage.CustomerRepository",
                "app.storage.InventoryStore", "app.storage.DeliveryStatusStore", "app.storage.EventRepository",
                "app.storage.OrderStore", "app.storage.ProfileStore", "app.remote.JsonHttpClient",
                "app.storage.ProductRepository", "app.storage.ProductImageStore", "app.storage.PurchaseDatabase",
                "app.storage.CategoryRepository", "app.storage.LogoCache", "app.storage.SyncTracker",
                "storage.BadgeStore", "storage.ApiUsageStore", "storage.PaymentRepository",
                "com.lorverex.billsapp.storage.ReminderStore",
                "com.lorverex.billsapp.data.PendingNotificationDao", "com.lorverex.billsapp.storage.PendingStore",
                "app.storage.SyncStatusStore"};
        try {
            // FileProvider keeps the folders of each authority, and every test has its own
            Field folders = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
            folders.setAccessible(true);
            // A new empty map means no authority's folders resolved against the last test's data
            // folder can be found again.
            folders.set(null, new java.util.HashMap<>());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (String name : names) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    // The checks are needed because Field.set on a static final field throws
                    // IllegalAccessException, and setting a primitive field to null throws
                    // IllegalArgumentException, which this catch would not handle.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        // The receiver is null because the field is static.
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
