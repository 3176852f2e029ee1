/*
 * Drives the Enviar tab against the replacement exchange and checks both what the screen shows and
 * what the exchange recorded. The first test sees a zero custom amount refused with nothing sent.
 * It then sends the preset 1000-peso option, converted to coins at the market price, and checks
 * the destination, wallet, amount, fee and new balance. The second test shows that a two-factor
 * account's code is checked twice: the app refuses a non-numeric code and the exchange refuses a
 * wrong one. code and editIn reach the verification dialog's text field by walking its view tree.
 */
package com.vellevex.chauchatraderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.vellevex.Objects.Exchange;
import com.vellevex.replacements.ExchangeServer;
import com.vellevex.replacements.Replacements;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The Enviar tab sends coins worth a peso amount to the author's wallet. */
public class TransferTest extends ScreenTest {
    private static final String ANA = "ana-api-key";

    @Test
    public void presetSendGoesToTheAuthorsWalletWithTheFee() {
        logIn(ANA, "ana-api-secret"); // no two-factor
        market(1, 1); // CHACLP: bid 31
        DisplayValues home = openTab(4);
        ExchangeServer ex = Replacements.exchange();

        // The custom-amount option with 0 typed in must be refused with a toast and no transfer.
        in(home, Tab3Fragment.class, R.id.radioAnother).performClick();
        ((EditText) in(home, Tab3Fragment.class, R.id.textCLPAyuda)).setText("0");
        // A keyboard action other than Done comes with no key event and is passed on.
        ((EditText) in(home, Tab3Fragment.class, R.id.textCLPAyuda)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        pressIn(home, Tab3Fragment.class, R.id.button5);
        assertEquals("Valores no válidos para enviar", toast());
        assertTrue(ex.sends(ANA).isEmpty());

        in(home, Tab3Fragment.class, R.id.radioCoffe).performClick();
        // 1000 / 31 = 32.2580645161…, shown rounded to eight decimals.
        assertEquals("Equivalente a 32.25806452 CHA", textIn(home, Tab3Fragment.class, R.id.aproxToSend)); // 1000 / 31
        pressIn(home, Tab3Fragment.class, R.id.button5);
        assertEquals("Se enviarán 32.25806452 CHA equivalentes a $1.000 CLP hacia la cuenta de este humilde programador",
                dialogMessage());
        confirm();
        assertEquals("Envío realizado. ¡Gracias!", toast());
        List<Map<String, Object>> sends = ex.sends(ANA);
        assertEquals(1, sends.size());
        assertEquals(new Exchange().getWalletCoin("CHA"), sends.get(0).get("to"));
        assertEquals("CHA", sends.get(0).get("currency"));
        assertEquals(ex.walletId(ANA, "CHA"), sends.get(0).get("wallet"));
        // The amount travels in smallest units of eight decimals: 32.25806452 × 10^8 = 3225806452.
        assertEquals("3225806452", sends.get(0).get("amount"));
        // 100000 smallest units is a fee of 0.001 CHA.
        assertEquals("100000", sends.get(0).get("fee"));
        assertEquals("496774093548", ex.balance(ANA, "CHA")); // 500000000000 - 3225806452 - 100000
        // The screen reflects the new balance: 496774093548 / 10^8 = 4967.74093548.
        assertEquals("Disponible: 4967.74093548 CHA", text(home, R.id.textAvailableCoin));
    }

    @Test
    public void twoFactorAccountNeedsANumericCode() {
        logIn("beto-api-key", "beto-api-secret"); // two-factor code 246810
        market(1, 1);
        DisplayValues home = openTab(4);
        ExchangeServer ex = Replacements.exchange();

        in(home, Tab3Fragment.class, R.id.radioMovie).performClick(); // 5000 CLP
        pressIn(home, Tab3Fragment.class, R.id.button5);
        confirm();
        // Confirming the send opens the verification prompt instead of sending straight away.
        assertEquals("Ingresa tu código de verificación de dos factores", dialogMessage());
        code("abc");
        assertEquals("El código a ingresar son sólo números.", dialogMessage());
        // Dismisses the error dialog; the non-numeric code produced no transfer.
        confirm();
        assertTrue(ex.sends("beto-api-key").isEmpty());

        // Each attempt starts again from the send button.
        pressIn(home, Tab3Fragment.class, R.id.button5);
        confirm();
        code("111111");
        assertEquals("Invalid two-factor code", toast());
        assertTrue(ex.sends("beto-api-key").isEmpty());

        pressIn(home, Tab3Fragment.class, R.id.button5);
        confirm();
        code("246810");
        assertEquals("Envío realizado. ¡Gracias!", toast());
        assertEquals(1, ex.sends("beto-api-key").size());
        // 5000 / 31 = 161.2903225806…, rounded to eight decimals and written in smallest units.
        assertEquals("16129032258", ex.sends("beto-api-key").get(0).get("amount")); // 5000 / 31 CHA
        // 83870867742 + 16129032258 + 100000 = 100000000000, so a 1000 CHA start less the amount
        // and the same fee as in the first test.
        assertEquals("83870867742", ex.balance("beto-api-key", "CHA"));
    }

    /** Types the code into the two-factor dialog and presses its Ok. */
    private static void code(String value) {
        AlertDialog d = dialog();
        editIn(d.getWindow().getDecorView()).setText(value);
        confirm();
    }

    /**
     * Depth-first search of a view tree for its first EditText, or null when there is none.
     */
    private static EditText editIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editIn(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

}
