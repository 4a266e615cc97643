// Stand-in for the app's backend (the real server can't be had): one endpoint's work.
package stubs.backend;

import org.json.JSONArray;

/** Answers one endpoint: the JSON array the app reads ([{"last_error":code}, {name: data}]). */
public interface Endpoint {
    JSONArray handle(Request req) throws Exception;
}
