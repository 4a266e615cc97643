/*
 * Tests the delivery and pickup flags and the serving-area form of profile prof-1, using Jobs and
 * Geocoding as Robolectric shadows. Geocoding.ADDRESSES supplies geocoder results, and Jobs.take
 * hands over queued work Intents. setUp signs in, saves prof-1 locally and on the server, makes it
 * the current profile and adds the category "Tiffin". Tests fill fields with type, tap serving
 * modes by grid position with mode, press save with save, and run queued sync work through
 * SyncDataService with runSync. Others feed a location fix into the screen's private callback or
 * run FetchAddressIntentService with a ResultReceiver.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import app.invoice.Profile;
import app.storage.CategoryRepository;
import app.storage.ProfileStore;
import app.storage.SettingsStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Geocoding;
import testsupport.Jobs;
import testsupport.Singletons;

/** Delivery and pickup switches, and the serving area and modes of a profile with its sync. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Jobs.class, Geocoding.class})
public class ServingOptionsActivityTest {
    private Context context;
    private Store.Company company;
    private ProfileStore profiles;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // ADDRESSES is static, so it is cleared to keep one test's addresses out of the next.
        Geocoding.ADDRESSES.clear();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        profiles = ProfileStore.getInstance(context);
        profiles.saveProfile(new Profile("prof-1", 0, "Asha", "Asha Stores", null, null, "Pune", null, null, null, null,
                null, null, null, null, null, null, null, 1));
        // A server record under the same profile token is what sync later writes servingdetails
        // into.
        Backend.server().data().put(company.token, "profiles", "prof-1",
                new JSONObject().put("profiletoken", "prof-1").put("firmname", "Asha Stores"));
        SettingsStore.getInstance(context).putString(context.getString(R.string.current_profile), "prof-1");
        // Added as a category, "Tiffin" becomes a serving mode; tapping grid position 3 selects it
        // in the save test.
        CategoryRepository.getInstance(context).addCategory("Tiffin");
        Jobs.take();
    }

    private static void type(ServingOptionsActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the serving mode at this place in the grid. */
    private static void mode(ServingOptionsActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.r_7f0a0189);
        // getView with no view to reuse builds the cell for that position, and clicking its inner
        // view toggles that mode.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.r_7f0a018a).performClick();
    }

    private static void save(ServingOptionsActivity activity) {
        activity.findViewById(R.id.r_7f0a04a6).performClick();
        // Idling after the click lets anything the save posts to the main looper run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runSync() throws Exception {
        for (Intent work : Jobs.take()) {
            // onHandleWork is not public, so it is looked up by reflection and invoked on a
            // freshly created service for each Intent taken.
            Method handle = SyncDataService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            handle.invoke(Robolectric.buildService(SyncDataService.class).create().get(), work);
        }
    }

    @Test
    public void pickupAndDeliveryAreSwitchedAndShownOnTheCatalogueScreen() {
        DeliveryOptionsActivity delivery = Robolectric.buildActivity(DeliveryOptionsActivity.class).setup().get();
        ((CheckBox) delivery.findViewById(R.id.pickup_flag)).setChecked(true);
        ((CheckBox) delivery.findViewById(R.id.delivery_flag)).setChecked(true);
        ((CheckBox) delivery.findViewById(R.id.delivery_flag)).setChecked(false);

        // Delivery was checked and then cleared, so only pickup is on; the flags are kept with no
        // save button, as the screens built next show.
        ProductCatalogueActivity catalogue = Robolectric.buildActivity(ProductCatalogueActivity.class).setup().get();
        assertEquals(context.getString(R.string.pickup),
                ((TextView) catalogue.findViewById(R.id.home_delivery_et)).getText().toString());
        DeliveryOptionsActivity again = Robolectric.buildActivity(DeliveryOptionsActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.pickup_flag)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.delivery_flag)).isChecked());
    }

    @Test
    public void aTypedServingAreaWithItsModesIsSavedAndSynced() throws Exception {
        ServingOptionsActivity activity = Robolectric.buildActivity(ServingOptionsActivity.class).setup().get();
        // With the trailing comma, "12 Market Road" and "Near Bus Stand" are sent as two addresses
        // and the empty part after the last comma is dropped.
        type(activity, R.id.r_7f0a0535, "12 Market Road,Near Bus Stand,");
        type(activity, R.id.r_7f0a01a8, "Pune");
        type(activity, R.id.r_7f0a0519, "Maharashtra");
        type(activity, R.id.r_7f0a01e9, "India");
        type(activity, R.id.r_7f0a011e, "411001,411002,");
        mode(activity, 0);
        // Positions 0 and 3 are the first entry of array r_7f030017 and "Tiffin", the two options
        // checked after saving.
        mode(activity, 3);
        save(activity);
        assertTrue(activity.isFinishing());
        assertEquals(context.getString(R.string.r_7f110220), ShadowToast.getTextOfLatestToast());

        Profile saved = profiles.getProfile("prof-1");
        // Status is 0 after a local save; the sync sets it to 1.
        assertEquals(0, saved.getStatus());
        assertEquals(new JSONArray(Arrays.asList(context.getResources().getStringArray(R.array.r_7f030017)[0], "Tiffin"))
                .toString(), saved.getServingOptions().toString());
        runSync();
        // the stand-in updates the profile it has under this token
        assertEquals(1, profiles.getProfile("prof-1").getStatus());
        // servingdetails is stored on the server as a JSON string, so it is parsed again here.
        JSONObject details = new JSONObject(Backend.server().data().get(company.token, "profiles", "prof-1")
                .getString("servingdetails"));
        assertEquals("[\"12 Market Road\",\"Near Bus Stand\"]", details.getJSONArray("addresses").toString());
        assertEquals("Pune", details.getJSONArray("cities").getJSONObject(0).getString("name"));
        assertEquals("India", details.getJSONArray("cities").getJSONObject(0).getString("country"));
        assertEquals("[\"411001\",\"411002\"]", details.getJSONArray("postalcodes").toString());
        // no position was found: none is sent
        assertFalse(details.has("latitude"));

        // opened again, the form shows the saved area and modes
        ActivityController<ServingOptionsActivity> screen = Robolectric.buildActivity(ServingOptionsActivity.class).setup();
        ServingOptionsActivity again = screen.get();
        assertEquals("12 Market Road,Near Bus Stand,",
                ((EditText) again.findViewById(R.id.r_7f0a0535)).getText().toString());
        assertEquals("Maharashtra", ((EditText) again.findViewById(R.id.r_7f0a0519)).getText().toString());
        // an edit outlives a short leave from the app
        type(again, R.id.r_7f0a0519, "MH");
        // A full pause, stop, start and resume on the same controller must keep the typed text.
        screen.pause().stop().start().resume();
        assertEquals("MH", ((EditText) again.findViewById(R.id.r_7f0a0519)).getText().toString());
        save(again);
        // Saving the edited form keeps the two modes loaded from the profile.
        assertEquals(2, profiles.getProfile("prof-1").getServingOptions().length());
    }

    @Test
    public void theFormIsCheckedBeforeSaving() {
        ServingOptionsActivity activity = Robolectric.buildActivity(ServingOptionsActivity.class).setup().get();
        // Six comma-separated address lines fail. Each later step fixes one field, so the next
        // check in the form's order is reached.
        type(activity, R.id.r_7f0a0535, "a,b,c,d,e,f,");
        save(activity);
        assertEquals(context.getString(R.string.r_7f11021b),
                ((EditText) activity.findViewById(R.id.r_7f0a0535)).getError().toString());
        type(activity, R.id.r_7f0a0535, "a,");
        save(activity);
        // With the address accepted, the next error is on the field that gets "Pune" below.
        assertEquals(context.getString(R.string.r_7f110215),
                ((EditText) activity.findViewById(R.id.r_7f0a01a8)).getError().toString());
        type(activity, R.id.r_7f0a01a8, "Pune");
        type(activity, R.id.r_7f0a0519, "Maharashtra");
        save(activity);
        assertEquals(context.getString(R.string.r_7f110216),
                ((EditText) activity.findViewById(R.id.r_7f0a01e9)).getError().toString());
        type(activity, R.id.r_7f0a01e9, "India");
        save(activity);
        assertEquals(context.getString(R.string.r_7f110219),
                ((EditText) activity.findViewById(R.id.r_7f0a011e)).getError().toString());
        // Six postal codes fail with their own error, as six address lines did.
        type(activity, R.id.r_7f0a011e, "1,2,3,4,5,6,");
        save(activity);
        assertEquals(context.getString(R.string.r_7f11021a),
                ((EditText) activity.findViewById(R.id.r_7f0a011e)).getError().toString());
        type(activity, R.id.r_7f0a011e, "411001,");
        save(activity);
        // no mode chosen: the modes open to choose one
        assertEquals(context.getString(R.string.r_7f11021c), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.r_7f0a0189).getVisibility());
        mode(activity, 0);
        mode(activity, 1);
        mode(activity, 2);
        // After taps at 0, 1 and 2 the latest toast is r_7f1102cf; taps alone neither close the
        // screen nor save serving details.
        assertEquals(context.getString(R.string.r_7f1102cf), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(profiles.getProfile("prof-1").getServingDetails());
        save(activity);
        // Pressing save now closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherProfilePickedSavesOnlyItsOwnModes() {
        String[] modes = context.getResources().getStringArray(R.array.r_7f030017);
        ArrayList one = new ArrayList(Collections.singletonList("Pune"));
        Profile first = profiles.getProfile("prof-1");
        // prof-1 gets the first two array modes and prof-2 only "Tiffin", each with the same
        // one-entry list for its other area fields.
        first.setServingDetails(one, one, one, one, one, new ArrayList(Arrays.asList(modes[0], modes[1])), -999, -999);
        profiles.updateProfile(first);
        Profile second = new Profile("prof-2", 0, "Ravi", "Ravi Foods", null, null, "Pune", null, null, null, null,
                null, null, null, null, null, null, null, 1);
        second.setServingDetails(one, one, one, one, one, new ArrayList(Collections.singletonList("Tiffin")), -999, -999);
        profiles.updateProfile(second);

        ServingOptionsActivity activity = Robolectric.buildActivity(ServingOptionsActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.r_7f0a044c)).setSelection(1);
        // Spinner position 1 selects prof-2; idling lets the selection listener load that
        // profile's form.
        shadowOf(Looper.getMainLooper()).idle();
        save(activity);
        // Saving must write prof-2's own modes, not those of prof-1 shown first.
        assertEquals("[\"Tiffin\"]", profiles.getProfile("prof-2").getServingOptions().toString());
    }

    private static Address address(String... lines) {
        // Each string becomes an address line in order, while locality, state, country and postal
        // code are fixed, so tests differ only in their lines.
        Address address = new Address(Locale.US);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        address.setLocality("Bengaluru");
        address.setAdminArea("Karnataka");
        address.setCountryName("India");
        address.setPostalCode("560001");
        return address;
    }

    @Test
    public void aFoundAddressFillsTheFormAndItsPositionIsKept() throws Exception {
        // One geocoder result whose single line holds the whole address.
        Geocoding.ADDRESSES.add(address("12 MG Road, Bengaluru, Karnataka 560001, India"));
        ServingOptionsActivity activity = Robolectric.buildActivity(ServingOptionsActivity.class).setup().get();
        Location fix = new Location("fused");
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        // what the location client hands over when the device finds its position
        Field callback = ServingOptionsActivity.class.getDeclaredField("locationCallback");
        // locationCallback is private, so reflection hands it the fix as the location client
        // would.
        callback.setAccessible(true);
        ((LocationCallback) callback.get(activity)).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        // Of that single line, only "12 MG Road" reaches this field, followed by two commas; the
        // postal code field gets "560001,".
        assertEquals("12 MG Road,,", ((EditText) activity.findViewById(R.id.r_7f0a0535)).getText().toString());
        assertEquals("Bengaluru", ((EditText) activity.findViewById(R.id.r_7f0a01a8)).getText().toString());
        assertEquals("Karnataka", ((EditText) activity.findViewById(R.id.r_7f0a0519)).getText().toString());
        assertEquals("560001,", ((EditText) activity.findViewById(R.id.r_7f0a011e)).getText().toString());
        mode(activity, 1);
        save(activity);
        JSONObject details = profiles.getProfile("prof-1").getServingDetails();
        // The position is stored scaled by 10^7: 12.9716 becomes 129716000 and 77.5946 becomes
        // 775946000, checked to within 1.
        assertEquals(129716000, details.getDouble("latitude"), 1);
        assertEquals(775946000, details.getDouble("longitude"), 1);

        // saved again with no new fix, the profile keeps the position found
        ServingOptionsActivity again = Robolectric.buildActivity(ServingOptionsActivity.class).setup().get();
        // No location fix reaches this second screen, yet after saving, the latitude must still be
        // 129716000.
        type(again, R.id.r_7f0a01a8, "Bangalore");
        save(again);
        details = profiles.getProfile("prof-1").getServingDetails();
        assertEquals("Bangalore", details.getJSONArray("cities").getJSONObject(0).getString("name"));
        assertEquals(129716000, details.getDouble("latitude"), 1);
    }

    @Test
    public void theAddressServiceGivesTheStreetAreaAndPostalCodeOfAPosition() throws Exception {
        final int[] code = new int[1];
        final Bundle[] data = new Bundle[1];
        // With a null Handler, ResultReceiver calls onReceiveResult directly on the sending
        // thread, so code and data are set when handleIntent returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                data[0] = resultData;
            }
        };
        // The position has no coordinates set, so it is at 0, 0; what the service returns depends
        // only on Geocoding.ADDRESSES.
        Location position = new Location("fused");
        Intent intent = new Intent(context, com.lorverex.billsapp.services.FetchAddressIntentService.class)
                .putExtra("com.lorverex.billsapp.services.FetchAddressIntentService.LOCATION_DATA_EXTRA", position)
                .putExtra("com.lorverex.billsapp.services.FetchAddressIntentService.RECEIVER", receiver);
        String key = "com.lorverex.billsapp.services.FetchAddressIntentService.RESULT_DATA_KEY";

        // With no address queued, the service replies with code 1 and the text "No address found"
        // under the result key.
        Robolectric.buildIntentService(com.lorverex.billsapp.services.FetchAddressIntentService.class, intent)
                .handleIntent();
        assertEquals(1, code[0]);
        assertEquals("No address found", data[0].getString(key));

        // Of the four lines, the first two become addressLines, each followed by a comma, and the
        // third becomes areaLine.
        Geocoding.ADDRESSES.add(address("12 MG Road", "Shivajinagar", "Bengaluru 560001", "India"));
        Robolectric.buildIntentService(com.lorverex.billsapp.services.FetchAddressIntentService.class, intent)
                .handleIntent();
        assertEquals(0, code[0]);
        Object result = data[0].get(key);
        assertEquals("12 MG Road,Shivajinagar,", field(result, "addressLines"));
        assertEquals("Bengaluru 560001", field(result, "areaLine"));
        assertEquals("Bengaluru", field(result, "locality"));
        assertEquals("Karnataka", field(result, "adminArea"));
        assertEquals("560001", field(result, "postalCode"));
    }

    private static Object field(Object object, String name) throws Exception {
        // The result's class is not referenced here, so its fields are read by name through
        // reflection on its runtime class.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
