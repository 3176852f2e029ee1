/*
 * Checks the two-factor screen shown after a password login. Helpers post GraphQL bodies built by
 * Queries straight to the exchange endpoint over HttpsURLConnection. That lets the test log in as
 * the app would, then ask the server through Me whether the session is authorized. The login token
 * and step "1" go into preferences before the screen opens. A right code moves the step to "2" and
 * starts DisplayValues, while a wrong one clears the token and starts MainActivity. A stored step
 * of "2", or none, forwards home at once.
 */
package com.vellevex.chauchatraderpro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.vellevex.Objects.Queries;
import com.vellevex.replacements.Replacements;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;

/** The two-factor code after a password login. */
public class DisplayMessageActivityTest extends ScreenTest {
    /**
     * Host counted to show whether a click sent anything.
     */
    private static final String API = "api2.orionx.com";

    /** Posts one query with no API keys (a login-token header when given); answers "code body". */
    private static String post(Queries query, String token) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api2.orionx.com/graphql").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // The header is added only when a token is given, so the login post itself goes without
        // one.
        if (token != null) c.setRequestProperty("login-token", token);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(query.getJson().toString().getBytes(UTF_8));
        }
        int code = c.getResponseCode();
        // Status codes of 400 and above are read from the error stream, since getInputStream
        // throws for them.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            // The answer is the status and body joined by a space, e.g. 401 followed by the body,
            // so callers can test it with startsWith.
            return code + " " + new String(in.readAllBytes(), UTF_8);
        }
    }

    /** A password login as the app would make it, leaving the session at step "1". */
    private static String passwordLogin(String email, String password) throws Exception {
        Queries login = new Queries();
        // The password is sent hashed with MainActivity.getSha256, as the login form sends it.
        login.Login(email, MainActivity.getSha256(password));
        String answer = post(login, null);
        // substring(4) skips the three-digit status and its space before parsing the body.
        String token = new JSONObject(answer.substring(4)).getJSONObject("data")
                .getJSONObject("loginWithPassword").getString("token");
        // Step "1" marks the password stage as done and the code as still pending.
        prefs().edit().putString("login-token", token).putString("IniciaSesion", "1").commit();
        return token;
    }

    private static String me(String token) throws Exception {
        Queries me = new Queries();
        me.Me();
        return post(me, token);
    }

    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void rightCodeAuthorizesTheSessionAndOpensHome() throws Exception {
        String token = passwordLogin("beto@example.com", "beto-clave-456");
        assertTrue(me(token).contains("Two-factor authorization is pending"));
        DisplayMessageActivity screen = open(DisplayMessageActivity.class);
        // The count is taken before clicking, so an empty click can be shown to send nothing.
        int before = Replacements.requestCount(API);

        click(screen, R.id.button2); // no code typed: nothing is sent
        assertEquals(before, Replacements.requestCount(API));
        assertTrue(shown(screen, R.id.button2));

        type(screen, R.id.textCodigoVerificacion, "246810");
        click(screen, R.id.button2);

        assertEquals("2", prefs().getString("IniciaSesion", null));
        assertEquals(DisplayValues.class.getName(), started(screen));
        // Me now returns the account, so the server accepted the code for this token.
        assertTrue(me(token).contains("\"email\":\"beto@example.com\""));
    }

    @Test
    public void wrongCodeLogsOutAndOtherStepsForwardHome() throws Exception {
        String token = passwordLogin("beto@example.com", "beto-clave-456");
        DisplayMessageActivity screen = open(DisplayMessageActivity.class);
        type(screen, R.id.textCodigoVerificacion, "111111");
        click(screen, R.id.button2);

        // A wrong code removes the stored token.
        assertNull(prefs().getString("login-token", null));
        assertEquals(MainActivity.class.getName(), started(screen));
        // The server now refuses the old token with 401, so the session was ended there too.
        assertTrue(me(token).startsWith("401 "));

        prefs().edit().putString("IniciaSesion", "2").commit();
        assertEquals(DisplayValues.class.getName(), started(open(DisplayMessageActivity.class)));
        prefs().edit().remove("IniciaSesion").commit();
        // With no step stored, the screen still forwards home.
        assertEquals(DisplayValues.class.getName(), started(open(DisplayMessageActivity.class)));
    }
}
