/*
 * Turns the /state reply into a list of servers, the linked account and a map of system config
 * values. Each part is read only when present, so a reply with none of them still parses, leaving
 * servers and config empty. optString gives an empty string when "linked" is absent, so
 * linkedAccount is not null after a successful parse.
 */
package app.api.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import api.PushResponse;
import api.RequestType;
import model.ServerInfo;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get game state response
 *
 */
public class GetGameStateResponse extends PushResponse {

    public final ArrayList<ServerInfo> servers = new ArrayList<>();
    public final HashMap<String, Object> config = new HashMap<>();
    public String linkedAccount;

    public GetGameStateResponse(Response response) {
        super(RequestType.GET_GAME_STATE, response);
    }

    @Override
    public void parseResponse(ResponseBody responseObject) throws Exception {

        String responseString = responseObject.string();

        // Now parse
        JSONObject jsonObject = new JSONObject(responseString);

        // Update raw message
        rawResponse = jsonObject.toString(8);

        ServerInfo serverInfo;
        JSONObject serverObject;
        JSONArray jsonArray;
        // has plus isNull skips both an absent key and an explicit JSON null; an empty array
        // simply adds no servers.
        if (jsonObject.has("servers") && !jsonObject.isNull("servers")) {
            jsonArray = jsonObject.getJSONArray("servers");
            for (int i = 0; i < jsonArray.length(); i++) {
                serverObject = jsonArray.getJSONObject(i);
                // Every field except player is required and throws if missing; a JSON null player
                // becomes a Java null rather than the text "null".
                serverInfo = new ServerInfo(serverObject.getInt("id"), serverObject.getString("name"),
                        serverObject.getString("url"), serverObject.getString("logo"), serverObject.getLong("flags"),
                        serverObject.getBoolean("playing"), serverObject.isNull("player") ? null :
                                serverObject.getString("player"));
                servers.add(serverInfo);
            }
        }

        // Linked account
        this.linkedAccount = jsonObject.optString("linked");

        // Get system config
        if (jsonObject.has("config") && !jsonObject.isNull("config")) {
            // Values are stored as org.json returns them, so a nested object stays a JSONObject, a
            // number keeps its boxed type and a JSON null is stored as JSONObject.NULL.
            JSONObject configJsonObject = jsonObject.getJSONObject("config");
            Iterator<String> keys = configJsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object object = configJsonObject.get(key);
                config.put(key, object);
            }
        }
    }

}
