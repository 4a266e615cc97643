package remote;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends changed products to the server (updateproducts).
 */
public class ProductUpdateRequest {
    private final Context context;

    public ProductUpdateRequest(Context context) {
        this.context = context;
    }

    /** productList: {"products":[...]} as ProductPayloadBuilder makes it. */
    public boolean updateProducts(JSONObject productList) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("productlist", productList.toString());
        return ServerCall.post(context, "updateproducts", fields) != null;
    }
}
