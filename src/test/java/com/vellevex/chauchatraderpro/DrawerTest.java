/*
 * Drives the navigation drawer on the home, Donate and Proyecto Chaucha screens. Each pick goes
 * through the NavigationView menu, idles the looper and then reads the next started intent from
 * Robolectric's shadow, so a null answer means no screen was started. A session is faked by
 * writing the preferences and then opening a fresh screen, whose drawer must show Login or Logout
 * to match. Logout must unset every SESSION key, delete the saved profile picture and start the
 * home screen on a cleared task.
 */
package com.vellevex.chauchatraderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;


import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The drawer's items open their screens, logout clears the session, login/logout follow it. */
public class DrawerTest extends ScreenTest {
    /**
     * Lists the preference keys that logout must leave unset. storeSession writes each of them
     * first, so a passing check cannot come from keys that were never there.
     */
    private static final List<String> SESSION = Arrays.asList("IniciaSesion", "apiKeyPublicOwne", "apiKeyPrivateOwne",
            "Name", "Email", "ProfileImagePath", "versionChauchaTraderPro");

    private static Menu menu(Activity screen) {
        return ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
    }

    /** Picks a drawer item; answers the intent it started, or null. */
    private static Intent pick(Activity screen, int item) {
        menu(screen).performIdentifierAction(item, 0);
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> expected, Intent started) {
        assertEquals(expected.getName(), started.getComponent().getClassName());
    }

    /**
     * Login and Logout are exclusive: with login true, Login must be visible and Logout hidden,
     * and the reverse when login is false.
     */
    private static void assertItems(Activity screen, boolean login) {
        assertEquals(login, menu(screen).findItem(R.id.nav_login).isVisible());
        assertEquals(!login, menu(screen).findItem(R.id.nav_logout).isVisible());
    }

    private static void storeSession() {
        logIn("ana-api-key", "ana-api-secret");
        prefs().edit().putString("Name", "Ana").putString("Email", "ana@example.com")
                .putString("ProfileImagePath", "/nowhere").putString("versionChauchaTraderPro", "4.0.1").commit();
    }

    private static void assertLoggedOut(Intent started) {
        // The key is passed as the assertion message, so a failure names the preference that was
        // left behind.
        for (String key : SESSION) assertNull(key, prefs().getString(key, null));
        assertOpens(DisplayValues.class, started);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void homeDrawerOpensEveryScreenAndLogsOut() throws Exception {
        DisplayValues home = open(DisplayValues.class);
        assertItems(home, true);
        Map<Integer, Class<?>> items = new LinkedHashMap<>();
        items.put(R.id.nav_configurations, Configuraciones.class);
        items.put(R.id.nav_heart, Donate.class);
        items.put(R.id.nav_coinmarketcap, CoinMarketCap.class);
        items.put(R.id.nav_coin360, Coin360.class);
        items.put(R.id.nav_proyectochaucha, ProyectoChaucha.class);
        items.put(R.id.nav_login, MainActivity.class);
        // The LinkedHashMap keeps insertion order, so items are picked in the order listed. Every
        // pick happens on the same logged-out home screen.
        for (Map.Entry<Integer, Class<?>> item : items.entrySet()) assertOpens(item.getValue(), pick(home, item.getKey()));
        assertNull(pick(home, R.id.nav_home)); // already there

        storeSession();
        // A new home screen is opened after the session is stored, so the expected drawer items
        // are checked against a screen created with those values.
        home = open(DisplayValues.class);
        assertItems(home, false);
        // The file is created in the app's private imageDir so that logout has a picture to
        // delete.
        File profile = new File(home.getDir("imageDir", Context.MODE_PRIVATE), "profile.jpg");
        assertTrue(profile.createNewFile());
        assertLoggedOut(pick(home, R.id.nav_logout));
        // Logout also finishes the home screen it was picked on.
        assertTrue(home.isFinishing());
        assertFalse(profile.exists());

        logIn("beto-api-key", "beto-api-secret"); // the next session finds the saved picture's path again
        open(DisplayValues.class);
        assertEquals(profile.getParent(), prefs().getString("ProfileImagePath", null));
    }

    @Test
    public void otherScreensFollowTheSession() {
        for (Class<? extends Activity> screen : Arrays.asList(Donate.class, ProyectoChaucha.class)) {
            // Preferences are cleared on each round, so the logged-out half of the loop does not
            // see the session that the previous screen's round stored.
            prefs().edit().clear().commit();
            Activity out = open(screen);
            assertItems(out, true);
            assertOpens(MainActivity.class, pick(out, R.id.nav_login));
            assertOpens(DisplayValues.class, pick(out, R.id.nav_home));

            storeSession();
            Activity in = open(screen);
            assertItems(in, false);
            assertLoggedOut(pick(in, R.id.nav_logout));
        }
    }
}
