/*
 * Tests the business profile list and its editor, including sync to the backend. setUp resets the
 * singletons, signs in, and takes the queued jobs so each test sees only the work it causes
 * itself. synced() writes a profile both locally and on the server. runSync() calls
 * SyncDataService.onHandleWork for each collected intent. The list tests measure and lay out the
 * RecyclerView before reading rows by adapter position. The last test binds ProfileAdapter by hand
 * to check a single holder reused for two profiles.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.adapters.ProfileAdapter;
import app.invoice.Profile;
import app.storage.ProfileStore;
import app.storage.SettingsStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Jobs;
import testsupport.Singletons;

/** Business profiles: listed, selected, deleted and created, with the sync to the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class ViewProfileActivityTest {
    private Context context;
    private Store.Company company;
    private Store data;
    private ProfileStore profiles;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        data = Backend.server().data();
        profiles = ProfileStore.getInstance(context);
        // Sign-in queues work, and taking it here keeps that work out of the job lists the tests
        // inspect later.
        Jobs.take();
    }

    /** A synced profile, on the device and on the stand-in. */
    private void synced(String token, int type, String firm, String tin, JSONArray details) throws Exception {
        // The final argument 1 is the same status that getProfiles(1) returns for a profile after
        // sync in the creation test.
        profiles.saveProfile(new Profile(token, type, "Asha", firm, "12 Market Road", null, "Pune", "Maharashtra", "IN",
                "411001", tin, "asha@example.com", "9876543210", null, null, null, null, details, 1));
        // The server copy holds only the token and the firm name, which is enough for the later
        // checks that a record is present or deleted.
        data.put(company.token, "profiles", token, new JSONObject().put("profiletoken", token).put("firmname", firm));
    }

    private String selected() {
        // Returns the stored default profile token, or null when none has been stored.
        return SettingsStore.getInstance(context).getString(context.getString(R.string.prefs_default_profile), null);
    }

    /** Runs the queued sync work as the job scheduler would. */
    private void runSync(List<Intent> queued) throws Exception {
        for (Intent work : queued) {
            Method handle = SyncDataService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            // onHandleWork is not public, so it is found and opened through reflection. A freshly
            // created service handles each intent, in queue order.
            handle.invoke(Robolectric.buildService(SyncDataService.class).create().get(), work);
        }
    }

    private static RecyclerView list(ViewProfileActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.view_list);
        // The adapter is set asynchronously, so the helper waits for it before laying out. A 1080
        // by 1920 layout gives room for the rows these tests read, so
        // findViewHolderForAdapterPosition can find them.
        SetPaymentMethodsActivityTest.waitFor(() -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void profilesAreListedSelectedAndDeleted() throws Exception {
        synced("srv-a", 1, "Asha Stores", "27ABCDE1234F1Z5",
                new JSONArray().put(new JSONObject().put("name", "pan").put("value", "ABCDE1234F")));
        synced("srv-b", 0, "Asha Online", null, null);
        synced("srv-c", 0, "Old Shop", null, null);
        SettingsStore.getInstance(context).putString(context.getString(R.string.prefs_default_profile), "srv-a");

        ViewProfileActivity activity = Robolectric.buildActivity(ViewProfileActivity.class).setup().get();
        RecyclerView list = list(activity);
        assertEquals(3, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Asha Stores", text(first, R.id.profile_business_name));
        // The GSTIN label comes from the tin field, and the PAN label comes from the details entry
        // whose name is "pan".
        assertEquals("GSTIN: 27ABCDE1234F1Z5", text(first, R.id.profile_gstin_number));
        assertEquals("PAN: ABCDE1234F", text(first, R.id.profile_pan_number));
        assertTrue(((RadioButton) first.findViewById(R.id.profile_selected)).isChecked());
        // Only the selected profile expands its details and hides its delete button. The
        // unselected second row keeps its details gone.
        assertEquals(View.VISIBLE, first.findViewById(R.id.profile_details).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.profile_delete).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.profile_details).getVisibility());

        // Clicking another row's radio button stores srv-b as the default. The list is laid out
        // again so the rows rebind with the new selection.
        row(list, 1).findViewById(R.id.profile_selected).performClick();
        list = list(activity);
        assertEquals("srv-b", selected());
        assertTrue(((RadioButton) row(list, 1).findViewById(R.id.profile_selected)).isChecked());
        assertFalse(((RadioButton) row(list, 0).findViewById(R.id.profile_selected)).isChecked());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.profile_details).getVisibility());

        // Deleting the third row removes it from the list at once. Locally, though, it is only
        // marked with status 2, and one SYNC_PROFILE job is queued. The server and local records
        // go only when that job runs, and srv-a stays.
        row(list, 2).findViewById(R.id.profile_delete).performClick();
        SetPaymentMethodsActivityTest.waitFor(() -> activity.<RecyclerView>findViewById(R.id.view_list)
                .getAdapter().getItemCount() == 2);
        assertEquals(2, profiles.getProfile("srv-c").getStatus());
        List<Intent> work = Jobs.take();
        assertEquals("com.lorverex.billsapp.services.action.SYNC_PROFILE", work.get(0).getAction());
        runSync(work);
        assertNull(data.get(company.token, "profiles", "srv-c"));
        assertNull(profiles.getProfile("srv-c"));
        assertNotNull(data.get(company.token, "profiles", "srv-a"));
    }

    @Test
    public void aProfileIsCreatedAndSentToTheServer() throws Exception {
        // Two profiles keep the list screen open. With just one, it goes straight to the editor,
        // as aSingleProfileOpensInTheEditor shows.
        synced("srv-a", 1, "Asha Stores", null, null);
        synced("srv-b", 0, "Asha Online", null, null);
        ViewProfileActivity list = Robolectric.buildActivity(ViewProfileActivity.class).setup().get();
        list.findViewById(R.id.profile_create).performClick();
        Intent create = shadowOf(list).getNextStartedActivity();
        assertEquals(CreateProfileActivity.class.getName(), create.getComponent().getClassName());

        CreateProfileActivity editor = Robolectric.buildActivity(CreateProfileActivity.class, create).setup().get();
        // Saving with an empty business name sets an error on that field and keeps the editor
        // open.
        editor.findViewById(R.id.profile_save).performClick();
        assertNotNull(((EditText) editor.findViewById(R.id.profile_edit_business_name)).getError());
        assertFalse(editor.isFinishing());

        ((CheckBox) editor.findViewById(R.id.profile_gst_registered)).setChecked(true);
        ((EditText) editor.findViewById(R.id.profile_edit_business_name)).setText("Ravi Traders");
        ((EditText) editor.findViewById(R.id.profile_edit_gstin)).setText("29AAACR5055K1Z5");
        ((EditText) editor.findViewById(R.id.profile_edit_pan)).setText("AAACR5055K");
        ((EditText) editor.findViewById(R.id.profile_edit_city)).setText("Bengaluru");
        editor.findViewById(R.id.profile_save).performClick();
        assertTrue(editor.isFinishing());
        // A valid save finishes the editor and leaves one profile with status 0 waiting for sync.
        assertEquals(1, profiles.getProfiles(0).size());

        runSync(Jobs.take());
        // After the sync no profile remains at status 0. The new one is found by name among the
        // status-1 profiles, and its server copy carries the GSTIN under tin along with the city.
        assertEquals(0, profiles.getProfiles(0).size());
        Profile sent = null;
        for (Profile profile : profiles.getProfiles(1)) {
            if ("Ravi Traders".equals(profile.getBusinessName())) sent = profile;
        }
        assertNotNull(sent);
        JSONObject onServer = data.get(company.token, "profiles", sent.getToken());
        assertEquals("29AAACR5055K1Z5", onServer.getString("tin"));
        assertEquals("Bengaluru", onServer.getString("city"));
        assertEquals("AAACR5055K", sent.getPan());
        // With the GST-registered box ticked before saving, the stored type is 1.
        assertEquals(1, sent.getType());

        // the editor opened for a profile shows it, and saving keeps its token
        Intent edit = new Intent(context, CreateProfileActivity.class).putExtra("profile_token", sent.getToken());
        CreateProfileActivity again = Robolectric.buildActivity(CreateProfileActivity.class, edit).setup().get();
        EditText name = again.findViewById(R.id.profile_edit_business_name);
        assertEquals("Ravi Traders", name.getText().toString());
        assertEquals("AAACR5055K", ((EditText) again.findViewById(R.id.profile_edit_pan)).getText().toString());
        ((EditText) again.findViewById(R.id.profile_edit_city)).setText("Mysuru");
        again.findViewById(R.id.profile_save).performClick();
        // Reading back by the original token shows that the edit updated the stored city.
        assertEquals("Mysuru", profiles.getProfile(sent.getToken()).getCity());
    }

    @Test
    public void aSingleProfileOpensInTheEditor() throws Exception {
        synced("srv-a", 1, "Asha Stores", null, null);
        ViewProfileActivity activity = Robolectric.buildActivity(ViewProfileActivity.class).setup().get();
        // With a single profile, the list screen finishes itself and starts the editor with that
        // profile's token.
        assertTrue(activity.isFinishing());
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateProfileActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("srv-a", edit.getStringExtra("profile_token"));
    }

    @Test
    public void aReusedRowShowsTheDetailsOfItsNewProfile() throws Exception {
        ArrayList<Profile> two = new ArrayList<>();
        two.add(new Profile("p-1", 0, null, "Plain", null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, 1));
        two.add(new Profile("p-2", 1, null, "Registered", "12 Market Road", null, null, "Kerala", null, null,
                "32ABCDE1234F1Z5", null, null, null, null, null, null, null, 1));
        // The adapter is given null as its second argument and is bound by hand, with no
        // RecyclerView involved.
        ProfileAdapter adapter = new ProfileAdapter(two, null);
        ProfileAdapter.ProfileViewHolder holder = adapter.onCreateViewHolder(new LinearLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        // One holder is bound first to the plain profile, which has no address, state or GSTIN,
        // and then to the registered one. The fields hidden for the first profile must be shown
        // again for the second.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.profile_address_line_2).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.profile_gstin_number).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.profile_gstin_state).getVisibility());
    }
}
