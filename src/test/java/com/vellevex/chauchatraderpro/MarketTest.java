/*
 * Drives the Mercado tab against the replacement exchange for a logged-in test account. Each order
 * is typed, pressed and then confirmed in a dialog, after which the exchange's balances and the
 * screen's Disponible labels must agree. A buy spends the pesos typed at the ask and a sell spends
 * the coins typed at the bid, while the slider fills in a share of the matching balance. With a
 * BTC base, amounts are entered in BTC and settled in satoshis.
 */
package com.vellevex.chauchatraderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.vellevex.replacements.ExchangeServer;
import com.vellevex.replacements.Replacements;

import org.junit.Test;

/** The Mercado tab places market orders through its confirmation dialogs. */
public class MarketTest extends ScreenTest {
    private static final String ANA = "ana-api-key";

    @Test
    public void buyAndSellAtMarketMoveBothWallets() {
        logIn(ANA, "ana-api-secret");
        market(1, 1); // CHACLP: ask 33, bid 31
        DisplayValues home = openTab(0);
        ExchangeServer ex = Replacements.exchange();

        pressIn(home, Market.class, R.id.MarketOrder); // nothing typed
        assertEquals("Valores no válidos para realizar compra", toast());
        assertTrue(ex.orders(ANA).isEmpty());

        typeIn(home, Market.class, R.id.textCLP, "1000");
        pressIn(home, Market.class, R.id.MarketOrder);
        // 1000 pesos at the ask of 33 gives 30.30303030… CHA, shown to eight decimals.
        assertTrue(dialogMessage(), dialogMessage().contains("Se recibirá aproximadamente 30.30303030 CHA"));
        confirm();
        assertEquals("Orden de compra realizada", toast());
        assertEquals("999000", ex.balance(ANA, "CLP"));
        assertEquals("503030303030", ex.balance(ANA, "CHA")); // 1000 * 1e8 / 33 coins added
        assertEquals("Disponible: $999.000 CLP", text(home, R.id.textAvailableBase));
        assertEquals("Disponible: 5030.30303030 CHA", text(home, R.id.textAvailableCoin));

        // The bid is read after the buy but before the sell, so the expected pesos use the price
        // the sell will meet.
        String bid = ex.bestBid("CHACLP"); // the buy moved the last price to 33: bid 32
        pressIn(home, Market.class, R.id.MarketVender);
        typeIn(home, Market.class, R.id.textCLP, "100.5");
        pressIn(home, Market.class, R.id.MarketOrder);
        assertTrue(dialogMessage(), dialogMessage().startsWith("Se generará orden de venta de 100.5 CHA"));
        confirm();
        assertEquals("Orden de venta realizada", toast());
        // 503030303030 - 100.5e8 = 492980303030 base units left.
        assertEquals("492980303030", ex.balance(ANA, "CHA"));
        // 100.5 CHA at the bid is written as 1005 * bid / 10 so the sum stays in integer
        // arithmetic. With a bid of 32 that is 999000 + 3216 = 1002216.
        assertEquals(String.valueOf(999000 + 1005 * Integer.parseInt(bid) / 10), ex.balance(ANA, "CLP"));
        assertEquals("Disponible: 4929.80303030 CHA", text(home, R.id.textAvailableCoin));
    }

    @Test
    public void sliderFillsAShareOfTheBalanceInFivePercentSteps() {
        logIn(ANA, "ana-api-secret");
        market(1, 1);
        DisplayValues home = openTab(0);

        slide(home, Market.class, 4);
        assertEquals("20%", textIn(home, Market.class, R.id.textPercentage));
        assertEquals("200000", textIn(home, Market.class, R.id.textCLP)); // 20 % of 1 000 000 CLP
        // 200000 / 33 = 6060.606060…, rounded to 6060.60606061 CHA at eight decimals.
        assertEquals("6060.60606061 CHA", textIn(home, Market.class, R.id.AproximadoARecibir));

        pressIn(home, Market.class, R.id.MarketVender); // switching side clears the amount and the slider
        assertEquals("", textIn(home, Market.class, R.id.textCLP));
        assertEquals("0%", textIn(home, Market.class, R.id.textPercentage));
        slide(home, Market.class, 20);
        assertEquals("100%", textIn(home, Market.class, R.id.textPercentage));
        // Step 20 is 100 %. Selling all 5000 CHA at the bid of 31 is estimated at 155000 pesos.
        assertEquals("5000.00000000", textIn(home, Market.class, R.id.textCLP)); // all 5000 CHA
        assertTrue(textIn(home, Market.class, R.id.AproximadoARecibir).startsWith("$155.000"));
        assertTrue(Replacements.exchange().orders(ANA).isEmpty());
    }

    @Test
    public void bitcoinBaseEstimatesCoinsAndSpendsSatoshis() {
        logIn(ANA, "ana-api-secret");
        market(0, 3); // XRPBTC: XRP has 6 decimals, ask 3108 satoshis
        DisplayValues home = openTab(0);
        ExchangeServer ex = Replacements.exchange();

        // The estimate is refreshed by the Done keyboard action sent next. It is checked to six
        // decimals because XRP has six.
        typeIn(home, Market.class, R.id.textCLP, "0.001");
        ((EditText) in(home, Market.class, R.id.textCLP)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("32.175032 XRP", textIn(home, Market.class, R.id.AproximadoARecibir)); // 0.001 / 0.00003108
        // A keyboard action other than Done comes with no key event and is passed on.
        ((EditText) in(home, Market.class, R.id.textCLP)).onEditorAction(EditorInfo.IME_ACTION_NEXT);

        pressIn(home, Market.class, R.id.MarketOrder);
        assertEquals("Se generará orden de compra de ฿0.001 BTC.\nSe recibirá aproximadamente 32.175032 XRP."
                + "\nPrecio Compra: ฿0.00003108", dialogMessage());
        confirm();
        assertEquals("Orden de compra realizada", toast());
        assertEquals("9900000", ex.balance(ANA, "BTC")); // 0.001 BTC = 100000 satoshis spent
        // 500 XRP in millionths (500000000) plus the 32175032 bought.
        assertEquals("532175032", ex.balance(ANA, "XRP"));
        assertEquals("Disponible: ฿0.09900000 BTC", text(home, R.id.textAvailableBase));
    }

}
