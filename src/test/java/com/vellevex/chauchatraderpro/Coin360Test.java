/*
 * Drives the Coin360 screen through opening, button clicks and pull-to-refresh. It checks the map
 * bitmap, the requests logged by Replacements and which views are shown. Each map costs two
 * requests to HOST: a share call whose search part picks all, gainers or losers, then the image.
 * Maps are compared pixel by pixel across filters. The last part changes the screen qualifiers so
 * the requested map is too large, and the screen shows its error text in place of the buttons.
 */
package com.vellevex.chauchatraderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;

import com.vellevex.replacements.Replacements;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class Coin360Test extends ScreenTest {
    /**
     * Requests are logged as host, method and path, so this prefix is both matched and counted.
     */
    private static final String HOST = "coin360.com";

    private static Bitmap map(Coin360 a) {
        // The map is the bitmap held by the zoomable image view.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.myZoomageView)).getDrawable()).getBitmap();
    }

    private static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        // With the stride equal to the width, the array is filled row by row, so equal arrays mean
        // identical images of equal size.
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    /** The search part of the latest map request. */
    private static String lastSearch() {
        List<String> log = Replacements.requests();
        for (int i = log.size() - 1; i >= 0; i--) {
            // The log is walked backwards so the newest share call wins, and replaceFirst keeps
            // only the text after &search=.
            if (log.get(i).startsWith(HOST + " GET /api/share?")) return log.get(i).replaceFirst(".*&search=", "");
        }
        return null;
    }

    private static boolean buttonsShown(Coin360 a) {
        return shown(a, R.id.todos) && shown(a, R.id.winners) && shown(a, R.id.loosing);
    }

    @Test
    public void mapShowsAllGainersAndLosers() {
        Coin360 a = open(Coin360.class);
        Point size = new Point();
        a.getWindowManager().getDefaultDisplay().getSize(size);
        // The share call carries the display size, and the bitmap that comes back must match it.
        assertTrue(Replacements.requests().contains(HOST + " GET /api/share?width=" + size.x + "&height=" + size.y
                + "&path=/&search=getScreen1ask1zoom={%22x%22:0}"));
        Bitmap all = map(a);
        assertEquals(size.x, all.getWidth());
        assertEquals(size.y, all.getHeight());
        assertTrue(shown(a, R.id.myZoomageView));
        assertFalse(shown(a, R.id.glosaCoin360));
        assertTrue(buttonsShown(a));

        click(a, R.id.winners);
        assertEquals("Buscando información 200 ganadores en Coin360", toast());
        // The filter arrives URL-encoded, with %26 and %3D standing for & and =.
        assertTrue(lastSearch().startsWith("%26top%3Dgainers200"));
        Bitmap gainers = map(a);
        assertFalse(Arrays.equals(pixels(all), pixels(gainers)));

        click(a, R.id.loosing);
        assertEquals("Buscando información 200 perdedores en Coin360", toast());
        assertTrue(lastSearch().startsWith("%26top%3Dlosers200"));
        Bitmap losers = map(a);
        assertFalse(Arrays.equals(pixels(gainers), pixels(losers)));
        assertFalse(Arrays.equals(pixels(all), pixels(losers)));

        click(a, R.id.todos);
        assertTrue(lastSearch().startsWith("getScreen1ask1zoom"));
        // Back on all, the map matches the first one pixel for pixel.
        assertTrue(Arrays.equals(pixels(all), pixels(map(a))));
        assertTrue(buttonsShown(a));
        assertFalse(shown(a, R.id.progressBar1));
        assertEquals(8, Replacements.requestCount(HOST)); // a share call and an image for each of four maps
    }

    @Test
    public void pullToRefreshFetchesAgain() {
        Coin360 a = open(Coin360.class);
        SwipeRefreshLayout swipe = a.findViewById(R.id.swiperefresh);
        // The listener is read from the layout's private field and called directly, as a pull
        // gesture would call it.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        online(false);
        swipe.setRefreshing(true);
        listener.onRefresh();
        idle();
        assertEquals("No hay conexión", toast());
        assertFalse(swipe.isRefreshing());
        // Offline, the refresh sends nothing, so the count stays at the two requests made on
        // opening, and the spinner is still stopped.
        assertEquals(2, Replacements.requestCount(HOST));

        online(true);
        swipe.setRefreshing(true);
        listener.onRefresh();
        idle();
        // Online, one more share call and image bring the count to four.
        assertEquals(4, Replacements.requestCount(HOST));
        assertFalse(swipe.isRefreshing());
        assertTrue(shown(a, R.id.myZoomageView));
        assertTrue(buttonsShown(a));

        // A map larger than the service draws is refused, and the screen says so.
        RuntimeEnvironment.setQualifiers("w1200dp-h2000dp-xxxhdpi");
        // At 1200 by 2000 dp and xxxhdpi, the requested size is refused, and the glosa text
        // replaces the three buttons.
        Coin360 big = open(Coin360.class);
        assertEquals("Ha ocurrido un error. Vuelve a intentar nuevamente", toast());
        assertTrue(shown(big, R.id.glosaCoin360));
        assertFalse(buttonsShown(big));
    }
}
