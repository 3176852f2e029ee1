/*
 * Drives the login screen with typed key pairs against the replacement exchange and counts the
 * requests sent to its API host. A pair with an empty secret must send nothing. Good keys must be
 * stored in the preferences, with IniciaSesion set to "0", and must open the home screen on a
 * cleared task. A wrong secret must leave nothing stored, show the error text and bring the button
 * back with the progress bar hidden.
 */
package com.vellevex.chauchatraderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vellevex.replacements.Replacements;

import org.junit.Test;

/** Logging in with an API key pair on MainActivity. */
public class MainActivityTest extends ScreenTest {
    private static final String API = "api2.orionx.com";

    @Test
    public void goodKeysAreStoredAndOpenHome() {
        MainActivity login = open(MainActivity.class);
        type(login, R.id.editText, "ana-api-key");
        click(login, R.id.button); // the secret is still empty: nothing happens
        assertNull(shadowOf(login).getNextStartedActivity());
        // requestCount proves the empty secret is rejected before any network call, not by a
        // refused request.
        assertEquals(0, Replacements.requestCount(API));
        assertTrue(shown(login, R.id.button));

        type(login, R.id.editText2, "ana-api-secret");
        click(login, R.id.button);

        assertEquals(1, Replacements.requestCount(API));
        assertEquals("ana-api-key", prefs().getString("apiKeyPublicOwne", null));
        assertEquals("ana-api-secret", prefs().getString("apiKeyPrivateOwne", null));
        assertEquals("0", prefs().getString("IniciaSesion", null));
        // After a success the button stays hidden, while after a refusal it is shown again, as the
        // second test checks.
        assertFalse(shown(login, R.id.button));
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(DisplayValues.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void wrongSecretShowsTheMessageAndTheButtonAgain() {
        MainActivity login = open(MainActivity.class);
        type(login, R.id.editText, "ana-api-key");
        type(login, R.id.editText2, "not-the-secret");
        click(login, R.id.button);

        assertEquals(1, Replacements.requestCount(API));
        assertTrue(text(login, R.id.MensajeInicioSesion).startsWith("Al parecer las llaves no son correctas"));
        assertTrue(shown(login, R.id.button));
        assertFalse(shown(login, R.id.progressBar1));
        assertNull(prefs().getString("apiKeyPublicOwne", null));
        assertNull(prefs().getString("IniciaSesion", null));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
