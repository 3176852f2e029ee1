/*
 * Checks that the Proyecto Chaucha screen loads its bundled HTML page from the app assets into its
 * WebView, and that the asset exists with the expected title.
 */
package com.vellevex.chauchatraderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ProyectoChauchaTest extends ScreenTest {
    @Test
    public void showsTheBundledPage() throws Exception {
        ProyectoChaucha a = open(ProyectoChaucha.class);
        WebView web = a.findViewById(R.id.webview1);
        assertEquals("file:///android_asset/proyectochaucha.html", shadowOf(web).getLastLoadedUrl());
        // try-with-resources closes the asset stream even when the assertion fails.
        try (InputStream in = a.getAssets().open("proyectochaucha.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>Proyecto Chaucha</title>"));
        }
    }
}
