/*
 * Checks the home screen in three states: logged out, logged in with good keys, and on the BTC
 * base with a bad secret. Expected prices are read from the ExchangeServer exposed by Replacements
 * and passed through Utils.formatearValorACLP, so the assertions follow the served numbers rather
 * than fixed text. Logging in stores the name, email and version, saves a profile picture under
 * imageDir, shows eight tabs and swaps the drawer's login and logout items. A reload of the same
 * account fetches no new picture, while another account does.
 */
package com.vellevex.chauchatraderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.widget.TextView;

import com.vellevex.Objects.Utils;
import com.vellevex.replacements.ExchangeServer;
import com.vellevex.replacements.Replacements;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The home screen's market summary, balances, tabs and drawer header. */
public class DisplayValuesTest extends ScreenTest {
    /**
     * Market and balance values the screen is expected to show.
     */
    private static final ExchangeServer EX = Replacements.exchange();

    private static String clp(String value) {
        // Formats a value the same way the screen does, so expected and shown text match.
        return new Utils().formatearValorACLP(value);
    }

    private static NavigationView nav(DisplayValues home) {
        return home.findViewById(R.id.nav_view);
    }

    private static void drawerShows(DisplayValues home, boolean login, boolean logout) {
        Menu menu = nav(home).getMenu();
        assertEquals(login, menu.findItem(R.id.nav_login).isVisible());
        // Logged out, only login should be visible; logged in, only logout.
        assertEquals(logout, menu.findItem(R.id.nav_logout).isVisible());
    }

    @Test
    public void loggedOutShowsTheMarketOnly() {
        market(1, 1);
        // TimeGraph 3 shows as 1h, and the interval line ends with the coin.
        prefs().edit().putString("TimeGraph", "3").commit();
        DisplayValues home = open(DisplayValues.class);

        assertEquals("CHACLP", text(home, R.id.textMarketCode));
        assertEquals("Último precio: " + clp(EX.lastPrice("CHACLP")), text(home, R.id.textLastPrice));
        assertEquals("Compra: " + clp(EX.bestAsk("CHACLP")), text(home, R.id.textBuyPrice));
        assertEquals("Venta: " + clp(EX.bestBid("CHACLP")), text(home, R.id.textSellPrice));
        // The served best ask for CHACLP is also pinned as 33.
        assertEquals("Compra: " + clp("33"), text(home, R.id.textBuyPrice));
        assertTrue(text(home, R.id.textInterval).startsWith("1h · Apertura: "));
        assertTrue(text(home, R.id.textInterval).endsWith(" CHA"));
        assertFalse(shown(home, R.id.tabs));
        assertFalse(shown(home, R.id.container));
        assertFalse(shown(home, R.id.textAvailableBase));
        assertTrue(shown(home, R.id.textLoginHint));
        assertFalse(shown(home, R.id.progressBar1));
        drawerShows(home, true, false);
        // Logged out, no profile picture is requested.
        assertEquals(0, Replacements.requestCount("www.gravatar.com"));
    }

    @Test
    public void loggedInShowsBalancesProfileAndTabs() throws Exception {
        market(1, 1);
        prefs().edit().putString("TimeGraph", "zz").commit(); // unreadable: the default, 1d
        logIn("ana-api-key", "ana-api-secret");
        DisplayValues home = open(DisplayValues.class);

        assertEquals("Disponible: " + clp(EX.available("ana-api-key", "CLP")) + " CLP", text(home, R.id.textAvailableBase));
        // The CHA balance is shown with eight decimals.
        assertEquals("Disponible: 5000.00000000 CHA", text(home, R.id.textAvailableCoin));
        assertTrue(text(home, R.id.textInterval).startsWith("1d · Apertura: "));
        assertEquals("Ana Pérez", prefs().getString("Name", null));
        assertEquals("ana@example.com", prefs().getString("Email", null));
        // The app version is stored at login, and the settings screen compares it later.
        assertEquals("4.0.1", prefs().getString("versionChauchaTraderPro", null));
        TextView welcome = nav(home).getHeaderView(0).findViewById(R.id.textBienvenida);
        assertEquals("Bienvenid@ Ana Pérez", welcome.getText().toString());
        File dir = home.getDir("imageDir", Context.MODE_PRIVATE);
        File picture = new File(dir, "profileGravatar.jpg");
        assertTrue(picture.length() > 0);
        // ProfileImagePath holds the directory, not the file; the picture is profileGravatar.jpg
        // inside it.
        assertEquals(dir.getAbsolutePath(), prefs().getString("ProfileImagePath", null));
        assertEquals(1, Replacements.requestCount("www.gravatar.com"));
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertTrue(shown(home, R.id.tabs));
        // Eight tabs appear, and the last one is Canceladas.
        assertEquals(8, tabs.getTabCount());
        assertEquals("Canceladas", tabs.getTabAt(7).getText().toString());
        assertFalse(shown(home, R.id.textLoginHint));
        drawerShows(home, false, true);

        byte[] anas = Files.readAllBytes(picture.toPath());
        home = open(DisplayValues.class); // a reload of the same account fetches nothing
        assertEquals(1, Replacements.requestCount("www.gravatar.com"));
        nav(home).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        idle();
        logIn("carla-api-key", "carla-api-secret"); // another account on the same install gets its own picture
        open(DisplayValues.class);
        assertEquals(2, Replacements.requestCount("www.gravatar.com"));
        // The picture path ends with the lower-case MD5 hex of the account's email.
        assertTrue(Replacements.requests().contains("www.gravatar.com GET /avatar/" + Utils.md5Hex("carla@example.com")));
        // The new account's picture overwrites the same file.
        assertFalse(Arrays.equals(anas, Files.readAllBytes(picture.toPath())));
    }

    @Test
    public void btcBaseShowsBitcoinPricesAndErrorsShowInAToast() {
        market(0, 2);
        DisplayValues home = open(DisplayValues.class);
        assertEquals("ETHBTC", text(home, R.id.textMarketCode));
        // On the BTC base, prices show with ฿ and eight decimals.
        assertEquals("Último precio: ฿0.02230000", text(home, R.id.textLastPrice));
        assertEquals("Compra: ฿0.02252300", text(home, R.id.textBuyPrice));
        assertEquals("Venta: ฿0.02207700", text(home, R.id.textSellPrice));
        assertTrue(text(home, R.id.textInterval).contains("Apertura: ฿0.0"));

        logIn("ana-api-key", "not-the-secret");
        home = open(DisplayValues.class);
        // A wrong secret makes the signed requests fail, which surfaces as this toast.
        assertEquals("El servicio de OrionX se encuentra intermitente. Vuelve a intentar más tarde", toast());
        // The last price then falls back to ฿0.0.
        assertEquals("Último precio: ฿0.0", text(home, R.id.textLastPrice));
    }
}
