/*
 * Reads one product image file from the product image folder into memory and posts it with its
 * product token and index as a single-line Base64 string. A file that cannot be read gives false
 * without any server call. Otherwise the result is whether ServerCall got a success reply.
 */
package remote;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.lorverex.billsapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import app.invoice.ProductImage;

/**
 * Sends one product image from the product image folder to the server (uploadproductimage, the
 * bytes as Base64).
 */
public class ProductImageUploader {
    private final Context context;

    public ProductImageUploader(Context context) {
        this.context = context;
    }

    public boolean uploadProductImage(ProductImage image) {
        File file = new File(context.getFilesDir().getAbsoluteFile() + File.separator
                + context.getString(R.string.product_image_directory), image.getFileName());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // The file is copied in 8 KB chunks until read returns -1 at end of file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e("ProductImageUploader", "Unable to read the image: " + e);
            return false;
        }
        HashMap<String, String> fields = new HashMap<>();
        fields.put("producttoken", image.getProductToken());
        fields.put("imageindex", String.valueOf(image.getImageIndex()));
        // NO_WRAP keeps the Base64 text free of line breaks.
        fields.put("image", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        // The reply rows are ignored; only whether the call succeeded (a non-null result) is
        // returned.
        return ServerCall.post(context, "uploadproductimage", fields) != null;
    }
}
