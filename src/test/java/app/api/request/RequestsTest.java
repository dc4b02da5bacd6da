/*
 * Turns each request's buildBody output back into JSON to check the fields it sends. It feeds
 * hand-written replies to each response's parseResponse to check how missing, null and malformed
 * fields are read. No server round trip is involved, except that signIn seeds the preferences some
 * bodies read.
 */
package app.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import model.UserProfile;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import za.co.callevik.mxgalaxywars.AppTestBase;

/**
 * The JSON the requests send and how the responses read the server's replies.
 */
public class RequestsTest extends AppTestBase {

    /**
     * Writes the OkHttp body into an okio Buffer and parses the buffer's UTF-8 text, so the test
     * sees exactly the bytes that would go over the wire.
     */
    private static JSONObject json(RequestBody body) throws Exception {
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return new JSONObject(buffer.readUtf8());
    }

    /**
     * Wraps a JSON string as an application/json body, the form parseResponse receives from the
     * network.
     */
    private static ResponseBody reply(String json) {
        return ResponseBody.create(json, MediaType.get("application/json"));
    }

    @Test
    public void aProfileSendsUnsetFieldsAsNullSoTheServerClearsThem() throws Exception {
        UserProfile profile = new UserProfile();
        // An empty real name is sent as JSON null, just like the birth date and gender that are
        // never set, so the body always carries all three keys.
        profile.setRealName("");
        profile.setEmail("ann@example.com");
        profile.setMobileNumber("082");
        profile.setLanguage("en");

        JSONObject body = json(new UpdateUserProfileRequest(profile).buildBody());

        assertTrue(body.has("realname") && body.isNull("realname") && body.has("birthdate") && body.isNull("birthdate")
                && body.has("gender") && body.isNull("gender"));
        assertEquals("ann@example.com", body.getString("email"));
        // Once gender and birth date are set, a new request built from the same profile sends them
        // as a number and a string.
        profile.setGender(1);
        profile.setBirthDate("2001-03-05");
        body = json(new UpdateUserProfileRequest(profile).buildBody());
        assertEquals(1, body.getInt("gender"));
        assertEquals("2001-03-05", body.getString("birthdate"));
    }

    @Test
    public void anAckSendsTheDelayOnlyWhenDelayed() throws Exception {
        // The ack's deviceid is the ANDROID_ID that AppTestBase writes before each test.
        signIn();
        JSONObject body = json(new AckPushNotificationRequest(7, 3, 1, false).buildBody());

        assertEquals(7, body.getLong("id"));
        assertEquals(DEVICE_ID, body.getString("deviceid"));
        assertEquals(1, body.getInt("userid"));
        // When the notification is not delayed, the delay key is left out entirely rather than
        // sent as false.
        assertFalse(body.has("delay"));
        assertTrue(json(new AckPushNotificationRequest(7, 3, 1, true).buildBody()).getBoolean("delay"));
    }

    @Test
    public void aLogCarriesItsExtrasWithTheLatestValuePerKey() throws Exception {
        LogMessageRequest request = new LogMessageRequest(3);
        // addExtra and then addExtras with the same key: the later value "b" replaces "a", while
        // "detection" is simply added.
        request.addExtra("suspect", "a");
        request.addExtras(java.util.Map.of("suspect", "b", "detection", "1"));

        JSONObject body = json(request.buildBody());

        assertEquals("b", body.getString("suspect"));
        assertEquals("1", body.getString("detection"));
        assertEquals(3, body.getInt("type"));
        // flavor and version end up in the body although the request was never given them.
        assertEquals("google", body.getString("flavor"));
        assertEquals("1.0", body.getString("version"));
    }

    @Test
    public void theGameStateReadsServersLinkAndConfig() throws Exception {
        GetGameStateResponse state = new GetGameStateResponse(null);
        // A null player reads back as a null name. An absent linked account becomes an empty
        // string, and config values keep their JSON types: the string "1" and the integer 0.
        state.parseResponse(reply("{\"servers\":[{\"id\":2,\"name\":\"Orion\",\"url\":\"http://h/2\",\"logo\":\"\","
                + "\"flags\":12,\"playing\":false,\"player\":null}],\"config\":{\"js\":\"1\",\"overlay\":0}}"));

        assertEquals(1, state.servers.size());
        assertNull(state.servers.get(0).getPlayerName());
        assertFalse(state.servers.get(0).isAvailable());
        assertTrue(state.servers.get(0).isBillingEnabled());
        assertEquals("", state.linkedAccount);
        assertEquals("1", state.config.get("js"));
        assertEquals(0, state.config.get("overlay"));

        GetGameStateResponse broken = new GetGameStateResponse(null);
        // A server entry with only an id makes the whole parse throw JSONException instead of
        // yielding a partial list.
        assertThrows(JSONException.class, () -> broken.parseResponse(reply("{\"servers\":[{\"id\":1}]}")));
    }

    @Test
    public void aProfileReplyFillsMissingFields() throws Exception {
        GetUserProfileResponse response = new GetUserProfileResponse(null);
        // A null realname and an absent birthdate both become "", and an absent gender becomes -1.
        response.parseResponse(reply("{\"realname\":null,\"email\":\"ann@example.com\"}"));

        assertEquals("", response.profile.getRealName());
        assertEquals("", response.profile.getBirthDate());
        assertEquals(-1, response.profile.getGender());
        assertEquals("ann@example.com", response.profile.getEmail());
    }

    @Test
    public void aSignInReplyNeedsTokenAndUser() throws Exception {
        // LoginUserResponse reads the token and the numeric user id.
        LoginUserResponse login = new LoginUserResponse(null);
        login.parseResponse(reply("{\"token\":\"t\",\"userid\":5}"));
        assertEquals("t", login.token);
        assertEquals(5, login.userId);

        AuthenticateUserResponse auth = new AuthenticateUserResponse(null);
        // AuthenticateUserResponse with a token but no userid throws JSONException instead of
        // leaving the user unset.
        assertThrows(JSONException.class, () -> auth.parseResponse(reply("{\"token\":\"t\"}")));
    }
}
