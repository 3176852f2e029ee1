/*
 * Checks the market tables built from the embedded JSON or from a downloaded JSON string. It also
 * checks that unreadable JSON, or JSON without an exchange entry, falls back to the embedded
 * tables, and which defaults unknown coins get.
 */
package com.vellevex.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The market tables the home screen and the settings read, embedded or downloaded. */
public class ExchangeTest {
    /**
     * One CLP market with two pairs, and per coin a wallet, a name and a number of decimals,
     * nested under exchange and then the exchange key.
     */
    private static final String DOWNLOADED = "{\"appVersion\":\"4.0.2\",\"jsonVersion\":\"0.0.9\",\"exchange\":{\"orionx\":{"
            + "\"markets\":[{\"basecurrency\":\"CLP\",\"pares\":[\"CHA\",\"NEW\"]}],"
            + "\"coins\":[{\"CHA\":{\"wallet\":\"cW\",\"name\":\"Chaucha\",\"decimal\":8}},"
            + "{\"NEW\":{\"wallet\":\"nW\",\"name\":\"Nueva\",\"decimal\":4}}]}}}";

    @Test
    public void embeddedJsonGivesBothMarkets() {
        Exchange exchange = new Exchange();
        assertEquals("4.0.1", exchange.getAppVersion());
        assertEquals("0.0.5", exchange.getJsonVersion());
        // CLP lists 12 coins, so DisplayValues' stored DefaultCoin index picks from a list of that
        // size.
        assertEquals(12, exchange.getExchangeMarkets().get("CLP").size());
        assertEquals("BTC", exchange.getExchangeMarkets().get("CLP").get(0));
        assertEquals("CHA", exchange.getExchangeMarkets().get("CLP").get(1));
        assertEquals(9, exchange.getMarketCoinsGlosa("BTC").size());
        // The BTC market lists 9 coin names, and Bitcoin itself is not among them.
        assertFalse(exchange.getMarketCoinsGlosa("BTC").contains("Bitcoin"));
        assertEquals("[BTC, CLP]", exchange.getMarketCouples().toString());
        assertEquals("6", exchange.getDecimalsCoins("TRX"));
        assertEquals("XExampleDashWallet000000000000000", exchange.getWalletCoin("DASH"));
    }

    @Test
    public void downloadedJsonReplacesTheTables() {
        Exchange exchange = new Exchange(DOWNLOADED);
        assertEquals("0.0.9", exchange.getJsonVersion());
        assertEquals("[CHA, NEW]", exchange.getExchangeMarkets().get("CLP").toString());
        // The download replaces the tables rather than merging them, so BTC, which is absent from
        // it, is gone.
        assertNull(exchange.getExchangeMarkets().get("BTC"));
        assertEquals("4", exchange.getDecimalsCoins("NEW"));
        assertEquals("nW", exchange.getWalletCoin("NEW"));
        // Code and name lists share their order, so the same index finds a coin in both.
        assertEquals(exchange.getMarketCoinsCode("CLP").indexOf("NEW"), exchange.getMarketCoinsGlosa("CLP").indexOf("Nueva"));
    }

    @Test
    public void badJsonLoadsTheEmbeddedTables() {
        Exchange exchange = new Exchange("not json");
        assertEquals(12, exchange.getExchangeMarkets().get("CLP").size());
        assertEquals("0.0.5", exchange.getJsonVersion());
        assertEquals("6", exchange.getDecimalsCoins("TRX"));

        // Valid JSON without an exchange entry also falls back, and its own jsonVersion is not
        // kept.
        Exchange noExchange = new Exchange("{\"appVersion\":\"1\",\"jsonVersion\":\"2\"}");
        assertEquals("0.0.5", noExchange.getJsonVersion());
        assertEquals("[BTC, CLP]", noExchange.getMarketCouples().toString());
    }

    @Test
    public void unknownCoinsGetTheDefaults() {
        Exchange exchange = new Exchange();
        // A coin missing from the tables gets 8 decimals and an empty wallet instead of an error.
        assertEquals("8", exchange.getDecimalsCoins("XYZ"));
        assertEquals("", exchange.getWalletCoin("XYZ"));
    }
}
