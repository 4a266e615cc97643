// Stand-in for the app's backend (the real server can't be had): mobile number verification by one-time code.
package stubs.backend;

import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * sendotp makes a 6-digit code for the number and keeps it in collection "otp" keyed by number
 * ({mobile, otp}); no SMS goes out, a test or run reads the code there. verifyotp: the right code
 * is used up and makes the number the user's telephone; a wrong or unknown one answers 1006.
 */
final class OtpEndpoints {
    private static final SecureRandom RANDOM = new SecureRandom();

    private OtpEndpoints() {
    }

    static void register(final BackendServer server) {
        final Store store = server.data();
        server.register("sendotp", true, req -> {
            String mobile = req.require("mobile");
            String otp = String.format("%06d", RANDOM.nextInt(1000000));
            store.put(req.token(), "otp", mobile, new JSONObject().put("mobile", mobile).put("otp", otp));
            return Responses.ok();
        });
        server.register("verifyotp", true, req -> {
            String mobile = req.require("mobile");
            JSONObject sent = store.get(req.token(), "otp", mobile);
            if (sent == null || !sent.getString("otp").equals(req.require("otp").trim())) {
                throw Responses.badArgs("wrong code");
            }
            store.remove(req.token(), "otp", mobile);
            req.company().user.telephone = mobile;
            return Responses.ok();
        });
    }
}
