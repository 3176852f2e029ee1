/*
 * Checks that User falls back to fixed defaults when a stored setting is null or not an integer.
 * It also checks that its API keys persist through the shared preferences file MyPref. The key
 * test sets up an activity first, because User reaches the context through DisplayValues.
 */
package com.vellevex.Objects;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.vellevex.chauchatraderpro.DisplayValues;
import com.vellevex.chauchatraderpro.ScreenTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** User's defaults for missing or unreadable settings, and its key pair kept in the preferences. */
public class UserTest extends ScreenTest {
    @Test
    public void missingOrBadSettingsGiveTheDefaults() {
        User user = new User();
        // Both null and non-numeric text give base coin 1, while a readable 0 is kept.
        assertEquals(Integer.valueOf(1), user.getBaseCoin(null));
        assertEquals(Integer.valueOf(1), user.getBaseCoin("x"));
        assertEquals(Integer.valueOf(0), user.getBaseCoin("0"));
        assertEquals("CLP", user.getBaseCoinGlosa(null));
        assertEquals("CLP", user.getBaseCoinGlosa("1"));
        assertEquals("BTC", user.getBaseCoinGlosa("0"));
        // The label is CLP for null and 1, and BTC for 0 and for 7, so 7 does not fall back to CLP
        // the way null does.
        assertEquals("BTC", user.getBaseCoinGlosa("7"));
        assertEquals(Integer.valueOf(0), user.getDefaultCoin(null));
        assertEquals(Integer.valueOf(0), user.getDefaultCoin("x"));
        assertEquals(Integer.valueOf(3), user.getDefaultCoin("3"));
        assertEquals(Integer.valueOf(6), user.getTimeGraph(null));
        // 1,5 does not parse as an integer, so the time graph falls back to 6, as it does for
        // null.
        assertEquals(Integer.valueOf(6), user.getTimeGraph("1,5"));
        assertEquals(Integer.valueOf(2), user.getTimeGraph("2"));
    }

    @Test
    public void keysAreKeptInThePreferences() {
        Robolectric.buildActivity(DisplayValues.class).setup(); // User reaches the context through it
        // Each User instance reads and writes the same preferences, so a key set through one
        // instance is read back through another.
        new User().setApiKeyPublic("k1");
        new User().setApiKeyPrivate("s1");
        assertEquals("k1", new User().getApiKeyPublic());
        assertEquals("s1", new User().getApiKeyPrivate());
        // The private key is stored under apiKeyPrivateOwne in MyPref, which is how other code
        // reading the preferences finds it.
        assertEquals("s1", RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                .getString("apiKeyPrivateOwne", null));
    }
}
