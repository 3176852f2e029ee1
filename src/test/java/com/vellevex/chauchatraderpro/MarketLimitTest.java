/*
 * Drives the Límite tab of the home screen against the replacement exchange, for a logged-in test
 * account trading CHA in CLP. Amounts are typed in coins and prices in pesos. The exchange keeps
 * coins in units of 1e-8, so 100 CHA is stored as 10000000000. An order below the ask stays open
 * and holds its cost out of the available pesos without touching the balance, while one that
 * crosses the bid fills at once. A price in pesos with decimals is refused, and nothing is held.
 */
package com.vellevex.chauchatraderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.vellevex.replacements.ExchangeServer;
import com.vellevex.replacements.Replacements;

import java.util.Map;

import org.junit.Test;

/** The Límite tab places limit orders (amount in coins, price in pesos per coin). */
public class MarketLimitTest extends ScreenTest {
    private static final String ANA = "ana-api-key";

    @Test
    public void limitBuyBelowTheAskStaysOpenWithItsFundsHeld() {
        logIn(ANA, "ana-api-secret");
        market(1, 1); // CHACLP: ask 33, bid 31
        DisplayValues home = openTab(1);
        ExchangeServer ex = Replacements.exchange();
        assertEquals("31", textIn(home, MarketLimit.class, R.id.textCOIN)); // price starts at the bid

        typeIn(home, MarketLimit.class, R.id.textCLP, "100");
        // A price of 0 makes the pair invalid, so pressing the order button only shows a toast and
        // places nothing.
        typeIn(home, MarketLimit.class, R.id.textCOIN, "0"); // no price
        // A keyboard action other than Done comes with no key event and is passed on.
        ((EditText) in(home, MarketLimit.class, R.id.textCLP)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        ((EditText) in(home, MarketLimit.class, R.id.textCOIN)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        pressIn(home, MarketLimit.class, R.id.MarketOrder);
        assertEquals("Valores no válidos para realizar compra", toast());
        assertTrue(ex.orders(ANA).isEmpty());

        typeIn(home, MarketLimit.class, R.id.textCOIN, "30");
        pressIn(home, MarketLimit.class, R.id.MarketOrder);
        // 100 CHA at 30 CLP gives 3000, shown with a dot as the thousands separator. The double
        // space after "de" is part of the expected text.
        assertEquals("Se generará orden de compra de  100 CHA.\nPrecio límite $30 CLP.\nSe gastará un total de $3.000 CLP",
                dialogMessage());
        confirm();
        assertEquals("Orden límite de compra creada", toast());
        Map<String, Object> order = ex.orders(ANA).get(0);
        assertEquals("OPEN", order.get("status"));
        assertEquals("10000000000", order.get("amount"));
        assertEquals("30", order.get("limitPrice"));
        // The balance stays at 1000000 while the available amount drops by the 3000 held for the
        // open order: 1000000 - 3000 = 997000.
        assertEquals("1000000", ex.balance(ANA, "CLP"));
        assertEquals("997000", ex.available(ANA, "CLP"));
        assertEquals("Disponible: $997.000 CLP", text(home, R.id.textAvailableBase));

        ((android.support.design.widget.TabLayout) home.findViewById(R.id.tabs)).getTabAt(5).select();
        idle();
        TableLayout table = (TableLayout) tab(home, OrderOpen.class).getView().findViewById(R.id.tableLayout);
        assertEquals(3, table.getChildCount()); // header, the order, blank row
        TableRow row = (TableRow) table.getChildAt(1);
        assertEquals("Compra", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("$30", ((TextView) row.getChildAt(2)).getText().toString());
        assertEquals("100", ((TextView) row.getChildAt(3)).getText().toString());
        assertEquals("$3.000", ((TextView) row.getChildAt(4)).getText().toString());
    }

    @Test
    public void crossingLimitSellFillsAtOnce() {
        logIn(ANA, "ana-api-secret");
        market(1, 1);
        DisplayValues home = openTab(1);
        ExchangeServer ex = Replacements.exchange();

        pressIn(home, MarketLimit.class, R.id.MarketVender);
        assertEquals("33", textIn(home, MarketLimit.class, R.id.textCOIN)); // sell price starts at the ask
        typeIn(home, MarketLimit.class, R.id.textCLP, "50");
        typeIn(home, MarketLimit.class, R.id.textCOIN, "31"); // at the bid: crosses
        pressIn(home, MarketLimit.class, R.id.MarketOrder);
        assertTrue(dialogMessage(), dialogMessage().endsWith("Se recibirá un total de $1.550 CLP"));
        confirm();
        assertEquals("Orden límite de venta creada", toast());
        assertEquals("FILLED", ex.orders(ANA).get(0).get("status"));
        // 50 CHA sold at 31: coins fall from 5000e8 to 4950e8 base units, and pesos rise by 50 *
        // 31 = 1550.
        assertEquals("495000000000", ex.balance(ANA, "CHA"));
        assertEquals("1001550", ex.balance(ANA, "CLP"));
        assertEquals("Disponible: 4950.00000000 CHA", text(home, R.id.textAvailableCoin));
    }

    @Test
    public void sliderDerivesTheAmountWhenBuyingAndTheTotalWhenSelling() {
        logIn(ANA, "ana-api-secret");
        market(1, 1);
        DisplayValues home = openTab(1);

        // The slider moves in 5 % steps, so step 4 is 20 %. On the buy side, 20 % of 1000000 is
        // 200000 pesos. Divided by the starting price of 31, that gives 6451.6129032…, which is
        // shown to eight decimals as 6451.61290323.
        slide(home, MarketLimit.class, 4); // 20 % of 1 000 000 CLP at the bid 31
        assertEquals("20%", textIn(home, MarketLimit.class, R.id.textPercentage));
        assertEquals("200000", textIn(home, MarketLimit.class, R.id.AproximadoARecibir));
        assertEquals("6451.61290323", textIn(home, MarketLimit.class, R.id.textCLP));

        pressIn(home, MarketLimit.class, R.id.MarketVender);
        // On the sell side, step 2 is 10 %: 10 % of 5000 CHA is 500 coins, and 500 times the ask
        // of 33 gives 16500 pesos.
        slide(home, MarketLimit.class, 2); // 10 % of 5000 CHA at the ask 33
        assertEquals("500.00000000", textIn(home, MarketLimit.class, R.id.textCLP));
        assertEquals("16500", textIn(home, MarketLimit.class, R.id.AproximadoARecibir));
    }

    @Test
    public void priceWithDecimalsInPesosIsRefusedByTheExchange() {
        logIn(ANA, "ana-api-secret");
        market(1, 1);
        DisplayValues home = openTab(1);

        typeIn(home, MarketLimit.class, R.id.textCLP, "100");
        typeIn(home, MarketLimit.class, R.id.textCOIN, "30.5");
        pressIn(home, MarketLimit.class, R.id.MarketOrder);
        confirm();
        // The refusal text comes from the exchange and names the limitPrice field. The unchanged
        // available pesos show that the order was never created.
        assertTrue(toast(), toast().contains("limitPrice"));
        assertTrue(Replacements.exchange().orders(ANA).isEmpty());
        assertEquals("1000000", Replacements.exchange().available(ANA, "CLP"));
    }

}
