/*
 * Shows sample invoice images from the app's assets as swipeable pages with tab indicators.
 * onCreate reads the list of file names from a string array resource. loadSampleInvoices decodes
 * each matching asset into a Drawable, and InvoicePagerAdapter shows one ImageView per Drawable.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import app.util.AppUtils;

import androidx.viewpager.widget.PagerAdapter;

public class SampleInvoiceViewer extends BaseActivity {
    private ViewPager viewPager;
    private InvoicePagerAdapter pagerAdapter;
    private String[] sampleNames;
    /**
     * Raw list of Drawables, one per page, in the order of the name array.
     */
    private ArrayList drawables = new ArrayList();

    // Loads every asset whose name contains "invoice" from the sampleinvoices folder.
    private void loadSampleInvoices() {
        // Needs sampleNames and pagerAdapter to be set by onCreate first. The lowercased name is
        // also the path that is opened, so each file must exist under its lowercase name. An
        // exception on any file ends the loop but keeps the drawables already loaded.
        drawables.clear();
        AssetManager assetManager = getAssets();
        try {
            for (String name : sampleNames) {
                name = name.toLowerCase();
                if (name.contains("invoice")) {
                    try (InputStream in = assetManager.open("sampleinvoices" + File.separator + name)) {
                        Drawable d = Drawable.createFromStream(in, null);
                        drawables.add(d);
                    }
                }
            }
        } catch (Exception e) {
            if (AppUtils.DEBUG) e.printStackTrace();
        }
        pagerAdapter.notifyDataSetChanged();
        viewPager.destroyDrawingCache();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_invoice);

        viewPager = findViewById(R.id.invoice_viewpager);
        pagerAdapter = new InvoicePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.invoice_tabs);
        // With autoRefresh set to true, the tabs rebuild when the adapter reports a change.
        tabLayout.setupWithViewPager(viewPager, true);
        sampleNames = getResources().getStringArray(R.array.sample_invoice_files);
        loadSampleInvoices();
    }

    class InvoicePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return drawables.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The ImageView itself is the page key, which is why isViewFromObject compares by
            // identity.
            ImageView imageView = new ImageView(SampleInvoiceViewer.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);
            imageView.setImageDrawable((Drawable) drawables.get(position));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping the
            // old views.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
