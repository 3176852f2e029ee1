/*
 * Checks the settings screen. Spinner choices are stored in preferences as position strings, and
 * an update check against CONFIG compares app and market-data versions. Restoring defaults asks
 * for confirmation first. Accepting a change restarts the screen, and restarted() builds that
 * restart from the intent the app started, so the new spinners can be read. servedConfig reads
 * config.json from the directory named by the replacements.data property, so the stored UpdateJson
 * can be matched to what was served.
 */
package com.vellevex.chauchatraderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.vellevex.replacements.Replacements;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConfiguracionesTest extends ScreenTest {
    /**
     * Host whose request count shows whether an update check went out.
     */
    private static final String CONFIG = "config.example";

    private static Spinner spinner(Configuraciones a, int id) {
        return (Spinner) a.findViewById(id);
    }

    /** Picks an item as a user would after the screen is laid out. */
    private static void select(Configuraciones a, int id, int position) {
        spinner(a, id).setSelection(position);
        // Idling lets the selection listener run, which is where the choice gets written to
        // preferences.
        idle();
    }

    private static String shownItem(Configuraciones a, int id) {
        // String.valueOf turns a null selection into the text null rather than throwing.
        return String.valueOf(spinner(a, id).getSelectedItem());
    }

    private static Configuraciones openWithVersion() {
        online(true);
        // Stores an app version as a logged-in session would, before the screen reads it on
        // opening.
        prefs().edit().putString("versionChauchaTraderPro", "4.0.1").commit();
        return open(Configuraciones.class);
    }

    /** Opens the screen the app itself started last (the restart after Ok). */
    private static Configuraciones restarted(Configuraciones a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Configuraciones.class.getName(), next.getComponent().getClassName());
        // Building from the started intent carries any extras it holds into the new screen.
        Configuraciones b = Robolectric.buildActivity(Configuraciones.class, next).setup().get();
        idle();
        return b;
    }

    private static String servedConfig() {
        try {
            return new String(Files.readAllBytes(Paths.get(System.getProperty("replacements.data"), "config.json")),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void choicesAreStoredAndNewerMarketDataLoads() {
        Configuraciones a = openWithVersion();
        select(a, R.id.spinner1, 4);
        select(a, R.id.market, 1);
        select(a, R.id.coin, 1);
        // Each choice is stored as its position: picking item 4 stores "4".
        assertEquals("4", prefs().getString("TimeGraph", null));
        assertEquals("1", prefs().getString("BaseCoin", null));
        assertEquals("1", prefs().getString("DefaultCoin", null));
        assertEquals("CHA", shownItem(a, R.id.coin));

        online(false);
        click(a, R.id.updateConfiguration);
        assertEquals("No hay conexión", toast());
        // Offline, the check sends nothing to the config host.
        assertEquals(0, Replacements.requestCount(CONFIG));

        online(true);
        click(a, R.id.updateConfiguration);
        assertEquals(1, Replacements.requestCount(CONFIG));
        assertTrue(dialogMessage().startsWith("Existe una actualización de mercado."));
        assertTrue(shown(a, R.id.updateConfiguration));
        assertFalse(shown(a, R.id.progressBar));
        confirm();
        // The stored UpdateJson is the served file with its line breaks removed.
        assertEquals(servedConfig().replaceAll("\\R", ""), prefs().getString("UpdateJson", null));

        Configuraciones b = restarted(a);
        // After the restart, position 4 shows as 4h, and the newer market data has grown the coin
        // list to 13 entries, with USDT last.
        assertEquals("4h", shownItem(b, R.id.spinner1));
        assertEquals("CLP", shownItem(b, R.id.market));
        assertEquals("CHA", shownItem(b, R.id.coin));
        Spinner coins = spinner(b, R.id.coin);
        assertEquals(13, coins.getCount());
        assertEquals("USDT", coins.getItemAtPosition(12));

        DisplayValues home = open(DisplayValues.class);
        // The home screen picks up the new base and coin, and the 4h interval.
        assertEquals("CHACLP", text(home, R.id.textMarketCode));
        assertTrue(text(home, R.id.textInterval).startsWith("4h"));
    }

    @Test
    public void openingStoresNothingAndNewBaseRefillsCoins() {
        // Base 1 and coin 3 are stored before opening.
        market(1, 3);
        Configuraciones a = open(Configuraciones.class);
        assertEquals("ETH", shownItem(a, R.id.coin));
        assertEquals("1d", shownItem(a, R.id.spinner1));
        // Opening sets the spinners from stored values without writing: TimeGraph stays absent,
        // and the default position shows 1d.
        assertNull(prefs().getString("TimeGraph", null));
        assertEquals("3", prefs().getString("DefaultCoin", null));

        select(a, R.id.market, 0);
        assertEquals("0", prefs().getString("BaseCoin", null));
        // The old coin index is dropped; the refilled coin list then points at its first coin.
        assertEquals("0", prefs().getString("DefaultCoin", "0"));
        Spinner coins = spinner(a, R.id.coin);
        // On base 0 the list is refilled with 9 coins, CHA first, so the old index 3 no longer
        // applies.
        assertEquals(9, coins.getCount());
        assertEquals("CHA", coins.getItemAtPosition(0));
        select(a, R.id.coin, 2);
        assertEquals("2", prefs().getString("DefaultCoin", null));
        assertEquals("ETH", shownItem(a, R.id.coin));
    }

    @Test
    public void restoreDefaultsAsksFirst() {
        // Stored market data and a time graph are seeded so the restore has something to clear.
        prefs().edit().putString("UpdateJson", servedConfig()).putString("TimeGraph", "6").commit();
        market(1, 2);
        Configuraciones a = open(Configuraciones.class);
        click(a, R.id.defaultConfiguration);
        assertEquals("Confirme que desea volver a la configuración por defecto", dialogMessage());
        // Cancel leaves every setting, the stored data and the screen as they were.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("1", prefs().getString("BaseCoin", null));
        assertTrue(prefs().contains("UpdateJson"));
        assertFalse(a.isFinishing());

        click(a, R.id.defaultConfiguration);
        confirm();
        assertEquals("0", prefs().getString("BaseCoin", null));
        // The defaults are base 0 and TimeGraph 3, with UpdateJson and DefaultCoin removed before
        // the screen finishes.
        assertEquals("3", prefs().getString("TimeGraph", null));
        assertFalse(prefs().contains("UpdateJson"));
        assertFalse(prefs().contains("DefaultCoin"));
        assertTrue(a.isFinishing());
        Configuraciones b = restarted(a);
        // TimeGraph 3 shows as 1h, and with DefaultCoin absent the coin spinner shows its first
        // coin, CHA.
        assertEquals("1h", shownItem(b, R.id.spinner1));
        assertEquals("BTC", shownItem(b, R.id.market));
        assertEquals("CHA", shownItem(b, R.id.coin));
    }

    @Test
    public void updateCheckComparesVersions() {
        // Logged out no version is stored: the installed 4.0.1 is compared, part by part.
        online(true);
        Configuraciones out = open(Configuraciones.class);
        // 3.10.0 is below 4.0.1 at the first part, so no update is offered.
        Replacements.serveConfig("{\"appVersion\":\"3.10.0\",\"jsonVersion\":\"0.0.5\"}");
        click(out, R.id.updateConfiguration);
        assertEquals("Tu app se encuentra actualizada :)", dialogMessage());
        dialog().dismiss();

        Configuraciones a = openWithVersion();
        Replacements.serveConfig("{\"appVersion\":\"4.0.1\",\"jsonVersion\":\"0.0.5\"}");
        click(a, R.id.updateConfiguration);
        // Equal app versions count as up to date, and the market data version here is not newer
        // either.
        assertEquals("Tu app se encuentra actualizada :)", dialogMessage());
        dialog().dismiss();

        Configuraciones b = openWithVersion();
        Replacements.serveConfig("{\"appVersion\":\"9.9.9\",\"jsonVersion\":\"0.0.5\"}");
        click(b, R.id.updateConfiguration);
        assertEquals("Existe una nueva versión de Chaucha Trader pro (v9.9.9).\n¿Desea descargar la nueva versión?",
                dialogMessage());
        confirm();
        Intent store = shadowOf(b).getNextStartedActivity();
        // Accepting the new-version dialog opens the app's store page through an ACTION_VIEW
        // intent.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.vellevex.chauchatraderpro&hl=es",
                store.getDataString());
        // Only the app was newer, so no market data was stored.
        assertFalse(prefs().contains("UpdateJson"));

        // Both newer: the store dialog comes first, its Cancel offers the market data.
        Replacements.serveConfig("{\"appVersion\":\"9.9.9\",\"jsonVersion\":\"0.0.6\"}");
        click(b, R.id.updateConfiguration);
        // Declining the store offer moves on to the market-data dialog, which advises updating the
        // app first.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(dialogMessage().endsWith("Le recomendamos actualizar la app primero"));
    }
}
