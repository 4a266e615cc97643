/*
 * Lets the user write a sample contacts CSV to a chosen document and import customers from a
 * picked text file into the local customer repository. Button taps launch system document intents,
 * and onActivityResult routes the returned URI by request code. A created file goes to a
 * CsvExportTask, which reports back through onFilePicked. A picked file goes to
 * ContactsImportTask, which parses rows on a background thread. When a customer already exists,
 * the task pauses on the activity's monitor while a conflict dialog on the UI thread records the
 * user's choice, sharing the task's counters and current customers with that dialog.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.application.Lorverex;
import com.lorverex.billsapp.services.SyncDataService;

import app.invoice.CustomerInfo;
import app.storage.CustomerRepository;
import app.util.AppUtils;
import app.util.BillUrlEncoder;
import utils.CsvExportTask;
import app.util.NotificationBuilder;

import subscription.SubscriptionLauncher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own CsvExportTask listener, so the template export's result comes back to
 * onFilePicked.
 */
public class ImportContactsActivity extends BaseActivity
        implements CsvExportTask.ImportListener {
    private static final String TAG = "ImportContactsActivity";

    /**
     * Request codes that let onActivityResult tell the template-creation result from the
     * import-file result; the two values must differ.
     */
    private static final int CREATE_FILE_REQUEST_CODE = 1001;
    private static final int IMPORT_FILE_REQUEST_CODE = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_contacts);

        ActionBar actionBar = getSupportActionBar(); // get the actionbar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // show back button
        }

        Button templateButton;
        Button importButton;

        templateButton = findViewById(R.id.create_file_button);
        importButton = findViewById(R.id.import_button);

        // Create a template file
        templateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCreateDocument();
            }
        });

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchFilePicker();
            }
        });

        // Runs after the buttons are wired, so a not-subscribed dialog appears over a fully built
        // screen; choosing Cancel there finishes the activity.
        checkSubscription();
    }

    /**
     * Asks the system to create a new CSV document with a suggested name; the chosen URI arrives
     * in onActivityResult under CREATE_FILE_REQUEST_CODE.
     */
    private void launchCreateDocument() {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.setType("text/csv");
        i.putExtra(Intent.EXTRA_TITLE, getString(R.string.invoice_sample_contacts_filename));
        startActivityForResult(i, CREATE_FILE_REQUEST_CODE);
    }

    /**
     * Opens the content picker for any type while passing text types as EXTRA_MIME_TYPES, which
     * narrows the choice on pickers that honour that extra; the result arrives under
     * IMPORT_FILE_REQUEST_CODE.
     */
    private void launchFilePicker() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        String[] extraMimeTypes = {"text/*"};
        i.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes);
        startActivityForResult(i, IMPORT_FILE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // A result that is not RESULT_OK, or that carries no intent or no data URI, starts
        // nothing, so a cancelled picker leaves the screen as it was.
        if (requestCode == CREATE_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            // Uri contains the URI identifying the file that is picked
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();
                if (uri != null) {
                    if (AppUtils.DEBUG) Log.i(TAG, "file uri: " + uri.toString());
                    // This activity is passed both as the context and as the ImportListener, which
                    // is how onFilePicked receives the written file.
                    CsvExportTask task = new CsvExportTask(this, this, 10, uri, null);

                    task.execute(null, null, null);
                }
            }
        } else if (requestCode == IMPORT_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            // Uri contains the URI identifying the file that is picked
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();
                if (uri != null) {
                    if (AppUtils.DEBUG) Log.i(TAG, "file uri: " + uri.toString());
                    // A fresh task is built for each import, since an AsyncTask can execute only
                    // once; its constructor creates the progress dialog here on the UI thread.
                    ContactsImportTask task = new ContactsImportTask(uri);

                    task.execute();
                }
            }

        }
    }

    @Override
    public void onFilePicked(boolean isCreateFile, Uri fileUri) {
        if (fileUri != null) {
            // Determine the filename of currently selected file.
            // column-'DISPLAY_NAME' is provided by the document's
            // content-provider.

            String fileName;
            Cursor cursor =
                    getContentResolver().query(fileUri, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                // Get column:
                int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                String fileNameFull = cursor.getString(nameIdx);
                fileName = fileNameFull;
                cursor.close();
            } else {
                fileName = null;
            }

            if (fileName != null) {
                String title = getString(R.string.invoice_file_create_success_heading);
                new NotificationBuilder(this)
                        .setTitle(title)
                        .setFileUri(fileUri)
                        .setActionLabel(getString(R.string.billsapp_label_open_file))
                        .setMessage(getString(R.string.invoice_file_create_success_message, fileName))
                        .build();
            }
        }
    }

    /**
     * Reads the whole file into memory, checks the header, then imports each later row, counting
     * added, updated and failed rows for the final message. Progress updates and conflict prompts
     * reach the UI thread through publishProgress, whose second value selects the action.
     */
    private class ContactsImportTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... voids) {
            List<String> lines = new ArrayList<>();
            try {
                InputStream inputStream =
                        getContentResolver().openInputStream(fileUri);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Each stored line gets its newline back. Besides keeping the header
                    // comparison exact, the trailing newline means a row ending in blank columns,
                    // such as a name followed by ten commas, still splits into 11 pieces, because
                    // String.split drops only empty trailing strings.
                    lines.add(line + "\n");
                }
                reader.close();
            } catch (IOException ioe) {
                if (AppUtils.DEBUG) ioe.printStackTrace();
            }
            // An empty file and a wrong header both return the failure title, and no row is
            // imported.
            if (lines.isEmpty()) {
                Log.e(TAG, "Empty file");
                return getString(R.string.invoice_import_failed_notification_title);
            } else if (!isValidHeader(lines.get(0))) {
                Log.e(TAG, "Header of the file is not matching");
                return getString(R.string.invoice_import_failed_notification_title);
            } else {
                // Counts the rows after the header. With only a header, total is 0 but the loop
                // never runs, so nothing is divided by it. With 5 lines, total is 4 and progress
                // reads 25, 50, 75 and 100 for rows 1 to 4.
                int total = lines.size() - 1;
                if (AppUtils.DEBUG) Log.d(TAG, "Total Clients: " + total);
                int index = 1;
                while (index < lines.size() && !isCancelled()) {
                    // Escapes the loop when the import operation is cancelled
                    int progress = (int) (((float) index / total) * 100);
                    // Kind 1 tells onProgressUpdate to move the progress bar.
                    publishProgress(progress, 1);
                    String line = lines.get(index);
                    // Lines without any comma fall to the else branch and count as errors. Rows
                    // that split into anything but 11 pieces, including rows whose fields hold a
                    // comma of their own, are counted as errors and skipped.
                    if (line.contains(",")) {
                        String[] lineSplit = line.split(",");
                        if (lineSplit.length != 11) {
                            errorCount += 1;
                            Log.e(TAG, "Invalid data");
                            // Invalid data
                            index++;
                            continue;
                        }

                        // Column order is name, id, GST, PAN, tax, phone, second phone, landline,
                        // email and two address lines; blank fields become null.
                        String cName = lineSplit[0].trim().isEmpty() ? null : lineSplit[0].trim();
                        String cId = lineSplit[1].trim().isEmpty() ? null : lineSplit[1].trim();
                        String cGst = lineSplit[2].trim().isEmpty() ? null : lineSplit[2].trim();
                        String cPan = lineSplit[3].trim().isEmpty() ? null : lineSplit[3].trim();
                        String cTax = lineSplit[4].trim().isEmpty() ? null : lineSplit[4].trim();
                        String cPhone = lineSplit[5].trim().isEmpty() ? null : lineSplit[5].trim();
                        String cPhone2 = lineSplit[6].trim().isEmpty() ? null : lineSplit[6].trim();
                        String cLandLine = lineSplit[7].trim().isEmpty() ? null : lineSplit[7].trim();
                        String cEmail = lineSplit[8].trim().isEmpty() ? null : lineSplit[8].trim();
                        String cAddr1 = lineSplit[9].trim().isEmpty() ? null : lineSplit[9].trim();
                        String cAddr2 = lineSplit[10].trim().isEmpty() ? null : lineSplit[10].trim();

                        // A row without a name is counted as an error and skipped, since the name
                        // is the fallback key for finding an existing customer.
                        if (cName == null) {
                            errorCount += 1;
                            index++;
                            continue;
                        }

                        // if customerId (-) (=" ") starts with =", then remove those chars
                        if (cId != null && cId.startsWith("=\"")) {
                            // For example, the text ="123" becomes 123: every =" pair is removed
                            // first, then every remaining quote.
                            cId = cId.replace("=\"", "").replace("\"", "");
                        }
                        // get local cId
                        String localCid = BillUrlEncoder.decodeId(cId, ImportContactsActivity.this);
                        // Reset for each row so a match from the previous row is not reused. The
                        // lookup tries the decoded id first and falls back to the name only when
                        // the id is missing or finds nothing.
                        existingClient = null;
                        if (localCid != null) {
                            existingClient = clientRepository.findById(localCid);
                        }
                        // Check if client exist
                        if (existingClient == null) {
                            // check using client name
                            existingClient = clientRepository.findByName(cName);
                        }
                        String ownerId;
                        // The owner becomes the admin label only when the decoded id equals the
                        // current user's id; otherwise it gets the unknown name.
                        if (localCid != null && localCid.equals(String.valueOf(AppUtils.getCurrentUserId(ImportContactsActivity.this)))) {
                            ownerId = getString(R.string.billsapp_user_admin);
                        } else {
                            ownerId = AppUtils.getUnknownName();
                        }
                        // Kept in a field rather than a local because the conflict dialog, built
                        // on the UI thread, reads newClient and existingClient; neither changes
                        // while this thread waits.
                        newClient = new CustomerInfo(ownerId, localCid, cName, cGst, cPan, cTax, cPhone, cPhone2, cEmail, cAddr1, cAddr2, cLandLine, 0);

                        // An existing match is never changed here; whether it is skipped,
                        // overwritten or copied is decided by the conflict dialog's buttons.
                        if (existingClient != null) {
                            // exists
                            if (AppUtils.DEBUG) Log.d(TAG, "Conflict");
                            // Cleared before asking so an answer from an earlier conflict cannot
                            // release this wait; kind 2 makes onProgressUpdate show the dialog.
                            conflictAnswered = false;
                            publishProgress(0, 2);
                            // wait until the conflict dialog is answered
                            synchronized (ImportContactsActivity.this) {
                                try {
                                    // Each conflict button sets conflictAnswered and calls notify
                                    // on this same monitor once, so an answer given before the
                                    // wait starts is not missed. The dialog is non-cancelable, so
                                    // every way out of it goes through a button.
                                    while (!conflictAnswered) {
                                        ImportContactsActivity.this.wait();
                                    }
                                } catch (InterruptedException e) {
                                    // An interrupt ends the wait without an answer, and the loop
                                    // moves on to the next row.
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // A new customer is saved only when its details string is at most 1024
                            // characters; a longer one counts as an error.
                            if (AppUtils.DEBUG) Log.d(TAG, "Adding new client");
                            // does not exist; create one
                            if (newClient.getDetails().length() <= 1024) {
                                addedCount += 1;
                                clientRepository.save(newClient);
                                if (AppUtils.DEBUG)
                                    Log.d(TAG, "New Entry:" + newClient.toString());
                            } else {
                                Log.e(TAG, "Contact details is too large");
                                errorCount += 1;
                            }
                        }
                    } else {
                        Log.e(TAG, "Invalid data (no comma)");
                        // Invalid data
                        errorCount += 1;
                    }
                    index++;
                }
                if (AppUtils.DEBUG) Log.d(TAG, "Added: " + addedCount);
                if (AppUtils.DEBUG) Log.d(TAG, "Updated: " + updatedCount);
                if (AppUtils.DEBUG) Log.d(TAG, "Error: " + errorCount);

                // The counts fill the message in the order added, updated, errors.
                String message = getString(R.string.invoice_import_success_message, addedCount, updatedCount, errorCount);

                // sync customers when online
                if (isNetworkAvailable()) {
                    // Customer sync is started only when a network is connected at this point; the
                    // import itself never needs the network.
                    Intent it = new Intent(ImportContactsActivity.this, SyncDataService.class);
                    it.setAction("com.lorverex.billsapp.services.action.SYNC_CUSTOMERS");
                    SyncDataService.startSync(ImportContactsActivity.this, it);
                }
                // Lets the application reload its customer list after the repository changed. This
                // also runs when the user quit from a conflict, since cancelling only stops the
                // loop.
                Lorverex billsApp = (Lorverex) getApplication();
                billsApp.refreshCustomers();
                return message;
            }
        }

        /**
         * Compares the first stored line, newline included, exactly against the resolved expected
         * header from CsvExportTask.
         */
        private boolean isValidHeader(String firstLine) {
            // Check header
            return firstLine.equals(AppUtils.resolveString(CsvExportTask.EXPECTED_HEADER));
        }

        /**
         * The counters are raised here on the worker thread and by the overwrite and rename
         * buttons on the UI thread. They appear in both the success message and the cancelled
         * message.
         */
        private int addedCount = 0, updatedCount = 0, errorCount = 0;
        /** Set by a conflict button under the activity's monitor, cleared before each question. */
        private boolean conflictAnswered;

        Uri fileUri;
        ProgressDialog progressDialog;
        CustomerRepository clientRepository;
        CustomerInfo newClient, existingClient;

        /**
         * Must run on the UI thread because it creates the ProgressDialog; the dialog is
         * non-cancelable and horizontal so it can show the 0 to 100 values sent by doInBackground.
         */
        ContactsImportTask(Uri fileUri) {
            this.fileUri = fileUri;
            clientRepository = CustomerRepository.getInstance(ImportContactsActivity.this);
            progressDialog = new ProgressDialog(ImportContactsActivity.this);
            progressDialog.setMessage(getString(R.string.invoice_importing_contacts_progress_message));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setProgress(0);
            if (!progressDialog.isShowing()) progressDialog.show();
        }

        /**
         * Joins name, enterprise id, both address lines, GST and phone, skipping null or empty
         * ones and putting a newline before each after the name. A customer with only a name and a
         * phone yields the name, a newline, then the phone. When the name is missing, the text
         * starts with a newline.
         */
        private @NonNull String buildContactDetails(CustomerInfo customer) {
            StringBuilder details = new StringBuilder();
            String custName = customer.getName();
            String enterpriseId = customer.getEnterpriseId();
            String addressLine1 = customer.getAddressLine1();
            String addressLine2 = customer.getAddressLine2();
            String gst = customer.getGst();
            String phone = customer.getPhone();
            if (custName != null && !custName.isEmpty()) {
                details.append(custName);
            }
            if (enterpriseId != null && !enterpriseId.isEmpty()) {
                details.append("\n");
                details.append(enterpriseId);
            }
            if (addressLine1 != null && !addressLine1.isEmpty()) {
                details.append("\n");
                details.append(addressLine1);
            }
            if (addressLine2 != null && !addressLine2.isEmpty()) {
                details.append("\n");
                details.append(addressLine2);
            }
            if (gst != null && !gst.isEmpty()) {
                details.append("\n");
                details.append(gst);
            }
            if (phone != null && !phone.isEmpty()) {
                details.append("\n");
                details.append(phone);
            }
            return details.toString();
        }

        /**
         * Non-cancelable summary dialog whose only button dismisses it; the activity stays open.
         */
        private void showResultDialog(String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ImportContactsActivity.this);

            builder.setTitle(getString(R.string.invoice_import_contacts_result_window_title));
            builder.setMessage(message);
            builder.setCancelable(false);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Shows both versions of the customer and wires four buttons. Skip saves nothing,
         * overwrite and rename save the imported customer, and quit requests cancellation; every
         * button ends by releasing the worker thread.
         */
        private void showConflictDialog(CustomerInfo existingClient, CustomerInfo importClient) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ImportContactsActivity.this);
            LayoutInflater inflater = ImportContactsActivity.this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_import_conflict, null);
            builder.setView(dialogView);
            builder.setCancelable(false);
            // Initialize UI elements
            TextView existingText = dialogView.findViewById(R.id.conflict_existing_text);
            TextView importText = dialogView.findViewById(R.id.conflict_import_text);
            TextView messageText = dialogView.findViewById(R.id.conflict_info_message);
            TextView confirmText = dialogView.findViewById(R.id.conflict_confirm_message);
            Button skipButton = dialogView.findViewById(R.id.conflict_skip_button);
            Button overwriteButton = dialogView.findViewById(R.id.conflict_overwrite_button);
            Button renameButton = dialogView.findViewById(R.id.conflict_rename_button);
            Button quitButton = dialogView.findViewById(R.id.conflict_quit_button);
            // set existing text
            existingText.setText(buildContactDetails(existingClient));
            // set import text
            importText.setText(buildContactDetails(importClient));
            // set message
            messageText.setText(getString(R.string.invoice_contact_exists));
            // set confirm message
            confirmText.setText(R.string.import_conflict_confirm);

            // show the dialog
            AlertDialog dialog = builder.show();

            // Set up the button click listeners
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Skip leaves both customers as they are and changes no counter.
                    dialog.dismiss();
                    synchronized (ImportContactsActivity.this) {
                        conflictAnswered = true;
                        ImportContactsActivity.this.notify();
                    }
                }
            });
            overwriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Taking the existing id makes the save replace that customer instead of
                    // adding a second one, so this counts as an update.
                    importClient.setId(existingClient.getId());
                    clientRepository.save(importClient);
                    updatedCount += 1;
                    synchronized (ImportContactsActivity.this) {
                        conflictAnswered = true;
                        ImportContactsActivity.this.notify();
                    }
                }
            });
            renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // A name such as Acme becomes Acme(Copy) and is saved as a new customer, so it
                    // counts as added.
                    String newName = importClient.getName().concat("(Copy)");
                    importClient.setName(newName);
                    clientRepository.save(importClient);
                    addedCount += 1;
                    synchronized (ImportContactsActivity.this) {
                        conflictAnswered = true;
                        ImportContactsActivity.this.notify();
                    }
                }
            });
            quitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel import operation
                    dialog.dismiss();
                    // cancel(false) does not interrupt the worker. It only makes isCancelled true,
                    // so the row loop stops after this row, and onCancelled then runs instead of
                    // onPostExecute.
                    cancel(false);
                    synchronized (ImportContactsActivity.this) {
                        conflictAnswered = true;
                        ImportContactsActivity.this.notify();
                    }
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];
            int what = values[1];
            switch (what) {
                case 1:
                    progressDialog.setProgress(progress);
                    break;
                case 2:
                    showConflictDialog(existingClient, newClient);
                    break;
            }
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            if (progressDialog.isShowing()) progressDialog.dismiss();
            showResultDialog(message);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog.isShowing()) progressDialog.dismiss();
            String message = getString(R.string.invoice_import_success_message, addedCount, updatedCount, errorCount);
            showResultDialog(message);
        }
    }

    /**
     * Starts as subscribed and turns false only for the listed status codes; any other value
     * counts as subscribed.
     */
    private boolean isSubscribed() {
        boolean subscribed = true;
        // statuses without an active subscription
        switch (AppUtils.getSubscriptionStatus(this)) {
            case 2003:
            case 2005:
            case 2007:
            case 2008:
            case 2009:
            case 2010:
                subscribed = false;
                break;
            default:
        }
        return subscribed;
    }

    /**
     * When not subscribed, shows a non-cancelable dialog. Subscribe launches the subscription flow
     * and leaves this screen open, while Cancel closes the activity.
     */
    private void checkSubscription() {
        if (!isSubscribed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ImportContactsActivity.this);

            String message = getString(R.string.customer_import_not_subscribed_message);
            String title = getString(R.string.invoice_dialog_heading);

            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setTitle(title);

            String exitMessage = "Subscribe";
            builder.setPositiveButton(exitMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new SubscriptionLauncher(ImportContactsActivity.this).launch();
                    dialog.dismiss();
                }
            });

            String cancelMessage = "Cancel";
            builder.setNegativeButton(cancelMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * on home button clicked (navigate up)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item still goes to the superclass whatever its id.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when an active network exists and reports connected; no active network gives null,
     * which counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return ((activeNetworkInfo != null) && activeNetworkInfo.isConnected());
    }
}
