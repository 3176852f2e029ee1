/*
 * Drives the Comprar tab (2) and the Vender tab (3) of the home screen against the replacement
 * exchange. Comprar takes whole pesos and buys at the ask, and Vender takes a coin amount and
 * sells at the bid. The invalid entries tried here are refused with a toast before any order is
 * made. A valid entry is confirmed in a dialog, and then the exchange moves both balances. When
 * funds are short, the exchange's refusal text is shown as the toast and no order or balance
 * changes.
 */
package com.vellevex.chauchatraderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.vellevex.replacements.ExchangeServer;
import com.vellevex.replacements.Replacements;

import org.junit.Test;

/** The Comprar tab buys with pesos, the Vender tab sells coins, both at market. */
public class QuickTradeTest extends ScreenTest {
    private static final String ANA = "ana-api-key";

    @Test
    public void quickBuySpendsThePesosTyped() {
        logIn(ANA, "ana-api-secret");
        market(1, 1); // CHACLP: ask 33
        DisplayValues home = openTab(2);
        ExchangeServer ex = Replacements.exchange();

        typeIn(home, Tab1Fragment.class, R.id.textCLP, "12.5"); // pesos have no decimals
        pressIn(home, Tab1Fragment.class, R.id.button5);
        assertEquals("Valores no válidos para realizar compra", toast());
        assertTrue(ex.orders(ANA).isEmpty());

        typeIn(home, Tab1Fragment.class, R.id.textCLP, "2000");
        // A keyboard action other than Done comes with no key event and is passed on.
        ((EditText) in(home, Tab1Fragment.class, R.id.textCLP)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        pressIn(home, Tab1Fragment.class, R.id.button5);
        // 2000 / 33 = 60.606060… CHA, shown rounded to eight decimals.
        assertEquals("60.60606061 CHA", textIn(home, Tab1Fragment.class, R.id.AproxiadoARecibir));
        assertEquals("Se generará orden de compra de $2.000 CLP. Se recibirá aproximadamente 60.60606061 CHA."
                + " Precio Compra: $33", dialogMessage());
        confirm();
        assertEquals("Orden de compra realizada", toast());
        assertEquals("998000", ex.balance(ANA, "CLP"));
        // 5000e8 base units plus the 6060606060 bought (2000e8 / 33, truncated) = 506060606060.
        assertEquals("506060606060", ex.balance(ANA, "CHA"));
        assertEquals("Disponible: $998.000 CLP", text(home, R.id.textAvailableBase));
        // Once the order is done, the estimate is back at zero.
        assertEquals("0 CHA", textIn(home, Tab1Fragment.class, R.id.AproxiadoARecibir));
    }

    @Test
    public void quickSellSellsTheCoinsTyped() {
        logIn(ANA, "ana-api-secret");
        market(1, 1); // bid 31
        DisplayValues home = openTab(3);
        ExchangeServer ex = Replacements.exchange();

        // A non-numeric amount is refused in the same way as the peso amount with decimals above.
        typeIn(home, Tab2Fragment.class, R.id.textCHA, "diez");
        pressIn(home, Tab2Fragment.class, R.id.button5);
        assertEquals("Valores no válidos para realizar venta", toast());
        assertTrue(ex.orders(ANA).isEmpty());

        typeIn(home, Tab2Fragment.class, R.id.textCHA, "10.25");
        ((EditText) in(home, Tab2Fragment.class, R.id.textCHA)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        pressIn(home, Tab2Fragment.class, R.id.button5);
        assertEquals("$318 CLP", textIn(home, Tab2Fragment.class, R.id.AproximadoARecibir)); // 317.75 shown rounded
        assertTrue(dialogMessage(), dialogMessage().startsWith("Se generará orden de venta de 10.25 CHA."));
        confirm();
        assertEquals("Orden de venta realizada", toast());
        // 5000e8 - 10.25e8 = 498975000000.
        assertEquals("498975000000", ex.balance(ANA, "CHA"));
        // 10.25 CHA at 31 is 317.75 pesos. The exchange credits 317, while the screen rounds the
        // estimate to 318.
        assertEquals("1000317", ex.balance(ANA, "CLP"));
        assertEquals("Disponible: 4989.75000000 CHA", text(home, R.id.textAvailableCoin));
    }

    @Test
    public void shortFundsShowTheExchangeRefusal() {
        logIn("carla-api-key", "carla-api-secret"); // 500 CLP, 1 CHA
        market(1, 1);
        DisplayValues home = openTab(2);
        ExchangeServer ex = Replacements.exchange();

        typeIn(home, Tab1Fragment.class, R.id.textCLP, "1000");
        pressIn(home, Tab1Fragment.class, R.id.button5);
        confirm();
        assertEquals("Insufficient funds in CLP", toast());

        ((android.support.design.widget.TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
        typeIn(home, Tab2Fragment.class, R.id.textCHA, "5");
        pressIn(home, Tab2Fragment.class, R.id.button5);
        confirm();
        assertEquals("Insufficient funds in CHA", toast());
        assertTrue(ex.orders("carla-api-key").isEmpty());
        // Both balances are unchanged: 500 pesos, and 1 CHA, which is 100000000 base units.
        assertEquals("500", ex.balance("carla-api-key", "CLP"));
        assertEquals("100000000", ex.balance("carla-api-key", "CHA"));
    }

}
