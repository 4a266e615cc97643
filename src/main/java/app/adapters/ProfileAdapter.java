/*
 * Lists saved business profiles in a RecyclerView and lets the user pick the default profile, open
 * it for editing, or delete another one. The default is the token stored in SettingsStore under
 * prefs_default_profile. Each bind compares the row's token with it to check the radio, show the
 * details block and hide the delete button on that row. Picking a radio stores its token and
 * rebinds every row, so the previous choice is unchecked. Deleting sets the profile's status in
 * ProfileStore, calls the listener, and starts a profile sync through SyncDataService.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.CreateProfileActivity;
import com.lorverex.billsapp.services.SyncDataService;

import app.invoice.Profile;

import app.storage.ProfileStore;
import app.storage.SettingsStore;

import analytics.Analytics;

import java.util.ArrayList;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {
    
    /**
     * A private copy of the constructor's list, so later changes to the caller's list do not show
     * here.
     */
    private ArrayList<Profile> profiles = new ArrayList<>();
    private ProfileSelectionListener listener;
    /**
     * Filled lazily, prefs in bindProfile and profileDb in onCreateViewHolder; the click handlers
     * below read both.
     */
    private SettingsStore prefs;
    private ProfileStore profileDb;

    public ProfileAdapter(ArrayList<Profile> profiles, ProfileSelectionListener listener) {
        this.profiles = new ArrayList<>();
        this.profiles.addAll(profiles);
        this.listener = listener;
    }

    @NonNull
    @Override
    public ProfileAdapter.ProfileViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_profile, viewGroup, false);
        profileDb = ProfileStore.getInstance(viewGroup.getContext());
        return new ProfileViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ProfileAdapter.ProfileViewHolder profileViewHolder, int i) {
        bindProfile(profileViewHolder, i);
    }

    public void bindProfile(@NonNull ProfileAdapter.ProfileViewHolder viewHolder, final int position) {
        // Each value comes straight from the list entry; a null text field hides its view rather
        // than leaving a blank line.
        final int type = profiles.get(position).getType();
        final String contactName = profiles.get(position).getContactName();
        final String businessName = profiles.get(position).getBusinessName();
        final String area1 = profiles.get(position).getArea1();
        final String area2 = profiles.get(position).getArea2();
        final String locality = profiles.get(position).getLocality();
        final String city = profiles.get(position).getCity();
        final String district = profiles.get(position).getDistrict();
        final String gstin = profiles.get(position).getGstin();
        final String state = profiles.get(position).getState();
        final String pin = profiles.get(position).getPin();
        final String pan = profiles.get(position).getPan();
        final String contact = profiles.get(position).getContact();
        final String email = profiles.get(position).getEmail();
        final String token = profiles.get(position).getToken();

        final Context context = viewHolder.rootView.getContext();
        prefs = SettingsStore.getInstance(context);
        viewHolder.businessNameText.setText(businessName);
        viewHolder.contactNameText.setText(contactName);
        // A null area line hides its view; a row reused for another profile shows it again.
        if (area1 != null) {
            viewHolder.addressLine2Text.setText(area1);
            viewHolder.addressLine2Text.setVisibility(View.VISIBLE);
        } else {
            viewHolder.addressLine2Text.setVisibility(View.GONE);
        }
        if (area2 != null) {
            viewHolder.addressLine3Text.setText(area2);
            viewHolder.addressLine3Text.setVisibility(View.VISIBLE);
        } else {
            viewHolder.addressLine3Text.setVisibility(View.GONE);
        }
        // The last address line joins locality, city and district with commas and ends with a
        // period only when a district exists: locality "A", no city and district "B" give "A, B.";
        // locality "A" alone gives just "A".
        StringBuilder address = new StringBuilder();
        if (locality != null) {
            address.append(locality);
        }
        if (city != null) {
            if (locality !=  null) {
                address.append(", ");
            }
            address.append(city);
        }
        if (district != null) {
            if (locality !=  null || city != null) {
                address.append(", ");
            }
            address.append(district);
            address.append(".");
        }
        viewHolder.addressLine4Text.setText(address);

        // Type 1 shows each of GSTIN, state, PIN, PAN, contact and email that is present; type 0
        // hides all six. Any other type leaves them as the reused row last had them.
        if (type == 1) {
            if (gstin != null) {
                viewHolder.gstinText.setText(context.getString(R.string.profile_gstin_format, gstin));
                viewHolder.gstinText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.gstinText.setVisibility(View.GONE);
            }
            if (state != null) {
                viewHolder.stateText.setText(state);
                viewHolder.stateText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.stateText.setVisibility(View.GONE);
            }
            if (pin != null) {
                viewHolder.pinText.setText(pin);
                viewHolder.pinText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.pinText.setVisibility(View.GONE);
            }
            if (pan != null) {
                viewHolder.panText.setText(context.getString(R.string.profile_pan_format, pan));
                viewHolder.panText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.panText.setVisibility(View.GONE);
            }

            if (contact != null) {
                viewHolder.contactText.setText(context.getString(R.string.profile_contact_format, contact));
                viewHolder.contactText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.contactText.setVisibility(View.GONE);
            }

            if (email != null) {
                viewHolder.emailText.setText(email);
                viewHolder.emailText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.emailText.setVisibility(View.GONE);
            }
        } else if (type == 0) {
            viewHolder.gstinText.setVisibility(View.GONE);
            viewHolder.stateText.setVisibility(View.GONE);
            viewHolder.pinText.setVisibility(View.GONE);
            viewHolder.panText.setVisibility(View.GONE);
            viewHolder.contactText.setVisibility(View.GONE);
            viewHolder.emailText.setVisibility(View.GONE);
        }

        // Falls back to an empty string when no default profile has been stored.
        String selectedProfile = prefs.getString(context.getString(R.string.prefs_default_profile), "");
        // The default row's delete button is hidden, so the default profile cannot be deleted from
        // this list.
        if (selectedProfile.equals(token)) {
            viewHolder.selectedRadio.setChecked(true);
            viewHolder.deleteButton.setVisibility(View.GONE);
        } else {
            viewHolder.selectedRadio.setChecked(false);
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        }
        // Visibility follows the check state just set, so only the default row shows its details
        // block.
        if (viewHolder.selectedRadio.isChecked()) {
            viewHolder.detailsLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.detailsLayout.setVisibility(View.GONE);
        }
        // Storing the token and rebinding every row moves the check mark; each bind resets the
        // radio from the setting, not from its last clicked state.
        viewHolder.selectedRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.putString(context.getString(R.string.prefs_default_profile), token);
                viewHolder.selected = true;
                Analytics.getInstance(context).logEvent("change_profile",null);
                notifyDataSetChanged();
            }
        });
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the stored status changes here; this adapter's own list is untouched, so
                // any visible refresh depends on the listener.
                profileDb.setStatus(token, 2);
                if (listener != null) {
                    listener.onProfileChanged();
                }

                // The sync starts only after the status has been stored locally.
                Intent syncIntent = new Intent(context, SyncDataService.class);
                syncIntent.setAction("com.lorverex.billsapp.services.action.SYNC_PROFILE");
                SyncDataService.startSync(context, syncIntent);

            }
        }); 

        // Reachable only on the default row, since the details block is hidden elsewhere; opens
        // CreateProfileActivity with the token as "profile_token".
        viewHolder.detailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CreateProfileActivity.class);
                intent.putExtra("profile_token", token);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Holds each row's views, looked up once when the row is inflated.
     */
    public class ProfileViewHolder extends RecyclerView.ViewHolder {
        boolean selected = false;
        final View rootView;
        final TextView businessNameText;
        final TextView contactNameText;
        final TextView addressLine2Text;
        final TextView addressLine3Text;
        final TextView addressLine4Text;
        final TextView panText;
        final TextView contactText;
        final TextView emailText;
        final TextView gstinText;
        final TextView stateText;
        final TextView pinText;
        final LinearLayout detailsLayout;
        final RadioButton selectedRadio;
        final ImageButton deleteButton;

        public ProfileViewHolder(View view) {
            super(view);
            rootView = view;
            businessNameText = view.findViewById(R.id.profile_business_name);
            contactNameText = view.findViewById(R.id.profile_contact_name);
            addressLine2Text = view.findViewById(R.id.profile_address_line_2);
            addressLine3Text = view.findViewById(R.id.profile_address_line_3);
            addressLine4Text = view.findViewById(R.id.profile_address_line_4);
            panText = view.findViewById(R.id.profile_pan_number);
            contactText = view.findViewById(R.id.profile_contact);
            emailText = view.findViewById(R.id.profile_email);
            gstinText = view.findViewById(R.id.profile_gstin_number);
            stateText = view.findViewById(R.id.profile_gstin_state);
            pinText = view.findViewById(R.id.profile_gstin_pin);
            detailsLayout = view.findViewById(R.id.profile_details);
            selectedRadio = view.findViewById(R.id.profile_selected);
            deleteButton = view.findViewById(R.id.profile_delete);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Called after a delete has been stored.
     */
    public interface ProfileSelectionListener {
        void onProfileChanged();
    }
}
