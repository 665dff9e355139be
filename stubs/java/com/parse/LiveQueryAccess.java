// Part of the small replacement for Parse LiveQuery (com.parse.livequery, not served): reaches the
// members Parse 1.17.3 keeps package-private (server URL, application and client key, session
// token, query encoder, object decoder) for ParseLiveQueryClient.
package com.parse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveQueryAccess {

    public static String serverUrl() {
        return ParseRESTCommand.server.toString();
    }

    public static String applicationId() {
        return ParsePlugins.get().applicationId();
    }

    public static String clientKey() {
        return ParsePlugins.get().clientKey();
    }

    public static String sessionToken() {
        return ParseUser.getCurrentSessionToken();
    }

    /**
     * The "query" part of a subscribe message: className, where and the selected keys.
     */
    public static JSONObject queryJSON(ParseQuery<?> query) throws JSONException {
        ParseQuery.State<?> state = query.getBuilder().build();
        JSONObject json = new JSONObject();
        json.put("className", state.className());
        json.put("where", PointerEncoder.get().encode(state.constraints()));
        if (state.selectedKeys() != null) {
            json.put("keys", new JSONArray(state.selectedKeys()));
        }
        return json;
    }

    public static <T extends ParseObject> T objectFromJSON(JSONObject json, ParseQuery<T> query) {
        ParseQuery.State<T> state = query.getBuilder().build();
        return ParseObject.fromJSON(json, state.className(), ParseDecoder.get(), state.selectedKeys());
    }
}
