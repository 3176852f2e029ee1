/*
 * Drives the home screen's order tabs: 5 Abiertas, 6 Cerradas and 7 Canceladas. Each is a
 * TableLayout with a header row, one row per order and a trailing blank row. Orders are created
 * through the Límite or Comprar tab and confirmed, and the tables are then read row by row as
 * bracketed cell lists. Clicking an open row asks for confirmation. Only the positive button
 * cancels the order, frees its held coins and moves it to Canceladas.
 */
package com.vellevex.chauchatraderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.vellevex.replacements.ExchangeServer;
import com.vellevex.replacements.Replacements;

import java.util.Map;

import org.junit.Test;

/** The Abiertas, Cerradas and Canceladas tabs list the market's orders; a row of Abiertas cancels. */
public class OrdersTest extends ScreenTest {
    private static final String ANA = "ana-api-key";

    @Test
    public void openOrderIsCancelledFromItsRow() {
        logIn(ANA, "ana-api-secret");
        market(1, 1); // CHACLP: ask 33, bid 31
        DisplayValues home = openTab(1);
        ExchangeServer ex = Replacements.exchange();
        placeLimit(home, false, "100", "30");
        placeLimit(home, true, "10", "40");
        // The 10 CHA offered for sale are held: 5000e8 - 10e8 = 4990e8 available.
        assertEquals("499000000000", ex.available(ANA, "CHA"));

        showTab(home, 5);
        TableLayout open = table(home, OrderOpen.class);
        assertEquals(4, open.getChildCount()); // header, two orders (newest first), blank row
        // The first cell is the row position, not an order id: after the cancel, the buy moves up
        // to 1.
        assertEquals("[1, Venta, $40, 10, $400]", cells(open, 1));
        assertEquals("[2, Compra, $30, 100, $3.000]", cells(open, 2));

        open.getChildAt(1).performClick();
        assertEquals("Desea cancelar la orden de Venta de 10 CHA en $40?.\nTotal en venta: $400", dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // changed mind: nothing happens
        idle();
        assertEquals("OPEN", ex.orders(ANA).get(0).get("status"));

        open.getChildAt(1).performClick();
        confirm();
        assertEquals("Orden cancelada", toast());
        // The exchange's list also puts the newer order first, so index 0 is the sell that was
        // placed second.
        Map<String, Object> sell = ex.orders(ANA).get(0);
        assertEquals("CANCELED", sell.get("status"));
        assertEquals("OPEN", ex.orders(ANA).get(1).get("status"));
        assertEquals("500000000000", ex.available(ANA, "CHA")); // the held coins are free again
        open = table(home, OrderOpen.class);
        // Three rows again: the header, the remaining buy and the blank row.
        assertEquals(3, open.getChildCount());
        assertEquals("[1, Compra, $30, 100, $3.000]", cells(open, 1));

        showTab(home, 7);
        TableLayout canceled = table(home, OrderCanceled.class);
        assertEquals(3, canceled.getChildCount());
        assertTrue(cells(canceled, 1), cells(canceled, 1).contains("$40"));
    }

    @Test
    public void filledOrdersAreListedAsClosed() {
        logIn(ANA, "ana-api-secret");
        market(1, 1);
        DisplayValues home = openTab(2);
        Tab1Fragment buy = tab(home, Tab1Fragment.class);
        ((EditText) buy.getView().findViewById(R.id.textCLP)).setText("1000");
        buy.getView().findViewById(R.id.button5).performClick();
        idle();
        confirm();
        assertEquals("FILLED", Replacements.exchange().orders(ANA).get(0).get("status"));

        showTab(home, 6);
        TableLayout closed = table(home, OrderClose.class);
        assertEquals(3, closed.getChildCount());
        // 1000 pesos at the ask of 33 bought 30.3030303 CHA. C (M) marks it as a market buy.
        assertEquals("[1, C (M), Mercado, 30.3030303, --]", cells(closed, 1)); // a market order has no limit price
        showTab(home, 7);
        assertEquals(2, table(home, OrderCanceled.class).getChildCount()); // nothing cancelled
    }

    /** Places a limit order through the Límite tab, which must be alive in the pager. */
    private static void placeLimit(DisplayValues home, boolean sell, String amount, String price) {
        MarketLimit limit = tab(home, MarketLimit.class);
        limit.getView().findViewById(sell ? R.id.MarketVender : R.id.MarketComprar).performClick();
        ((EditText) limit.getView().findViewById(R.id.textCLP)).setText(amount);
        ((EditText) limit.getView().findViewById(R.id.textCOIN)).setText(price);
        // Pressing the order button only opens the confirmation dialog. confirm presses its
        // positive button and idles until the order is placed.
        limit.getView().findViewById(R.id.MarketOrder).performClick();
        idle();
        confirm();
    }

    private static TableLayout table(DisplayValues home, Class<? extends Fragment> type) {
        return tab(home, type).getView().findViewById(R.id.tableLayout);
    }

    /**
     * Joins the text of each cell in the row as "[a, b, c]". Every child of the row must be a
     * TextView, or the cast fails.
     */
    private static String cells(TableLayout table, int row) {
        TableRow r = (TableRow) table.getChildAt(row);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < r.getChildCount(); i++)
            out.append(i == 0 ? "[" : ", ").append(((TextView) r.getChildAt(i)).getText());
        return out.append("]").toString();
    }
}
