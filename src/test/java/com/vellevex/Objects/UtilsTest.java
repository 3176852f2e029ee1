/*
 * Checks the Utils conversions between smallest coin units and decimal text, the input checks, the
 * CLP formatting, the API signature and the MD5 hex. Every case is a fixed input with its expected
 * output, so each assertion doubles as a worked example of the conversion it covers.
 */
package com.vellevex.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The unit conversions, input checks and signatures every trading screen rests on. */
public class UtilsTest {
    private final Utils utils = new Utils();

    @Test
    public void formatCoinsPlacesThePointAndPadsWithZeros() {
        // The point goes the given number of places from the right, padding with zeros on the
        // left: 5 with 3 places becomes 0.005.
        assertEquals("0.005", utils.formatCoins("5", 3));
        assertEquals("0.123", utils.formatCoins("123", 3));
        assertEquals("12.345", utils.formatCoins("12345", 3));
        // With 0 places, no point is added.
        assertEquals("7", utils.formatCoins("7", 0));
    }

    @Test
    public void smallestUnitsBecomeDecimalText() {
        // Eight places are assumed: 150000000 splits into 1 and 50000000.
        assertEquals("1.50000000", utils.ponerCerosDelanteBitcoin("150000000"));
        // Zero gives 0.0 and not eight zeros, while unreadable text gives the eight-zero form.
        assertEquals("0.0", utils.ponerCerosDelanteBitcoin("0"));
        assertEquals("0.00000000", utils.ponerCerosDelanteBitcoin("abc"));
        assertEquals("123.45", utils.ponerCerosDelanteCoinDecimals("12345", "2"));
        assertEquals("0.000", utils.ponerCerosDelanteCoinDecimals("x", "3"));
        // An unreadable value gives 0.000 with 3 decimals but an empty string with 9.
        assertEquals("", utils.ponerCerosDelanteCoinDecimals("x", "9"));
    }

    @Test
    public void decimalTextBecomesSmallestUnits() {
        // The text is scaled by ten to the given decimals: 1.5 with 8 becomes 150000000, and
        // unreadable text becomes 0.
        assertEquals("150000000", utils.transformCoinWithoutDecimals("1.5", 8));
        assertEquals("1234", utils.transformCoinWithoutDecimals("1.234", 3));
        assertEquals("0", utils.transformCoinWithoutDecimals("abc", 8));
        // formatToCoins drops the point and keeps the leading zero, so 0.12345678 becomes
        // 012345678.
        assertEquals("012345678", utils.formatToCoins("0.12345678"));
    }

    @Test
    public void inputChecksAcceptOnlyNonZeroNumbers() {
        assertTrue(utils.validaTextoEnInputInteger("5"));
        // Zero, a decimal and an empty field are all refused, so only a positive whole number
        // passes.
        assertFalse(utils.validaTextoEnInputInteger("0"));
        assertFalse(utils.validaTextoEnInputInteger("1.5"));
        assertFalse(utils.validaTextoEnInputInteger(""));
        assertTrue(utils.validaTextoEnInputDouble("0.5"));
        // The decimal check refuses 0.0 as well as letters.
        assertFalse(utils.validaTextoEnInputDouble("0.0"));
        assertFalse(utils.validaTextoEnInputDouble("a"));
    }

    @Test
    public void clpFormatNeedsAnInteger() {
        // formatearValorACLP turns a non-integer into .., while formatNFCLPOrderOpenClose hands
        // the same text back unchanged.
        assertEquals("..", utils.formatearValorACLP("1500.5"));
        assertEquals("1500.5", utils.formatNFCLPOrderOpenClose("1500.5"));
    }

    @Test
    public void signatureIsUppercaseHmacSha512OfTimestampAndBody() throws Exception {
        JSONObject body = new JSONObject().put("query", "q");
        // The expected value is the HMAC-SHA512, keyed with the secret, of the timestamp and the
        // body's JSON text, written in upper-case hex.
        assertEquals("4DAB2E2CCA753BAD0458E78A07739684D5712C728E31215CC37D4644BAF9D71E"
                + "2FAA65CCBB3B171A9F5E83E74E209ED1596CEC3B47580399294C7588C517D63C",
                utils.getHeaderApi2("1700000000000", body, "secret"));
        // A null secret yields null instead of throwing.
        assertNull(utils.getHeaderApi2("1", body, null));
    }

    @Test
    public void md5HexIsLowercaseHex() {
        // The digest is written as lower-case hex, 32 characters long.
        assertEquals("55502f40dc8b7c769880b10874abc9d0", Utils.md5Hex("test@example.com"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5Hex(""));
    }
}
