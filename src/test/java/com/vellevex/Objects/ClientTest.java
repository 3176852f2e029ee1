/*
 * Checks how Client counts consecutive failed queries. After a matching secret succeeds, each of
 * ten failing calls reports the intermittent-service message, the eleventh reports the
 * too-many-failures message, and one success resets the count. The stored secret decides whether a
 * call succeeds.
 */
package com.vellevex.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.vellevex.chauchatraderpro.DisplayValues;
import com.vellevex.chauchatraderpro.ScreenTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Client's messages: an HTTP error, too many consecutive ones, and a success resetting the count. */
public class ClientTest extends ScreenTest {
    private static final String INTERMITTENT = "El servicio de OrionX se encuentra intermitente. Vuelve a intentar más tarde";
    private static final String TOO_MANY = "Han ocurrido demasiadas fallas consecutivas. Intenta cerrar sesión y/o la aplicación";

    /**
     * Writes both keys into the same preferences file that DisplayValues clears on logout, so each
     * Client call reads the secret just stored.
     */
    private static void secret(String secret) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putString("apiKeyPublicOwne", "ana-api-key").putString("apiKeyPrivateOwne", secret).commit();
    }

    @Test
    public void consecutiveFailuresChangeTheMessageUntilASuccess() throws Exception {
        Robolectric.buildActivity(DisplayValues.class).setup(); // Client reaches the context through it
        Queries me = new Queries();
        me.Me();
        Client client = new Client();
        secret("ana-api-secret");
        // A first success starts the count from zero.
        assertNotEquals("-1", client.UserAgentHeader(me.getJson()));

        secret("not-the-secret");
        for (int failure = 1; failure <= 10; failure++) {
            assertEquals("-1", client.UserAgentHeader(me.getJson()));
            assertEquals(INTERMITTENT, client.getMessageError());
        }
        // The eleventh consecutive failure switches to the second message.
        assertEquals("-1", client.UserAgentHeader(me.getJson()));
        assertEquals(TOO_MANY, client.getMessageError());

        secret("ana-api-secret");
        // A single success resets the count, so the next failure gives the first message again.
        assertNotEquals("-1", client.UserAgentHeader(me.getJson()));
        secret("not-the-secret");
        client.UserAgentHeader(me.getJson());
        assertEquals(INTERMITTENT, client.getMessageError());
    }
}
