/*
 * Sends one feedback entry to the server in an AsyncTask and reports the outcome as a boolean
 * callback on the main thread. sendFeedback posts the content, rating and type of the first
 * CategoryRequest with the stored token. It treats only a last_error of 0 as success. A second
 * constructor adapts the same flow for a Handler, wrapping it in a callback that posts a message.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;

import app.invoice.CategoryRequest;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class FeedbackSender extends AsyncTask {
    private Context context;
    private SettingsStore prefs;
    private FeedbackCallback callback;
    private static final String feedbackUrl = ServerConfig.getInstance().getApiUrl() + "/addfeedback";

    public interface FeedbackCallback {
        void onFeedbackResult(boolean status);
    }

    public FeedbackSender(Context context, FeedbackCallback callback) {
        this.context = context;
        this.prefs = SettingsStore.getInstance(context);
        this.callback = callback;
    }

    /**
     * Only requests[0] is sent; any further requests are ignored, and calling with none throws.
     */
    protected Boolean sendFeedback(CategoryRequest... requests) {
        if (prefs.getBoolean(context.getString(R.string.pref_key_upgrade), false)) {
            Log.e("SendFeedback", "App needs to be upgraded");
            return Boolean.FALSE;
        }

        String toke = AppUtils.getToken(context);
        if (toke != null) {
            CategoryRequest request = requests[0];
            JsonHttpClient client = JsonHttpClient.getInstance(context);
            try {
                HashMap<String, String> nameValuePairs = new HashMap<>();
                nameValuePairs.put("token", toke);
                nameValuePairs.put("content", request.getContent());
                nameValuePairs.put("rating", request.getRating());
                nameValuePairs.put("type", request.getType());
                JSONArray response = client.post(feedbackUrl, nameValuePairs);
                if (response != null) {
                    int server_error = response.getJSONObject(0).getInt("last_error");
                    // Success is the only path that returns true; codes 1001 and others are logged
                    // and fall through to false.
                    if (server_error == 0) {
                        return Boolean.TRUE;
                    } else if (server_error == 1001) {
                        Log.e("SendFeedback", "Authentication failure");
                    } else {
                        Log.e("SendFeedback", "Server error: " + server_error);
                    }
                } else {
                    Log.e("SendFeedback", "null response from server.");
                }
            } catch (Exception e) {
                if (AppUtils.DEBUG)
                    e.printStackTrace();
            }
        } else {
            Log.e("SendFeedback", "Invalid token");
        }
        return Boolean.FALSE;
    }

    protected void deliverFeedbackResult(Boolean result) {
        super.onPostExecute(result);
        if (callback != null) {
            // The Boolean is unboxed; sendFeedback returns a non-null value on every path.
            callback.onFeedbackResult(result.booleanValue());
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Arrays.copyOf with CategoryRequest[].class throws ArrayStoreException if any parameter
        // has another type.
        return sendFeedback(Arrays.copyOf(params, params.length, CategoryRequest[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverFeedbackResult((Boolean) result);
    }

    /** Reports to a screen's handler instead: a message whose "result" is 0 when sent, 1 when not. */
    public FeedbackSender(Context context, final Handler handler) {
        // The lambda implements FeedbackCallback; status true becomes 0 and false becomes 1.
        this(context, status -> {
            // obtainMessage ties the message to this handler, and getData creates its Bundle when
            // none exists yet.
            Message message = handler.obtainMessage();
            message.getData().putInt("result", status ? 0 : 1);
            // The message is queued on the handler's looper, so the receiving screen handles it on
            // that looper's thread.
            handler.sendMessage(message);
        });
    }
}
