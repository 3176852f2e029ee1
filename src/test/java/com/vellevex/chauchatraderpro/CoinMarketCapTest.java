/*
 * Checks the CoinMarketCap table: a header row, 40 coin rows and a spacer, built from one list
 * request plus an icon and a graph request per row. It reads cells and images by row and column
 * index. Icons are saved under imageDir at their served size and shown at 70 pixels. Later loads
 * read icons from those files, so only the list and graphs are fetched again. An unreadable saved
 * icon leaves its cell empty without breaking the table.
 */
package com.vellevex.chauchatraderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.vellevex.replacements.Replacements;

import java.io.File;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CoinMarketCapTest extends ScreenTest {
    /**
     * Each host is counted separately, so list, icon and graph traffic can be told apart.
     */
    private static final String LIST = "pro-api.coinmarketcap.com", ICONS = "s2.coinmarketcap.com",
            GRAPHS = "s3.coinmarketcap.com";

    /** What a pull-down gesture does: show the spinner and call the screen's OnRefreshListener. */
    private static void pull(CoinMarketCap a) {
        SwipeRefreshLayout swipe = a.findViewById(R.id.swiperefresh);
        swipe.setRefreshing(true);
        // The listener sits in a private field of the layout and is reached by reflection.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        idle();
        // The spinner must stop on every outcome, including offline.
        assertFalse(swipe.isRefreshing());
    }

    private static TableRow row(CoinMarketCap a, int i) {
        return (TableRow) ((TableLayout) a.findViewById(R.id.coinmarketcapTable)).getChildAt(i);
    }

    private static String cell(CoinMarketCap a, int row, int col) {
        return ((TextView) row(a, row).getChildAt(col)).getText().toString();
    }

    private static Bitmap image(CoinMarketCap a, int row, int col) {
        return ((BitmapDrawable) ((ImageView) row(a, row).getChildAt(col)).getDrawable()).getBitmap();
    }

    @Test
    public void tableListsTopCoinsAndRefreshes() {
        CoinMarketCap a = open(CoinMarketCap.class);
        TableLayout table = a.findViewById(R.id.coinmarketcapTable);
        assertEquals(1 + 40 + 1, table.getChildCount()); // header, the top 40 of 50 coins, spacer
        assertEquals("Name", cell(a, 0, 0));
        assertEquals("Bitcoin", cell(a, 1, 1));
        assertEquals("Ethereum", cell(a, 2, 1));
        assertEquals("XRP", cell(a, 3, 1));
        assertEquals("1.24", cell(a, 1, 3));
        // A positive change is drawn in green, and the negative one below it in red.
        assertEquals(Color.parseColor("#008000"), ((TextView) row(a, 1).getChildAt(3)).getCurrentTextColor());
        assertEquals("-0.83", cell(a, 2, 3));
        assertEquals(Color.parseColor("#FF0000"), ((TextView) row(a, 2).getChildAt(3)).getCurrentTextColor());
        // Column 7 groups thousands with dots.
        assertEquals("18.012.000", cell(a, 1, 7));

        Bitmap icon = image(a, 1, 0), graph = image(a, 1, 2);
        // The icon is scaled up from the 32-pixel file to 70 by 70 for display.
        assertEquals(70, icon.getWidth());
        assertEquals(70, icon.getHeight());
        assertEquals(255, Color.alpha(icon.getPixel(35, 35))); // the served coin disc
        assertEquals(500, graph.getWidth());
        assertEquals(146, graph.getHeight());
        // The icon is kept as served (32x32) for the next load.
        File savedIcon = new File(a.getDir("imageDir", Context.MODE_PRIVATE), "1.png");
        assertTrue(savedIcon.exists());
        Bitmap saved = BitmapFactory.decodeFile(savedIcon.getPath());
        assertEquals(32, saved.getWidth());
        assertEquals(32, saved.getHeight());
        assertEquals(1, Replacements.requestCount(LIST));
        // One list call, then one icon and one graph for each of the 40 rows.
        assertEquals(40, Replacements.requestCount(ICONS));
        assertEquals(40, Replacements.requestCount(GRAPHS));
        assertFalse(shown(a, R.id.progressBar1));

        // Pull to refresh: offline it only says so; online it fetches the list and graphs again.
        online(false);
        pull(a);
        assertEquals("No hay conexión", toast());
        // Offline, the list is not requested a second time.
        assertEquals(1, Replacements.requestCount(LIST));

        // A saved icon that cannot be read leaves its cell empty and the table whole.
        File broken = new File(savedIcon.getParentFile(), "1027.png");
        // Replacing the second row's saved file with a directory makes it unreadable while still
        // present.
        assertTrue(broken.delete() && broken.mkdir());
        online(true);
        pull(a);
        // That row's image view is left with no drawable.
        assertNull(((ImageView) row(a, 2).getChildAt(0)).getDrawable());
        assertEquals(2, Replacements.requestCount(LIST));
        // The online refresh fetches all 40 graphs again, giving 80 in total.
        assertEquals(80, Replacements.requestCount(GRAPHS));
        assertEquals(40, Replacements.requestCount(ICONS)); // icons now come from the saved files
        assertEquals(42, ((TableLayout) a.findViewById(R.id.coinmarketcapTable)).getChildCount());
        assertEquals("Bitcoin", cell(a, 1, 1));
        assertEquals(70, image(a, 1, 0).getWidth());
    }
}
