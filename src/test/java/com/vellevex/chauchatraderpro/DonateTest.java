/*
 * Checks the Donate screen's six wallet fields. Each field must show the address that Exchange
 * returns for its coin code. A long press on a field must put that address on the clipboard and
 * show a Spanish toast that names the coin.
 */
package com.vellevex.chauchatraderpro;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import com.vellevex.Objects.Exchange;

import org.junit.Test;

public class DonateTest extends ScreenTest {
    @Test
    public void longPressCopiesEachAddress() {
        Donate a = open(Donate.class);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        Exchange exchange = new Exchange();
        // The three arrays run in parallel by index. labels differs from codes only for Dash,
        // which the toast spells in mixed case while the lookup code is upper case.
        int[] ids = {R.id.valorWalletCHA, R.id.valorWalletBTC, R.id.valorWalletETH, R.id.valorWalletLTC,
                R.id.valorWalletBCH, R.id.valorWalletDASH};
        String[] codes = {"CHA", "BTC", "ETH", "LTC", "BCH", "DASH"};
        String[] labels = {"CHA", "BTC", "ETH", "LTC", "BCH", "Dash"};
        for (int i = 0; i < ids.length; i++) {
            String address = exchange.getWalletCoin(codes[i]);
            assertEquals(address, text(a, ids[i]));
            a.findViewById(ids[i]).performLongClick();
            idle();
            assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Dirección " + labels[i] + " copiada al portapapeles.", toast());
        }
    }
}
