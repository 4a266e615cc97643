// Stand-in for the app's backend (the real server can't be had): the app's settings.
package stubs.backend;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Collection "prefs" keyed by setting name: {value, updatedate}. setprefsv2 takes a JSON object
 * whose members are settings (name: value); getprefsv2 answers the same kind of object with the
 * settings changed since updatedate (epoch seconds; "0" = all).
 */
final class SettingsEndpoints {
    private SettingsEndpoints() {
    }

    static void register(final BackendServer server) {
        final Store store = server.data();
        server.register("setprefsv2", true, req -> {
            JSONObject prefs = req.requireObject("prefs");
            for (Iterator<String> keys = prefs.keys(); keys.hasNext(); ) {
                String key = keys.next();
                store.put(req.token(), "prefs", key, new JSONObject().put("name", key).put("value", prefs.get(key))
                        .put("updatedate", Store.now()));
            }
            return Responses.ok();
        });
        server.register("getprefsv2", true, req -> {
            long since = req.time("updatedate");
            JSONObject prefs = new JSONObject();
            for (JSONObject row : store.rows(req.token(), "prefs")) {
                if (row.getLong("updatedate") >= since) {
                    prefs.put(row.getString("name"), row.get("value"));
                }
            }
            return Responses.okObject("getprefsv2", prefs);
        });
    }
}
