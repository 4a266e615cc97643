package testsupport;

import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Facebook's Graph API can't be reached: a request sent is answered at once with the profile
 * the test sets, as the API answers "me" (tests: @Config(shadows = FacebookGraph.class,
 * instrumentedPackages = "com.facebook")).
 */
@Implements(GraphRequest.class)
public class FacebookGraph {
    public static JSONObject me;

    @RealObject
    private GraphRequest request;

    @Implementation
    protected GraphRequestAsyncTask executeAsync() {
        request.getCallback().onCompleted(new GraphResponse(request, null, me.toString(), me));
        return null;
    }
}
