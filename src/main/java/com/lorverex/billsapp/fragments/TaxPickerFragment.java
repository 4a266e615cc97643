/*
 * Shows a dialog for picking taxes, paged with a ViewPager and tabs. On large screens it has two
 * pages: one that configures taxes (TaxFragment) and one that selects taxes
 * (TaxSelectionFragment). Otherwise it has only the selection page. The adapter records each page
 * fragment by position in pageFragments. On OK, the taxes from every recorded page are merged into
 * one array and passed to the static callback with code 1. Cancel passes code 0. Both outcomes
 * pass back the index set through setSelectedIndex.
 */
package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;

import app.dialogs.TaxSelectionFragment;
import app.dialogs.TaxFragment;

import java.util.HashMap;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class TaxPickerFragment extends DialogFragment {

    public static TaxPickerFragment newInstance(JSONArray taxes, boolean def, TaxPickerListener listener) {
        Bundle bundle = new Bundle();
        // The JSONArray is stored as its string form, because a Bundle cannot hold it directly.
        // onCreate parses the string back.
        bundle.putString("taxes", taxes != null ? taxes.toString() : null);
        bundle.putBoolean("showhsn", def);
        TaxPickerFragment inst = new TaxPickerFragment();
        inst.setArguments(bundle);
        // The callback lives in a static field, shared by every instance and kept outside the
        // arguments. onDismiss clears it.
        callback = listener;
        return inst;
    }

    private class TaxPagerAdapter extends FragmentPagerAdapter {

        TaxPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside the page count fall through to null.
            if (twoTabs) {
                if (position == 0)
                    return getString(R.string.tax_configure);
                else if (position == 1)
                    return getString(R.string.tax_select);
            } else {
                if (position == 0)
                    return getString(R.string.dialog_tax_edit_title);
            }

            return null;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            if (twoTabs) {
                if (position == 0) {
                    fragment = TaxFragment.newInstance(taxes, showHsn);
                } else if (position == 1) {
                    fragment = TaxSelectionFragment.newInstance(taxes);
                }
            } else {
                if (position == 0) {
                    fragment = TaxSelectionFragment.newInstance(taxes);
                }
            }

            if (fragment != null) {
                // Recording the page here lets the OK handler read what each page holds.
                pageFragments.put(position, fragment);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // twoTabs must already be set by onCreate, because the adapter is built in
            // onCreateView and reads it.
            return twoTabs ? 2 : 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages restored by the fragment manager do not pass through getItem, so they are
            // recorded here as well.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pageFragments.put(position, fragment);
            return fragment;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The callback is kept during a configuration change, so the recreated dialog still
        // reports. Otherwise it is dropped on dismiss.
        if (getActivity() == null || !getActivity().isChangingConfigurations())
            callback = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String taxDefs = bundle.getString("taxes", null);
            if (taxDefs != null) {
                try {
                    taxes = new JSONArray(taxDefs);
                } catch (JSONException e) {
                    // A malformed string leaves taxes null, and the pages are then created with
                    // null.
                    taxes = null;
                }
            }
            showHsn = bundle.getBoolean("showhsn", false);
        }
        // This decides the layout once per creation: two pages on a large screen, one otherwise.
        twoTabs = AppUtils.isLargeScreen(requireContext());
    }

    /**
     * The index is never used here. It is only handed back unchanged to the callback, and it stays
     * -1 unless this is called.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tax_picker, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The keyboard stays hidden when the dialog opens, and the window resizes when the
        // keyboard does appear.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final ViewPager taxPager = rootView.findViewById(R.id.pager);
        Button okButton = rootView.findViewById(R.id.positiveButton);
        Button cancelButton = rootView.findViewById(R.id.negativeButton);

        // The child fragment manager keeps the pages nested inside this dialog. This lets them be
        // restored through instantiateItem.
        taxPager.setAdapter(new TaxPagerAdapter(getChildFragmentManager()));
        taxPager.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(taxPager);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The array is rebuilt from scratch, so the taxes passed in are replaced by what
                // the pages hold now.
                taxes = new JSONArray();
                // Keys 0 to size-1 are looked up, and these match page positions. With two pages,
                // taxes from the configure page come first and checked ones follow. For example, 2
                // built plus 1 checked gives 3 entries.
                for (int i = 0; i < pageFragments.size(); i++) {
                    Fragment fragment = (Fragment) pageFragments.get(i);
                    if (fragment instanceof TaxFragment) {
                        TaxFragment tf = (TaxFragment) fragment;
                        JSONArray vals = tf.buildTaxes();
                        if (vals != null)
                            for (int j = 0; j < vals.length(); j++) {
                                try {
                                    // An entry that is not a JSON object is skipped, and the
                                    // others are still added.
                                    taxes.put(vals.getJSONObject(j));
                                } catch (JSONException e) {
                                    if (AppUtils.debug)
                                        e.printStackTrace();
                                }
                            }
                    } else if (fragment instanceof TaxSelectionFragment) {
                        TaxSelectionFragment tf = (TaxSelectionFragment) fragment;
                        JSONArray vals = tf.getCheckedTaxes();
                        if (vals != null)
                            for (int j = 0; j < vals.length(); j++) {
                                try {
                                    taxes.put(vals.getJSONObject(j));
                                } catch (JSONException e) {
                                    if (AppUtils.debug)
                                        e.printStackTrace();
                                }
                            }
                    }
                }

                // An empty result is passed as null, so the callback sees null instead of an empty
                // array.
                if (taxes.length() == 0)
                    taxes = null;

                if (callback != null)
                    callback.onTaxesPicked(1, taxes, selectedIndex);

                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onTaxesPicked(0, null, selectedIndex);

                dismiss();
            }
        });

        return rootView;
    }

    private static TaxPickerListener callback;
    private JSONArray taxes;
    private int selectedIndex = -1;
    /**
     * This is a raw map from page position to the page Fragment. That is why the OK handler casts
     * what it reads.
     */
    private HashMap pageFragments = new HashMap();
    private boolean twoTabs = false, showHsn = false;

    public interface TaxPickerListener {
        void onTaxesPicked(int resultCode, JSONArray taxes, int selectedIndex);
    }

}
