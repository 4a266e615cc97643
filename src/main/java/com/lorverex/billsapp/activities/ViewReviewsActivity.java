/*
 * Fetches merchant reviews and shows them in a list under a rating summary line. onCreate sets up
 * the views, the one-decimal rating format and a non-cancelable progress dialog, then calls
 * fetchReviews. If a network connection is active, fetchReviews shows the dialog and starts
 * MerchantRatingsTask; otherwise it only shows a toast. onRatingsLoaded receives the task's
 * result, closes the dialog, appends the ratings to the reviews list and notifies ReviewAdapter,
 * which binds each Review to a row by position.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import app.remote.MerchantRatingsTask;

import app.invoice.Review;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.util.AppUtils;

public class ViewReviewsActivity extends BaseActivity implements MerchantRatingsTask.RatingsListener {
    private ProgressDialog progressDialog;
    private RecyclerView reviewList;
    private LinearLayout emptyView;
    private TextView summaryText;
    /**
     * Backs ReviewAdapter directly; the adapter reads its size and items by position.
     */
    private ArrayList reviews = new ArrayList<Review>();
    private ReviewAdapter reviewAdapter = new ReviewAdapter();
    /**
     * Locale.US keeps the decimal separator a period whatever the device locale is.
     */
    private NumberFormat ratingFormat = NumberFormat.getInstance(Locale.US);

    private void hideProgress() {
        // Assumes onCreate has already built progressDialog; onDestroy checks for null before
        // calling this.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void fetchReviews() {
        boolean isConnected = isNetworkAvailable();

        // Without a connection no task starts, so the list and summary keep their layout defaults.
        if (isConnected) {
            showProgress();
            MerchantRatingsTask ratingsTask = new MerchantRatingsTask(this, this);
            ratingsTask.execute();
        } else {
            Toast.makeText(this, getString(R.string.msg_network_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing ConnectivityManager or no active network both yield false.
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.label_menu_merchant_reviews));
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onRatingsLoaded(int statusCode, boolean isSuccess, ArrayList ratings, int totalCount, double averageRating) {
        // The dialog is closed first so it goes away on success and on failure alike.
        hideProgress();

        if (isSuccess) {
            // An empty successful result swaps the list for the empty view but still fills the
            // summary below.
            if (ratings.isEmpty()) {
                reviewList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                this.reviewList.setVisibility(View.VISIBLE);
                this.emptyView.setVisibility(View.GONE);
                // Ratings are appended rather than replacing earlier entries, so each loaded batch
                // adds to what is shown.
                this.reviews.addAll(ratings);
                this.reviewAdapter.notifyDataSetChanged();
            }
            // With the format set in onCreate, an average of 4.25 is shown as "4.3" and 3 is shown
            // as "3.0", alongside the total count.
            this.summaryText.setText(getString(R.string.text_rating_summary, ratingFormat.format(averageRating), String.valueOf(totalCount)));
        } else {
            Toast.makeText(this, getString(R.string.msg_loading_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Guards hideProgress, which dereferences the dialog without a null check.
        if (progressDialog != null) {
            hideProgress();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_merchant_reviews);

        setupActionBar();

        // Setting both the minimum and the maximum to one always gives exactly one decimal place,
        // and HALF_UP rounds a trailing 5 upward.
        ratingFormat.setMaximumFractionDigits(1);
        ratingFormat.setMinimumFractionDigits(1);
        ratingFormat.setRoundingMode(RoundingMode.HALF_UP);


        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_message_settings_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the spinner stays up until onRatingsLoaded dismisses it or the
        // activity is destroyed.
        progressDialog.setCancelable(false);

        summaryText = findViewById(R.id.rating_summary);
        emptyView = findViewById(R.id.empty_view);
        reviewList = findViewById(R.id.view_list);
        // The adapter is attached before the fetch, so the later notifyDataSetChanged has a list
        // to refresh.
        reviewList.setAdapter(reviewAdapter);
        fetchReviews();
    }

    /**
     * Raw-typed adapter, so onBindViewHolder casts each holder; onCreateViewHolder only ever
     * creates ReviewViewHolder.
     */
    private class ReviewAdapter extends RecyclerView.Adapter {

        class ReviewViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameText;
            private final TextView commentText;
            private final TextView dateText;
            private final RatingBar ratingBar;

            ReviewViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.review_name);
                commentText = itemView.findViewById(R.id.review_comment);
                dateText = itemView.findViewById(R.id.review_date);
                ratingBar = itemView.findViewById(R.id.review_rating);
            }
        }

        public void bindReview(ReviewViewHolder holder, int position) {

            // An out-of-range position leaves the holder untouched, so the row keeps whatever it
            // showed before.
            if (position < reviews.size()) {
                Review review = (Review) reviews.get(position);
                String name = review.getName();
                int rating = review.getRating();
                String comment = review.getComment();
                long date = review.getDate();

                holder.nameText.setText(name);
                holder.ratingBar.setRating((float) rating);
                holder.commentText.setText(comment);

                // The stored long is turned into a Calendar and formatted as a two-digit day, an
                // abbreviated English month and a four-digit year.
                Calendar calendar = AppUtils.toCalendar(date);
                String timeStamp = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(calendar.getTime());
                holder.dateText.setText(timeStamp);
            }
        }

        @Override
        public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_merchant_reviews, parent, false);

            return new ReviewViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return reviews.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            bindReview((ReviewViewHolder) holder, position);
        }
    }
}
