/*
 * Checks the JSON bodies that Queries builds. Each body holds a query string and a variables
 * string, which is itself JSON text. Quotes in user values must survive both. A limit order whose
 * amount or price is not a number clears the body, so getJson() returns null.
 */
package com.vellevex.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The request bodies: values are escaped, numbers are checked, a failed limit order leaves no request. */
public class QueriesTest {
    @Test
    public void quotesInValuesStayInsideTheirStrings() throws Exception {
        Queries queries = new Queries();
        // A new Queries holds no body until a builder method runs.
        assertNull(queries.getJson());
        queries.Login("a\"b@x.cl", "d1");
        // variables is stored as JSON text, so it is parsed a second time before the email is read
        // back with its quote intact.
        JSONObject variables = new JSONObject(queries.getJson().getString("variables"));
        assertEquals("a\"b@x.cl", variables.getString("email"));
        assertEquals("d1", variables.getJSONObject("password").getString("digest"));

        queries.Logout("t\"k");
        // Logout writes the token into the query text itself, so the quote must appear
        // backslash-escaped inside the GraphQL string.
        assertTrue(queries.getJson().getString("query").contains("logout(token:\"t\\\"k\")"));
    }

    @Test
    public void limitOrderNeedsNumbersOrLeavesNoRequest() throws Exception {
        Queries queries = new Queries();
        queries.placeMarketOrderBuyLimit("10", "100", "CHACLP");
        JSONObject first = queries.getJson();
        assertEquals(10, new JSONObject(first.getString("variables")).getInt("amount"));

        queries.placeMarketOrderSellLimit("12a", "100", "CHACLP");
        // An amount of 12a is not a number, so the sell order leaves null rather than keeping the
        // earlier buy body.
        assertNull(queries.getJson());
        queries.placeMarketOrderBuyLimit("10", "100", "CHACLP");
        // A null price fails the same way and drops the valid body built on the line before.
        queries.placeMarketOrderBuyLimit("5", null, "CHACLP");
        assertNull(queries.getJson());
    }

    @Test
    public void marketCodeIsTheSameInBothParts() throws Exception {
        Queries queries = new Queries();
        queries.Market("CHACLP");
        // The market code is written into both the query text and the variables.
        assertTrue(queries.getJson().getString("query").contains("marketOrderBook(marketCode:\"CHACLP\""));
        assertEquals("CHACLP", new JSONObject(queries.getJson().getString("variables")).getString("code"));
    }
}
