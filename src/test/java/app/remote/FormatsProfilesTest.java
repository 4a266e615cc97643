/*
 * Checks that bill formats and profiles created on the device take the server's token on upload,
 * and that a format's logo is fetched into a file. Each record is first saved under a local token,
 * and the matching setting points at that token. After the upload the local row, the settings
 * entry and the in-memory object all carry the server's token instead. The column helper reads one
 * value from a local table by token, so the tests can check both the new row and the missing old
 * one.
 */
package app.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorverex.billsapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import app.invoice.CustomerChangeEvent;
import app.invoice.Profile;
import app.storage.DatabaseHelper;
import app.storage.EventRepository;
import app.storage.ProfileStore;
import app.storage.SettingsStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class FormatsProfilesTest {
    private Context context;
    private Store.Company company;
    private Store data;
    private SettingsStore settings;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        data = Backend.server().data();
        settings = SettingsStore.getInstance(context);
    }

    /** The named column of the table's row with this token, or null when there is no such row. */
    private String column(String table, String column, String token) {
        Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().query(table, new String[]{column},
                "token = ?", new String[]{token}, null, null, null);
        // moveToNext is false when no row has the token, and the helper then answers null.
        String value = cursor.moveToNext() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    @Test
    public void formatIsCreatedUnderTheServersTokenThenDeleted() throws Exception {
        CustomerChangeEvent format = new CustomerChangeEvent("local-f", "2", "logo-1.png", null,
                new JSONArray().put("GSTIN"), 0);
        // The format is saved locally under "local-f" and made the current format, so the test can
        // see both move to the server token.
        EventRepository.getInstance(context).save(format);
        settings.putString(context.getString(R.string.pref_key_current_format_token), "local-f");

        assertTrue(new BillFormatCreator(context).createBillFormat(format));
        // A successful create leaves the server token on the object itself.
        String token = format.getFormatToken();
        assertEquals("local-f", data.get(company.token, "formats", token).getString("localtoken"));
        // The local row now sits under the server token with sync_status "1", and no row is left
        // under "local-f".
        assertEquals("1", column("format_info", "sync_status", token));
        assertNull(column("format_info", "token", "local-f"));
        // The current-format setting follows the format to its new token.
        assertEquals(token, settings.getString(context.getString(R.string.pref_key_current_format_token), null));

        DeleteBillFormatRequest delete = new DeleteBillFormatRequest(context);
        assertTrue(delete.deleteBillFormat(token));
        assertNull(data.get(company.token, "formats", token));
        // Deleting removes both the server copy and the local row.
        assertNull(column("format_info", "token", token));
    }

    @Test
    public void profileIsCreatedUnderTheServersToken() throws Exception {
        Profile profile = new Profile("local-p", 1, "Main", "Asha Stores", "12 Market Road", null, "Pune",
                "Maharashtra", "India", "411001", null, "asha@example.com", null, null, "Thank you", "27", null,
                new JSONArray(), 0);
        // As with formats, the profile is saved locally and made the default, both under
        // "local-p".
        ProfileStore.getInstance(context).saveProfile(profile);
        settings.putString(context.getString(R.string.prefs_default_profile), "local-p");

        assertTrue(new CreateProfileRequest(context).createProfile(profile));
        String token = profile.getProfileToken();
        assertEquals("Asha Stores", data.get(company.token, "profiles", token).getString("firmname"));
        // The local profile row is re-keyed to the server token with status "1".
        assertEquals("1", column("profile_info", "status", token));
        assertNull(column("profile_info", "token", "local-p"));
        assertEquals(token, settings.getString(context.getString(R.string.prefs_default_profile), null));
    }

    @Test
    public void logoIsDownloadedAndNoLongerPending() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The logo is stored on the server as Base64 text together with its image type.
        data.put(company.token, "logos", "logo-1.png", new JSONObject().put("imagetype", "png")
                .put("data", Base64.getEncoder().encodeToString(image)));
        EventRepository.getInstance(context).save(new CustomerChangeEvent("f-1", "2", "logo-1.png", null, null, 1));
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Marks the format's logo as waiting to be fetched, so the test can see the flag cleared
        // afterwards.
        db.execSQL("UPDATE format_info SET logo_pending = 1 WHERE token = ?", new Object[]{"f-1"});

        assertTrue(new LogoDetailsFetcher(context).fetchLogoDetails("logo-1.png", "f-1"));
        File file = new File(context.getFilesDir(), "logoDir/logo-1.png");
        // The fetch writes the decoded bytes to logoDir under the app's files directory, using the
        // logo name as the file name.
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));
        assertEquals("0", column("format_info", "logo_pending", "f-1"));
        // A logo the server doesn't have makes the fetch return false.
        assertFalse(new LogoDetailsFetcher(context).fetchLogoDetails("unknown.png", null));
    }
}
