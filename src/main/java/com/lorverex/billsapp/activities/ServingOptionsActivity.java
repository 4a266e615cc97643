/*
 * Lets the user pick one of their profiles and edit its serving area: street addresses, a single
 * city, state and country, postal codes, and one or two serving options, then writes them to the
 * profile store and queues a sync. The form is filled from the profile's saved details when it has
 * them; otherwise it comes from the device location, read through the fused location client and
 * turned into an address by the geocoder. Control runs from the spinner selection or the first
 * resume into loadSelectedProfile, then on to either populateFromProfile or the permission,
 * settings and location chain. The servingOptions list is shared by the grid adapter, the toggle,
 * the populate step and the save step.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.Manifest;
import android.animation.Animator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;
import com.lorverex.billsapp.views.EditTextChips;

import app.invoice.Profile;
import app.invoice.Category;

import app.storage.CategoryRepository;
import app.storage.ProfileStore;
import app.storage.SettingsStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServingOptionsActivity extends BaseActivity {

    /**
     * Shown only when there is more than one profile to choose from.
     */
    private LinearLayout spinnerContainer;
    private Spinner profileSpinner;
    private GridView servingsGrid;
    /**
     * Parallel lists: index i of each refers to the same profile, and it is also the spinner
     * position, which is how a spinner pick is mapped back to an id.
     */
    private ArrayList profileNames = new ArrayList();
    private ArrayList profileIds = new ArrayList();
    /**
     * The order of this list is the grid order, so a position passed to toggleServingOption is an
     * index into it.
     */
    private ArrayList<ServingOption> servingOptions = new ArrayList<>();
    private FusedLocationProviderClient locationClient;
    /**
     * -999 means no fix was taken in this activity. populateFromProfile never sets the
     * coordinates, so saving without a new fix passes -999 for both, and the profile keeps the
     * position it holds.
     */
    private double latitude = -999;
    private double longitude = -999;
    private EditTextChips addressChips, postalCodeChips;
    private EditText cityInput, stateInput, countryInput;
    private ServingOptionsAdapter optionsAdapter;
    private ProfileStore profileRepository;
    private TextView servingsToggle;
    /**
     * Tracks whether the serving options grid is slid open. The toggle flips it as soon as it is
     * clicked, before the animation runs.
     */
    private boolean expanded = false;
    private ArrayAdapter spinnerAdapter;
    /**
     * Holds only the first dialog that was shown; later dialogs are created fresh and not stored.
     */
    private AlertDialog permissionDialog;
    private ProgressDialog progressDialog;
    private SettingsStore preferences;
    /**
     * Starts as the default profile id from settings and is replaced whenever the spinner reports
     * a selection.
     */
    private String selectedProfileId = null;
    /** The form is filled on the first resume and on the return from the location settings. */
    private boolean reloadOnResume = true;

    /**
     * Renders one button per serving option. A tap on a button goes through toggleServingOption,
     * which enforces the two-option limit and refreshes the grid.
     */
    private class ServingOptionsAdapter extends BaseAdapter {

        LayoutInflater inflater = LayoutInflater.from(ServingOptionsActivity.this);

        @Override
        public int getCount() {
            return servingOptions.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, so each button always reflects the current
            // option state.
            view = inflater.inflate(2131558500, null);
            ServingOption option = (ServingOption) servingOptions.get(position);
            String name = option.getName();
            boolean selected = option.isSelected();
            Button button = view.findViewById(2131362186);
            button.setText(name);
            // One of two drawables is chosen by the option's selected flag, so the button's look
            // follows the model after each notifyDataSetChanged.
            button.setBackground(selected ? ContextCompat.getDrawable(ServingOptionsActivity.this, 2131230828) : ContextCompat.getDrawable(ServingOptionsActivity.this, 2131230826));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleServingOption(position);
                }
            });
            return view;
        }
    }

    /**
     * A grid entry: a display name plus whether it is currently picked. Names come from a resource
     * array and from the category repository, so the same name can occur more than once.
     */
    private static class ServingOption {

        private String name;
        private boolean selected;

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        ServingOption(String name, boolean selected) {
            this.name = name;
            this.selected = selected;
        }

        /**
         * The selected flag takes part in equality. A lookup with selected=false therefore matches
         * only entries that are not yet picked.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ServingOption that = (ServingOption) o;
            return selected == that.selected &&
                    name.equals(that.name);
        }
    }

    /**
     * Reads the form, validates it, and writes it to the chosen profile. Checks run in a fixed
     * order, and the first failure shows its message and returns, so the user sees one problem at
     * a time. Nothing is stored unless every check passes.
     */
    private void saveProfile() {
        // When the spinner has no selection, this returns -1, and the default profile id from
        // settings is used instead.
        int position = profileSpinner.getSelectedItemPosition();
        String selectProfileId = preferences.getString(getString(R.string.prefs_default_profile), null);
        if (position >= 0) {
            selectProfileId = (String) profileIds.get(position);
        }
        ArrayList addresses = new ArrayList();
        ArrayList cities = new ArrayList();
        ArrayList states = new ArrayList();
        ArrayList countries = new ArrayList();
        ArrayList postalCodes = new ArrayList();
        ArrayList selectedServingOptions = new ArrayList();
        CharSequence addressText = addressChips.getText();
        CharSequence city = cityInput.getText();
        CharSequence state = stateInput.getText();
        CharSequence country = countryInput.getText();
        CharSequence postalCode = postalCodeChips.getText();
        // The chip fields hold comma-separated text. String.split drops trailing empty pieces, so
        // "A,B," yields two entries, while "A,,B" yields three, the middle one empty.
        if (addressText != null && addressText.length() > 0) {
            addresses.addAll(Arrays.asList(addressText.toString().split(",")));
        }
        if (city != null && city.length() > 0) {
            cities.add(city.toString());
        }
        if (state != null && state.length() > 0) {
            states.add(state.toString());
        }
        if (country != null && country.length() > 0) {
            countries.add(country.toString());
        }
        if (postalCode != null && postalCode.length() > 0) {
            postalCodes.addAll(Arrays.asList(postalCode.toString().split(",")));
        }
        // Only the names of the picked options are saved, in grid order.
        for (ServingOption option : servingOptions) {
            if (option.isSelected()) {
                selectedServingOptions.add(option.getName());
            }
        }
        // More than five address entries is rejected. Example: "a,b,c,d,e,f" splits into six and
        // stops here.
        if (addresses.size() > 5) {
            addressChips.setError(getString(2131821083));
            return;
        }
        // City, state and country each come from one text field, so each list holds zero or one
        // entry. An empty field stops the save with an error on that field.
        if (cities.isEmpty()) {
            cityInput.setError(getString(2131821077));
            return;
        }
        if (cities.size() > 1) {
            cityInput.setError(getString(2131821080));
            return;
        }
        if (states.isEmpty()) {
            stateInput.setError(getString(2131821086));
            return;
        }
        if (states.size() > 1) {
            stateInput.setError(getString(2131821087));
            return;
        }
        if (countries.isEmpty()) {
            countryInput.setError(getString(2131821078));
            return;
        }
        if (countries.size() > 1) {
            countryInput.setError(getString(2131821079));
            return;
        }
        // At least one and at most five postal codes are required.
        if (postalCodes.isEmpty()) {
            postalCodeChips.setError(getString(2131821081));
            return;
        }
        if (postalCodes.size() > 5) {
            postalCodeChips.setError(getString(2131821082));
            return;
        }
        // With no option picked, the toast is shown and the grid is opened if it is collapsed, so
        // the user can see where to choose.
        if (selectedServingOptions.isEmpty()) {
            Toast.makeText(ServingOptionsActivity.this, getString(2131821084), Toast.LENGTH_LONG).show();
            if (!expanded) {
                servingsToggle.performClick();
            }
            return;
        }
        // The toggle already caps selection at two; this check repeats the same limit at save
        // time.
        if (selectedServingOptions.size() > 2) {
            Toast.makeText(ServingOptionsActivity.this, getString(2131821085), Toast.LENGTH_LONG).show();
            return;
        }
        // A null id means the spinner had no selection and there is no default profile in
        // settings.
        if (selectProfileId == null) {
            Toast.makeText(ServingOptionsActivity.this, getString(2131821076), Toast.LENGTH_LONG).show();
            return;
        }
        // If the id no longer resolves to a profile, nothing is written, no toast appears, and the
        // activity stays open.
        Profile profile = profileRepository.getProfile(selectProfileId);
        if (profile != null) {
            // The coordinates are either the scaled values from the last fix taken here or the
            // -999 markers.
            profile.setServingDetails(postalCodes, cities, states, countries, addresses, selectedServingOptions, latitude, longitude);
            profile.setStatus(0);
            profileRepository.updateProfile(profile);
            // The sync job is queued only with an active network connection. The saved toast and
            // finish happen either way, because the profile is already stored locally.
            if (isNetworkConnected()) {
                Intent myIntent = new Intent(this, SyncDataService.class);
                myIntent.setAction("com.lorverex.billsapp.services.action.SYNC_PROFILE");
                SyncDataService.enqueueWork(this, myIntent);
            }
            Toast.makeText(this, getString(2131821088), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Fills the form from the chosen profile when it has serving details, otherwise tries the
     * device location. onResume runs it again after the location settings screen, so returning
     * from there retries the lookup; other returns keep what was typed.
     */
    private void loadSelectedProfile() {
        // A profile with no saved serving details, or an id that does not resolve, falls through
        // to the device location.
        if (selectedProfileId != null) {
            Profile profile = profileRepository.getProfile(selectedProfileId);
            if (profile != null) {
                if (profile.getServingDetails() != null) {
                    populateFromProfile(profile);
                    return;
                }
            }
        }
        requestCurrentLocation();
    }

    /**
     * Reports offline when there is no active network or it is not connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo == null || !activeInfo.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Location counts as on if either the GPS or the network provider is enabled.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean hasFineLocationPermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldShowLocationRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The request code 1001 is matched in onRequestPermissionsResult to resume the location lookup
     * after a grant.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1001);
    }

    /**
     * Explains why location is needed before asking again. "Enable" launches the system permission
     * request, and its result arrives in onRequestPermissionsResult. An IllegalArgumentException
     * from the request is caught, and its trace is printed only in debug builds.
     */
    private void showLocationPermissionDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(getString(2131821727))
                .setMessage(getString(2131821726))
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            requestLocationPermission();
                        } catch (IllegalArgumentException e) {
                            if (AppUtils.DEBUG) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        // Later calls check only the stored first dialog and, when it is hidden, show a new one
        // without storing it.
        if (permissionDialog == null) {
            permissionDialog = dialog.show();
        } else if (!permissionDialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Flips one option while keeping at most two picked. The count is taken before the change, so
     * deselecting always works. Selecting is refused once two are already on.
     */
    private void toggleServingOption(int position) {
        int selectedCount = 0;
        for (ServingOption option : servingOptions) {
            if (option.isSelected()) {
                selectedCount++;
            }
        }
        ServingOption option = (ServingOption) servingOptions.get(position);
        if (option.isSelected()) {
            option.setSelected(false);
        } else {
            // Example: with two options already on, tapping a third finds selectedCount 2, shows
            // the limit toast, and returns without refreshing the grid.
            if (selectedCount < 2) {
                option.setSelected(true);
            } else {
                Toast.makeText(ServingOptionsActivity.this, getString(2131821263), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        optionsAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the platform geocoder for a single result at the given point. It returns null when
     * nothing matches or the lookup throws an IOException, for example when the service cannot be
     * reached.
     */
    private Address reverseGeocode(double latitude, double longitude) {
        Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
        Address bestMatch = null;
        try {
            List matches = geoCoder.getFromLocation(latitude, longitude, 1);
            // The geocoder reports "no match" as an empty or null list
            if (matches != null && !matches.isEmpty()) {
                bestMatch = (Address) matches.get(0);
            }
        } catch (IOException e) {
            if (AppUtils.DEBUG) {
                e.printStackTrace();
            }
        }
        return bestMatch;
    }

    /**
     * Stores the fix and fills the address fields from the geocoded result. If no address is
     * found, the coordinates are still kept and the fields are left as they were. Example: with
     * locality "Springfield" and address line "12, Main St, Springfield, IL", "12" is skipped as
     * digits only, " Main St," is appended, and the " Springfield" part ends the scan.
     */
    private void fillAddressFromLocation(double latitude, double longitude) {
        // Coordinates are kept scaled by 1e7
        this.latitude = latitude * 1e7;
        this.longitude = longitude * 1e7;
        Address address = reverseGeocode(latitude, longitude);
        if (address != null) {
            String addressLine = "";
            String city = address.getLocality();
            StringBuilder streetAddress = new StringBuilder();
            // getMaxAddressLineIndex is inclusive, hence <=. When it returns -1 there are no
            // lines, and the street text stays empty.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressLine = address.getAddressLine(i);
                if (addressLine != null) {
                    if (addressLine.contains(",")) {
                        String[] parts = addressLine.split(",");
                        boolean stopOnCity = false;
                        for (String part : parts) {
                            // TextUtils.isDigitsOnly is true for an empty string, so empty pieces
                            // between commas are skipped along with house numbers.
                            if (!TextUtils.isDigitsOnly(part)) {
                                // Street parts end where the city name begins
                                if (city != null && part.contains(city)) {
                                    stopOnCity = true;
                                    break;
                                }
                                streetAddress.append(part.concat(","));
                            }
                        }
                        // The city ends the scan of all remaining address lines, not just the
                        // current one.
                        if (stopOnCity) {
                            break;
                        }
                    } else {
                        streetAddress.append(addressLine.concat(","));
                    }
                }
            }
            String state = address.getAdminArea();
            String country = address.getCountryName();
            String postalCode = address.getPostalCode();
            // The street text already ends with a comma, so one more leaves an empty trailing
            // piece. saveProfile's split discards it.
            addressChips.setText(streetAddress.toString().concat(","));
            cityInput.setText(city == null ? "" : city);
            stateInput.setText(state == null ? "" : state);
            countryInput.setText(country == null ? "" : country);
            postalCodeChips.setText(postalCode == null ? "" : postalCode.concat(","));
        }
        // This toast appears whether or not the geocoder found an address.
        Toast.makeText(ServingOptionsActivity.this, "Location is updated", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies a profile's stored details into the form. Addresses and postal codes are joined with
     * trailing commas to match the chip format. Serving options are re-selected through
     * toggleServingOption, so the two-option limit applies here as well.
     */
    private void populateFromProfile(Profile profile) {
        if (profile != null) {
            StringBuilder addressValues = new StringBuilder();
            JSONArray addresses = profile.getAddresses();
            if (addresses != null) {
                for (int i=0; i< addresses.length(); i++) {
                    try {
                        addressValues.append(addresses.getString(i)).append(",");
                    } catch (JSONException e) {
                        if (AppUtils.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            addressChips.setText(addressValues);
            JSONArray cities = profile.getCities();
            if (cities != null) {
                // Each entry overwrites the three fields, so the last city object in the array is
                // the one shown. A missing or JSON-null key shows as an empty string.
                for (int i=0; i<cities.length(); i++) {
                    try {
                        JSONObject city = cities.getJSONObject(i);
                        String cityVal = city.isNull("name") ? "" : city.getString("name");
                        String stateVal = city.isNull("state") ? "": city.getString("state");
                        String countryVal = city.isNull("country") ? "": city.getString("country");
                        cityInput.setText(cityVal);
                        stateInput.setText(stateVal);
                        countryInput.setText(countryVal);
                    } catch (JSONException e) {
                        if (AppUtils.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            StringBuilder postalCodeValues = new StringBuilder();
            JSONArray postalCodes = profile.getPostalCodes();
            if (postalCodes != null) {
                for (int i=0; i<postalCodes.length(); i++) {
                    try {
                        postalCodeValues.append(postalCodes.getString(i)).append(",");
                    } catch (JSONException e) {
                        if (AppUtils.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            postalCodeChips.setText(postalCodeValues);
            JSONArray servingOptions = profile.getServingOptions();
            if (servingOptions != null) {
                for (int i=0; i<servingOptions.length(); i++) {
                    try {
                        String servingOption = servingOptions.getString(i);
                        // The lookup matches only unselected entries with this name. A saved name
                        // with no match in the grid is ignored, and an option already picked is
                        // never toggled off by a repeat load.
                        int option = this.servingOptions.indexOf(new ServingOption(servingOption, false));
                        if (option >= 0) {
                            toggleServingOption(option);
                        }
                    } catch (JSONException e) {
                        if (AppUtils.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Guards against showing the same dialog twice. hideProgress mirrors this for dismiss.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Runs the location chain in order: permission, then the enabled providers, then the last
     * known fix. A missing permission leads either to the rationale dialog or to a direct request.
     * A disabled location setting sends the user to the system settings screen.
     */
    private void requestCurrentLocation() {
        if (hasFineLocationPermission()) {
            if (isLocationEnabled()) {
                showProgress();
                locationClient.getLastLocation()
                        .addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                // A null last location is normal when the device has no cached
                                // fix, so a fresh single update is requested. The progress dialog
                                // stays up until that update arrives.
                                Location location = (Location)task.getResult();
                                if (location == null) {
                                    requestLocationUpdates2();
                                } else {
                                    hideProgress();
                                    fillAddressFromLocation(location.getLatitude(), location.getLongitude());
                                }
                            }
                        });
            } else {
                Toast.makeText(ServingOptionsActivity.this, "Turn on location", Toast.LENGTH_LONG).show();
                // Setting this makes the next onResume, after the user returns from settings, run
                // loadSelectedProfile again.
                reloadOnResume = true;
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        } else if (shouldShowLocationRationale()) {
            showLocationPermissionDialog();
        } else {
            requestLocationPermission();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Receives the single fresh fix requested by requestLocationUpdates2, closes the progress
     * dialog, and fills the form from the fix.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            hideProgress();
            Location location = locationResult.getLastLocation();
            fillAddressFromLocation(location.getLatitude(), location.getLongitude());
        }
    };

    /**
     * Asks for exactly one high-accuracy fix with no waiting interval. The callback is delivered
     * on the current thread's looper, which is the main thread when this runs from the task's
     * completion listener.
     */
    private void requestLocationUpdates2() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(0L);
        locationRequest.setFastestInterval(0L);
        locationRequest.setNumUpdates(1);
        // Replaces the client created in onCreate. onDestroy removes the callback from whichever
        // client is stored here.
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Rebuilds the grid from scratch: the built-in names from the resource array first, then the
     * custom category names, all unselected. Because of this order, the first match for a
     * duplicated name is always the built-in one.
     */
    private void loadServingOptions() {
        servingOptions.clear();
        List serveOptions = new ArrayList(Arrays.asList(getResources().getStringArray(2130903063)));
        for (int i = 0; i < serveOptions.size(); i++) {
            String name = (String) serveOptions.get(i);
            servingOptions.add(new ServingOption(name, false));
        }
        List customServingOptions = CategoryRepository.getInstance(this).getCategories();
        for (int i=0; i<customServingOptions.size(); i++) {
            String name = ((Category) customServingOptions.get(i)).getName();
            servingOptions.add(new ServingOption(name, false));
        }
        optionsAdapter.notifyDataSetChanged();
    }

    private void loadProfiles() {
        profileNames.clear();
        profileIds.clear();
        int selectedPosition = -1;
        // The default profile id from settings decides the initial spinner position. With no
        // default stored, no position is chosen here.
        selectedProfileId = preferences.getString(getString(R.string.prefs_default_profile), null);
        ArrayList profiles = profileRepository.getProfiles();
        for (int i=0; i<profiles.size(); i++) {
            Profile item = (Profile)profiles.get(i);
            String profileName = item.getProfileName();
            String profileId = item.getProfileToken();
            profileNames.add(profileName);
            profileIds.add(profileId);
            // The parallel lists are filled in store order, so i is the spinner position for this
            // profile.
            if (item.getProfileToken().equals(selectedProfileId)) {
                selectedPosition = i;
            }
        }
        spinnerAdapter.notifyDataSetChanged();
        // With one profile or none, the picker is hidden and saveProfile relies on the default id
        // or on the spinner's own selection.
        spinnerContainer.setVisibility(profileNames.size() > 1 ? View.VISIBLE : View.GONE);
        if (selectedPosition >= 0) {
            profileSpinner.setSelection(selectedPosition);
        }
    }

    /**
     * Builds the views and wires the listeners, then fills the profile list before the serving
     * options. Filling the form itself is left to the spinner listener and to the first onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558469);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(2131821942));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        profileRepository = ProfileStore.getInstance(this);
        preferences = SettingsStore.getInstance(this);
        addressChips = findViewById(2131363125);
        cityInput = findViewById(2131362216);
        stateInput = findViewById(2131363097);
        countryInput = findViewById(2131362281);
        postalCodeChips = findViewById(2131362078);
        Button saveBtn = findViewById(2131362982);
        Button cancelBtn = findViewById(2131362177);
        servingsGrid = findViewById(2131362185);
        servingsToggle = findViewById(2131362189);
        CardView locationBtn = findViewById(2131362328);
        optionsAdapter = new ServingOptionsAdapter();
        servingsGrid.setAdapter(optionsAdapter);
        servingsGrid.setTranslationY(servingsGrid.getHeight() * -1);
        profileSpinner = findViewById(2131362892);
        spinnerContainer = findViewById(2131362888);
        spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, profileNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(spinnerAdapter);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCurrentLocation();
            }
        });
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                // A new profile choice clears every picked option before loading, so selections
                // from the previous profile do not carry over.
                selectedProfileId = (String) profileIds.get(i);
                for (ServingOption option : servingOptions) {
                    option.setSelected(false);
                }
                optionsAdapter.notifyDataSetChanged();
                loadSelectedProfile();
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });
        // Slides the options grid open or closed. Collapsing moves the grid up by its own height
        // and hides it when the animation ends. Expanding makes it visible at the start and slides
        // it back to zero. The arrow icon changes at the start of either animation.
        servingsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewPropertyAnimator animator;
                if (expanded) {
                    expanded = false;
                    animator = servingsGrid.animate().translationY(servingsGrid.getHeight() * -1);
                    animator.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            servingsToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(ServingOptionsActivity.this, 2131231317), null);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            servingsGrid.setVisibility(GridView.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                } else {
                    expanded = true;
                    animator = servingsGrid.animate().translationY(0);
                    animator.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            servingsToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(ServingOptionsActivity.this, 2131231315), null);
                            servingsGrid.setVisibility(GridView.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                }
            }
        });
        loadProfiles();
        loadServingOptions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen without saving; the event is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant retries the lookup. A denial leaves the form as it is.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCurrentLocation();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the load, so ordinary returns to this screen keep what the
        // user typed.
        if (reloadOnResume) {
            reloadOnResume = false;
            loadSelectedProfile();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending single-fix request if the screen closes before the fix arrives.
        locationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }
}
