/*
 * Asks the server for one product image by product token and image index, decodes the Base64
 * string in the first reply row and writes the bytes to a file named by the image inside the
 * product image folder under the app's files directory. It returns false on a failed call, a
 * missing image, bad Base64 or a write error.
 */
package remote;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.lorverex.billsapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;

import app.invoice.ProductImage;

/**
 * Downloads one product image (getproductimage: {"image": Base64}) into the product image folder.
 */
public class ProductImageDownloader {
    private final Context context;

    public ProductImageDownloader(Context context) {
        this.context = context;
    }

    public boolean downloadProductImage(ProductImage image) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("producttoken", image.getProductToken());
        fields.put("imageindex", String.valueOf(image.getImageIndex()));
        JSONArray rows = ServerCall.post(context, "getproductimage", fields);
        // A reply with no rows, a first row that is not an object, or a null image all count as no
        // image.
        if (rows == null || rows.optJSONObject(0) == null || rows.optJSONObject(0).isNull("image")) {
            return false;
        }
        File dir = new File(context.getFilesDir().getAbsoluteFile() + File.separator
                + context.getString(R.string.product_image_directory));
        // The mkdirs result is ignored; if the folder cannot be made, opening the FileOutputStream
        // throws and the catch returns false.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, image.getFileName()))) {
            // Malformed Base64 makes decode throw IllegalArgumentException, caught below; an
            // existing file of that name is overwritten.
            out.write(Base64.decode(rows.optJSONObject(0).optString("image"), Base64.DEFAULT));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.e("ProductImageDownloader", "Unable to store the image: " + e);
            return false;
        }
    }
}
