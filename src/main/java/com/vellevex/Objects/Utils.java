/*
 * Collects helpers for network status, request signing, hashing, coin amount formatting and header
 * text. Amounts move between integer smallest-unit strings and decimal text: formatCoins and the
 * ponerCeros methods divide by a power of ten for display, while transformCoinWithoutDecimals and
 * formatToCoins turn decimal text back into an integer string. getHeaderApi2 signs a nonce plus a
 * request body with HMAC-SHA512. Only statusNet is instance state; NetworkDetect sets it and
 * getStatusNet reads it.
 */
package com.vellevex.Objects;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.vellevex.chauchatraderpro.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Utils {
    /**
     * Set by NetworkDetect; false until that method runs.
     */
    private boolean statusNet;

    public boolean getStatusNet() {
        return statusNet;
    }

    public void setStatusNet(boolean statusNet) {
        this.statusNet = statusNet;

    }

    public void NetworkDetect(ConnectivityManager cm) {
        boolean wifiConnected = false;

        boolean mobileConnected = false;

        NetworkInfo[] netInfo = cm.getAllNetworkInfo();

        for (NetworkInfo ni : netInfo) {

            // Type names are matched case-insensitively; any other network type is ignored.
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))

                if (ni.isConnected())

                    wifiConnected = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))

                if (ni.isConnected())

                    mobileConnected = true;
        }


        // Together these three tests set statusNet to wifiConnected || mobileConnected, e.g. Wi-Fi
        // down but mobile up gives true.
        if (wifiConnected == true) {
            setStatusNet(true);

        }

        if (mobileConnected == true) {

            setStatusNet(true);
        }
        if (wifiConnected == false && mobileConnected == false) {
            setStatusNet(false);

        }
    }

    private String bytesToHexForApi2(byte[] data) {
        char[] hexChars = "0123456789ABCDEF".toCharArray();
        char[] hexOutput = new char[data.length*2];
        for(int bnum = 0; bnum < data.length; bnum++) {
            // The mask turns the signed byte into 0–255, e.g. byte -1 becomes 255 and maps to
            // "FF"; output is uppercase, two characters per byte.
            int v = data[bnum] & 0xFF;
            hexOutput[bnum*2+0] = hexChars[v>>>4];      // bit shif >>> operador de desplazamiento lógico a la derecha sin signo y rellena con ceros por la izquierda
            hexOutput[bnum*2+1] = hexChars[v & 0x0F];
        }
        return new String(hexOutput);
    }

    public String getHeaderApi2(String nonce, JSONObject json, String apiSecret) {
        String sign=null;
        // The signed text is the nonce followed by json's string form, so any change in how the
        // body serialises changes the signature.
        String text = nonce + json;
        try {
            byte[] keyBytes = (apiSecret).getBytes("UTF-8");
            Mac sha512Hmac = Mac.getInstance("HmacSHA512");
            sha512Hmac.init(new SecretKeySpec(keyBytes, "HmacSHA512"));
            // HMAC-SHA512 yields 64 bytes, so the signature is 128 hex characters; any failure,
            // such as a null apiSecret, is swallowed and null is returned.
            byte[] result = sha512Hmac.doFinal(text.getBytes("UTF-8"));
            sign = bytesToHexForApi2(result);
        } catch (Exception e) {}
        return sign;
    }

    public static double round(double value, int decimales) {
        if (decimales < 0) {
            throw new IllegalArgumentException();
        }
        // e.g. round(1.23456, 3): factor 1000, 1234.56 rounds to 1235, giving 1.235; the division
        // still returns a double, so binary rounding error can remain.
        long factor = (long) Math.pow(10, decimales);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }


    public boolean validaTextoEnInputInteger(String inputTexto){
        // Returns true only for a non-empty string that parses as an int and is not zero: "5"
        // gives true, while "0", "abc" and "" give false; a null argument throws at equals.
        if(inputTexto.equals("")){
            return false;
        }
        else {
            if(isParsable(inputTexto) == false){
                return false;
            }
            else{
                // verifyIfIsZero returns 0 for a parsable non-zero value, so 0 here means the
                // number is usable.
                Integer ValorInt = verifyIfIsZero(inputTexto);
                if(ValorInt == 0){
                    return  true;
                }
                else {
                    return false;
                }

            }
        }
    }
    public boolean validaTextoEnInputDouble(String inputTexto){
        // Same test with double parsing: "1.5" gives true and "0.0" gives false.
        if(inputTexto.equals("")){
            return false;
        }
        else {
            if(isParsableDouble(inputTexto) == false){
                return false;
            }
            else{
                Integer ValorInt = verifyIfIsZero(inputTexto);
                if(ValorInt == 0){
                    return  true;
                }
                else {
                    return false;
                }

            }
        }
    }
    public Integer verifyIfIsZero (String num){
        double value=0;
        Integer RetornaValor = 0;
        try {
            // Returns 1 for zero, 0 for any other number and -1 for text Double.parseDouble
            // rejects; null raises NullPointerException, which this catch does not handle.
            value = Double.parseDouble(num);
            if(value == 0){
                RetornaValor = 1;
            }

        }catch( NumberFormatException e ){
            RetornaValor = -1;
        }
        return  RetornaValor;
    }
    public static boolean isParsable(String input){
        boolean parsable = true;
        try{
            // Overflowing text such as "2147483648" counts as not parsable, and
            // Integer.parseInt(null) throws NumberFormatException, so null gives false.
            Integer.parseInt(input);
        }catch(NumberFormatException e){
            parsable = false;
        }
        return parsable;
    }

    public static boolean isParsableDouble(String input){
        boolean parsable = true;
        try{
            // Double.parseDouble(null) throws NullPointerException, which is not caught here.
            Double.parseDouble(input);
        }catch(NumberFormatException e){
            parsable = false;
        }
        return parsable;
    }

    /**
     * Places a point decimales digits from the right, padding with zeros. ("5",3) gives "0.005",
     * ("123",3) gives "0.123" and ("12345",3) gives "12.345". With decimales 0 no point is added.
     */
    public String formatCoins (String balance, Integer decimales){

        char[] c = balance.toCharArray();
        String formateado = "";

        // A null decimales throws when it is unboxed for this comparison.
        if(c.length == decimales){
            formateado = "0."+ balance;
        }
        else if(c.length < decimales){
            int ceros = decimales - c.length;

            for(int i=0;i<ceros;i++){
                formateado = formateado + "0";
            }

            formateado = "0."+ formateado + balance;
        }
        else{
            int largoBalance = c.length;
            int p = largoBalance - decimales;
            for (int i=0; i<c.length;i++) {
                if(p == i){
                    formateado = formateado + ".";
                }
                formateado = formateado + c[i];
            }
        }

        return formateado;
    }

    public String formatToCoins (String balance){
        // Strips both commas and points, e.g. "1,234.50" becomes "123450"; the result is only in
        // smallest units when the text had exactly the coin's number of decimal places.
        String balanceSinPuntoComa = balance.replace(",","");
        balanceSinPuntoComa = balanceSinPuntoComa.replace(".","");

        return balanceSinPuntoComa;
    }

    public String getIconDollarBitcoin (String baseCoin){
        String icon = "$";
        // Only the exact text "BTC" picks the bitcoin sign; a null baseCoin throws.
        if(baseCoin.equals("BTC")){
            icon = "฿";
        }
        return icon;
    }

    public String ponerCerosDelanteBitcoin (String value){

        String valorSatoshi = "0.00000000";

        try {
            // Treats value as a count of 10^-8 units: "150000000" gives "1.50000000". Zero gives
            // "0.0", unparsable text keeps "0.00000000", and Locale.US keeps the point as
            // separator.
            double valor = Double.parseDouble(value);
            if(valor == 0){
                valorSatoshi = "0.0";
            }else{
                valor = valor * 0.00000001;
                valorSatoshi =  String.format(Locale.US, "%.8f", valor);
            }

        }catch (Exception e){
        }
        return valorSatoshi;

    }

    public String ponerCerosDelanteCoinDecimals (String value, String decimales){
        String valorSatoshi = "";

        try {
            double valor = Double.parseDouble(value);
            if(valor == 0){
                valorSatoshi = "0.0";
            }else{

                // Cases "1" to "7" scale by 10^-n and every other text, "8" included, scales by
                // 10^-8, while the format below uses decimales as the precision, e.g.
                // ("12345","2") gives 123.45 and then "123.45".
                switch (decimales)
                {
                    case "1":
                        valor = valor * 0.1;
                        break;
                    case "2":
                        valor = valor * 0.01;
                        break;
                    case "3":
                        valor = valor * 0.001;
                        break;
                    case "4":
                        valor = valor * 0.0001;
                        break;
                    case "5":
                        valor = valor * 0.00001;
                        break;
                    case "6":
                        valor = valor * 0.000001;
                        break;
                    case "7":
                        valor = valor * 0.0000001;
                        break;
                    default:
                        valor = valor * 0.00000001;
                        break;
                }

                valorSatoshi =  String.format(Locale.US, "%."+decimales+"f", valor);
            }

        }catch (Exception e){
            // Reached when parsing or formatting fails; decimales "1" to "8" give that many zero
            // decimals and any other value leaves the empty string.
            switch (decimales)
            {
                case "1":
                    valorSatoshi = "0.0";
                    break;
                case "2":
                    valorSatoshi = "0.00";
                    break;
                case "3":
                    valorSatoshi = "0.000";
                    break;
                case "4":
                    valorSatoshi = "0.0000";
                    break;
                case "5":
                    valorSatoshi = "0.00000";
                    break;
                case "6":
                    valorSatoshi = "0.000000";
                    break;
                case "7":
                    valorSatoshi = "0.0000000";
                    break;
                case "8":
                    valorSatoshi = "0.00000000";
                    break;
            }
        }
        return valorSatoshi;

    }

    public String iconBitcoin (){
        return "฿";
    }

    public String formatearValorACLP(String valor){
        String entero = null;

        NumberFormat formatoNumero = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));
        try {
            // Parsing as int means text with a decimal point or beyond int range yields ".."
            // instead of a formatted amount.
            entero = formatoNumero.format(Integer.parseInt(valor));

        }
        catch (Exception e){
            entero = "..";

        }

        return entero;

    }
    public String formatNFCLPOrderOpenClose(String Valor) {
        NumberFormat formatoNumero     = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));
        // Starts as the input, so text that does not parse as an int is returned unchanged.
        String ValorRetornar = Valor;
        try {
            ValorRetornar = formatoNumero.format(Integer.parseInt(Valor));
        }
        catch (Exception e){

        }

        return ValorRetornar;
    }

    public String formatNFCLP_Double(Double value) {
        NumberFormat formatoNumero     = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));

        // Unlike the two string versions this has no try block, so any exception from format
        // reaches the caller.
        return formatoNumero.format(value);

    }

    public String transformCoinWithoutDecimals (String balance, Integer decimales){

        String result = "0";

        try {
            // Inverse of ponerCerosDelanteCoinDecimals: ("1.5", 8) gives "150000000". "%.0f"
            // rounds half up, and any failure, such as unparsable text, leaves "0".
            Double balanceDouble = Double.parseDouble(balance);
            Double multiplyFactor = Math.pow(10, decimales);
            balanceDouble = balanceDouble * multiplyFactor;
            result = String.format(Locale.US, "%.0f", balanceDouble);

        }catch (Exception e){



        }

        return result;
    }

    public String valueToDollarCurrencyFormat(double value){

        // en-US currency format, e.g. 1234.5 gives "$1,234.50".
        NumberFormat usdCostFormat = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
        return usdCostFormat.format(value);
    }
    public String retornarCerosEnDecimales (String value){

        // Ignores value and returns eight zero decimals on every call.
        return "0.00000000";

    }

    public static String hex(byte[] array) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            // OR-ing with 0x100 forces three hex digits so the substring keeps the last two with
            // any leading zero, e.g. byte 0x0A gives "10a" and then "0a"; output is lowercase.
            sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
                    .substring(1,3));
        }
        return sb.toString();
    }

    public static String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Encodes with CP1252, so characters outside that set become '?' before hashing; the
            // result is 32 lowercase hex characters, null only when MD5 or CP1252 is unavailable,
            // and a null message throws.
            return hex (md.digest(message.getBytes("CP1252")));
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static void setValuesHeader(View v,String valor, String email){
        TextView textBienvenida;
        TextView textEmail;


        textBienvenida    = v.findViewById(R.id.textBienvenida);

        // Three cases: null shows a fixed title, empty shows the greeting with an ellipsis, and
        // anything else shows the greeting followed by valor.
        if(valor == null){
            textBienvenida.setText("Chaucha Trader Pro");
        } else if(valor.equals("")){
            textBienvenida.setText("Bienvenid@ ...");
        } else {
            textBienvenida.setText("Bienvenid@ " + valor);
        }

        textEmail         = v.findViewById(R.id.textEmail);

        // The email line gets fixed text; both lookups need these ids inside v, otherwise
        // findViewById returns null and setText throws.
        textEmail.setText("Visita tradingapp.example");
    }
    public static void setValuesHeader(View v,String valor){
        TextView textVersion;
        textVersion = v.findViewById(R.id.textVersionChauchaTrader);
        // Null or empty valor falls back to the built-in version text.
        if(valor == null || valor.equals("")){
            textVersion.setText("Version 3.4.0");
        } else {
            textVersion.setText("Version "+valor);
        }

    }


}
