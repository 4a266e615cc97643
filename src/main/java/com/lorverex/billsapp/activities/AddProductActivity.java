/*
 * Fills the form from the product named by the item_token extra, or starts blank. save() writes
 * through ProductRepository, either updating the loaded LineItem in place or building a new one,
 * then starts the product sync. The image choice lives in two fields: pickedImage, set by the
 * picker result, and imageRemoved, set by the remove button. Each action clears the other, so save
 * acts on the latest choice. The image file sits in the app's files under the product image
 * directory, named by ProductImage for the product token and index 0.
 */
package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.invoice.LineItem;
import app.invoice.ProductImage;
import app.storage.ProductImageStore;
import app.storage.ProductRepository;
import app.util.AppUtils;
import base.BaseActivity;

/**
 * Adds a product, or edits the one of extra "item_token": kept on the device to be sent to the
 * server (SYNC_PRODUCTS), offered on bills and, when published, shown in the online catalogue. A
 * product without a code gets the next one. Its image, picked or removed here, goes to the server
 * on save (UPLOAD_PROD_IMAGES, DELETE_PROD_IMAGES).
 */
public class AddProductActivity extends BaseActivity {
    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    private static final int PICK_IMAGE = 1;
    private EditText nameInput, codeInput, rateInput, unitInput, purchaseInput;
    private CheckBox publishCheck;
    private ImageView imageView;
    /**
     * The product being edited, or null for a new one; save() changes this object and passes it to
     * updateProduct.
     */
    private LineItem editing;
    /**
     * Content URI of the picked image; it is only read for the preview and, on save, copied into
     * the image folder.
     */
    private Uri pickedImage;
    /**
     * True once the remove button was pressed after the latest pick.
     */
    private boolean imageRemoved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        nameInput = findViewById(R.id.product_name);
        codeInput = findViewById(R.id.product_code);
        rateInput = findViewById(R.id.product_rate);
        unitInput = findViewById(R.id.product_unit);
        purchaseInput = findViewById(R.id.product_purchase_price);
        publishCheck = findViewById(R.id.product_publish);
        imageView = findViewById(R.id.product_image);
        findViewById(R.id.product_save).setOnClickListener(v -> save());
        findViewById(R.id.product_image_pick).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE));
        findViewById(R.id.product_image_remove).setOnClickListener(v -> {
            pickedImage = null;
            imageRemoved = true;
            imageView.setImageDrawable(null);
        });
        String token = getIntent().getStringExtra("item_token");
        editing = token != null ? ProductRepository.getInstance(this).getItem(token) : null;
        if (editing != null) {
            nameInput.setText(editing.getName());
            codeInput.setText(editing.getItemCode());
            rateInput.setText(String.valueOf(editing.getRate()));
            purchaseInput.setText(String.valueOf(editing.getAmount()));
            unitInput.setText(editing.getUnit());
            publishCheck.setChecked(editing.isPublished());
            // A stored image is only previewed; pickedImage stays null, so saving without a new
            // pick does not copy or upload it again.
            File image = imageFile(token);
            if (image.exists()) {
                show(Uri.fromFile(image));
            }
        }
    }

    /**
     * The same path serves the preview here and the copy in save(), both built from the token and
     * image index 0.
     */
    private File imageFile(String token) {
        return new File(getFilesDir().getAbsoluteFile() + File.separator + getString(R.string.product_image_directory),
                new ProductImage(token, 0).getFileName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI leaves the earlier choice untouched.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            pickedImage = data.getData();
            // Picking after pressing remove undoes the removal.
            imageRemoved = false;
            show(pickedImage);
        }
    }

    private void show(Uri image) {
        // Read errors are only logged; data that BitmapFactory cannot decode yields null and
        // leaves the view empty.
        try (InputStream in = getContentResolver().openInputStream(image)) {
            imageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            Log.e("AddProductActivity", "Unable to show the image: " + e);
        }
    }

    /** The code after the highest all-digit one the products have, as the app numbers them ("001" first). */
    private static String nextCode(ArrayList<LineItem> items) {
        // Starts from "000" and compares only codes of 1 to 18 digits, which keeps Long.parseLong
        // within range; e.g. codes "007", "12" and "A5" leave "12" as the highest.
        String last = "000";
        for (LineItem item : items) {
            String code = item.getItemCode();
            if (code != null && code.matches("\\d{1,18}") && Long.parseLong(code) > Long.parseLong(last)) {
                last = code;
            }
        }
        return AppUtils.nextProductCode(last);
    }

    /** Copies the picked image into the product image folder; false when it can't be read. */
    private boolean copyImage(File file) {
        // A folder that cannot be made shows up as an IOException when the output stream opens,
        // and the method then returns false.
        file.getParentFile().mkdirs();
        try (InputStream in = getContentResolver().openInputStream(pickedImage);
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB blocks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e("AddProductActivity", "Unable to keep the image: " + e);
            return false;
        }
    }

    /**
     * The action name is appended to the service's action prefix, e.g. "SYNC_PRODUCTS".
     */
    private void sync(String action) {
        Intent sync = new Intent(this, SyncDataService.class);
        sync.setAction("com.lorverex.billsapp.services.action." + action);
        SyncDataService.startSync(this, sync);
    }

    private void save() {
        String name = nameInput.getText().toString().trim();
        // The name is required; the form stays open with an error on the field.
        if (name.isEmpty()) {
            nameInput.setError(getString(R.string.product_name_required));
            return;
        }
        ProductRepository products = ProductRepository.getInstance(this);
        String code = codeInput.getText().toString().trim();
        String unit = unitInput.getText().toString().trim();
        // A blank code gets the next numeric code, worked out over all stored products.
        if (code.isEmpty()) {
            code = nextCode(products.getAll());
        }
        LineItem item = editing;
        if (item != null) {
            item.setName(name);
            item.setItemCode(code);
            item.setRate(AppUtils.parseAmount(rateInput.getText().toString()));
            item.setAmount(AppUtils.parseAmount(purchaseInput.getText().toString()));
            // An empty unit is stored as null rather than "".
            item.setUnit(unit.isEmpty() ? null : unit);
            item.setPublished(publishCheck.isChecked());
            products.updateProduct(item);
        } else {
            // A new product gets a freshly generated token, which the image file and image record
            // below are keyed by.
            item = new LineItem(code, name, AppUtils.parseAmount(rateInput.getText().toString()),
                    unit.isEmpty() ? null : unit, null, null, AppUtils.generateId(), null, null, false,
                    AppUtils.parseAmount(purchaseInput.getText().toString()), null, null, publishCheck.isChecked(), null,
                    products.getProductCount(), 1, System.currentTimeMillis());
            products.addProduct(item);
        }
        // The product sync starts before any image work; the image goes in its own sync action.
        sync("SYNC_PRODUCTS");
        String token = item.getItemToken();
        // If a pick cannot be copied, the removal branch does not run either, because picking
        // cleared imageRemoved; the stored image record is then left unchanged.
        if (pickedImage != null && copyImage(imageFile(token))) {
            // Records image index 0 for this token with status 1 before the upload sync starts.
            ProductImageStore.getInstance(this).saveImage(token, 0, null, 1);
            sync("UPLOAD_PROD_IMAGES");
        } else if (imageRemoved) {
            // Status 3 on index 0 goes with the delete sync; the local file is not removed here.
            ProductImageStore.getInstance(this).updateStatus(token, 0, 3);
            sync("DELETE_PROD_IMAGES");
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes the screen without saving.
        finish();
        return true;
    }
}
