/*
 * Builds a market and coin catalog from a JSON document, either the one embedded in json or one
 * passed in from a server. Each constructor first calls setJsonInitValues, which records both
 * versions and replaces json with the text of the inner "exchange" object. setAvailableMarkets and
 * setCoins then read that text's "orionx" entry to fill exchangeMarkets (base currency to codes)
 * and coinsExchange (code to name). The market lookups join those maps, while decimal and wallet
 * lookups parse json again on each call. JSON errors are swallowed, leaving maps empty or partly
 * filled.
 */
package com.vellevex.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Exchange {

    /**
     * Maps a base currency to its quoted coin codes; for example, the embedded data gives "BTC"
     * nine codes and "CLP" twelve. The getter returns this same map, so changes made through it or
     * the setter are what later lookups see.
     */
    private Map<String, ArrayList> exchangeMarkets = new HashMap<String, ArrayList>();
    /**
     * Maps a coin code to its display name, e.g. "CHA" to "Chaucha". As a HashMap it does not keep
     * document order, and both market lookups return items in this map's iteration order.
     */
    private Map<String, String> coinsExchange = new HashMap<String, String>();
    /**
     * Null until setJsonInitValues sets them from the top-level keys of the accepted document.
     */
    private String appVersion;
    private String jsonVersion;
    /**
     * Starts as the full embedded document. After construction it holds only the text of its
     * "exchange" object, the form the parsers and lookups expect since they look up "orionx" at
     * the top. The embedded data lists two markets and twelve coins, each coin with a wallet
     * string, a name and a decimal count.
     */
    private String json = "{\n" +
            "    \"appVersion\" : \"4.0.1\",\n" +
            "    \"jsonVersion\" : \"0.0.5\",\n" +
            "    \"exchange\" : {\n" +
            "        \"orionx\" : {\n" +
            "            \"markets\" : [\n" +
            "                {\n" +
            "                    \"basecurrency\" : \"BTC\",\n" +
            "                    \"pares\" : [\n" +
            "                        \"CHA\",\n" +
            "                        \"LTC\",\n" +
            "                        \"ETH\",\n" +
            "                        \"XRP\",\n" +
            "                        \"BCH\",\n" +
            "                        \"XLM\",\n" +
            "                        \"TRX\",\n" +
            "                        \"BNB\",\n" +
            "                        \"DASH\"\n" +
            "                    ]\n" +
            "                },\n" +
            "                {\n" +
            "                    \"basecurrency\" : \"CLP\",\n" +
            "                    \"pares\" : [\n" +
            "                        \"BTC\",\n" +
            "                        \"CHA\",\n" +
            "                        \"LTC\",\n" +
            "                        \"ETH\",\n" +
            "                        \"BCH\",\n" +
            "                        \"LUK\",\n" +
            "                        \"XRP\",\n" +
            "                        \"XLM\",\n" +
            "                        \"TRX\",\n" +
            "                        \"BNB\",\n" +
            "                        \"DAI\",\n" +
            "                        \"DASH\"\n" +
            "                    ]\n" +
            "                }\n" +
            "            ],\n" +
            "            \"coins\" : [\n" +
            "                {\n" +
            "                    \"CHA\" : {\n" +
            "                        \"wallet\" : \"cExampleChauchaWallet0000000000000\",\n" +
            "                        \"name\" : \"Chaucha\",\n" +
            "                        \"decimal\" : 8\n" +
            "                    }\n" +
            "                },\n" +
            "                {\n" +
            "                    \"TRX\" : {\n" +
            "                        \"wallet\" : \"cExampleChauchaWallet0000000000000\",\n" +
            "                        \"name\" : \"Tron\",\n" +
            "                        \"decimal\" : 6\n" +
            "                    }\n" +
            "                },\n" +
            "                {\n" +
            "                    \"DAI\" : {\n" +
            "                        \"wallet\" : \"cExampleChauchaWallet0000000000000\",\n" +
            "                        \"name\" : \"Dai\",\n" +
            "                        \"decimal\" : 7\n" +
            "                    }\n" +
            "                },\n" +
            "                {\n" +
            "                    \"BNB\" : {\n" +
            "                        \"wallet\" : \"cExampleChauchaWallet0000000000000\",\n" +
            "                        \"name\" : \"Binance\",\n" +
            "                        \"decimal\" : 7\n" +
            "                    }\n" +
            "                },\n" +
            "                {\n" +
            "                    \"LUK\" : {\n" +
            "                        \"wallet\" : \"LKExampleLukaWallet0000000000000#0000\",\n" +
            "                        \"name\" : \"Luka\",\n" +
            "                        \"decimal\" : 8\n" +
            "                    }\n" +
            "                },\n" +
            "                {\n" +
            "                    \"BTC\" : {\n" +
            "                        \"wallet\" : \"1ExampleBitcoinWallet000000000000\",\n" +
            "                        \"name\" : \"Bitcoin\",\n" +
            "                        \"decimal\" : 8\n" +
            "                    }\n" +
            "                },\n" +
            "                {\n" +
            "                    \"ETH\" : {\n" +
            "                        \"wallet\" : \"0xExampleEthereumWallet000000000000000000\",\n" +
            "                        \"name\" : \"Ethereum\",\n" +
            "                        \"decimal\" : 8\n" +
            "                    }\n" +
            "                },\n" +
            "                {\n" +
            "                    \"XRP\" : {\n" +
            "                        \"wallet\" : \"rExampleRippleWallet00000000000000#000\",\n" +
            "                        \"name\" : \"Ripple\",\n" +
            "                        \"decimal\" : 6\n" +
            "                    }\n" +
            "                },\n" +
            "                {\n" +
            "                    \"LTC\" : {\n" +
            "                        \"wallet\" : \"LExampleLitecoinWallet0000000000000\",\n" +
            "                        \"name\" : \"Litecoin\",\n" +
            "                        \"decimal\" : 8\n" +
            "                    }\n" +
            "                },\n" +
            "                {\n" +
            "                    \"BCH\" : {\n" +
            "                        \"wallet\" : \"1ExampleBitcoinCashWallet00000000\",\n" +
            "                        \"name\" : \"Bitcoin Cash\",\n" +
            "                        \"decimal\" : 8\n" +
            "                    }\n" +
            "                },\n" +
            "                {\n" +
            "                    \"DASH\" : {\n" +
            "                        \"wallet\" : \"XExampleDashWallet000000000000000\",\n" +
            "                        \"name\" : \"Dash\",\n" +
            "                        \"decimal\" : 8\n" +
            "                    }\n" +
            "                },\n" +
            "                {\n" +
            "                    \"XLM\" : {\n" +
            "                        \"wallet\" : \"GEXAMPLESTELLARWALLET000000000000000000000000000000000000#000\",\n" +
            "                        \"name\" : \"Stellar\",\n" +
            "                        \"decimal\" : 7\n" +
            "                    }\n" +
            "                }\n" +
            "            ]\n" +
            "        }\n" +
            "    }\n" +
            "}\n";

    public Map<String, ArrayList> getExchangeMarkets() {
        return exchangeMarkets;
    }

    public void setExchangeMarkets(Map<String, ArrayList> exchangeMarkets) {
        this.exchangeMarkets = exchangeMarkets;
    }

    public Map<String, String> getCoinsExchange() {
        return coinsExchange;
    }

    public void setCoinsExchange(Map<String, String> coinsExchange) {
        this.coinsExchange = coinsExchange;
    }

    /**
     * Order matters: setJsonInitValues must run first, because the two parsers read json only
     * after it has been cut down to the inner object.
     */
    public Exchange(){ // Cargo los valores iniciales locales
        setJsonInitValues();
        setAvailableMarkets();
        setCoins();
    }

    /**
     * If jsonServer does not parse or lacks "exchange", the embedded document is loaded instead,
     * versions included.
     */
    public Exchange(String jsonServer){ // Cargo los valores iniciales desde el JSON recibido
        setJsonInitValues(jsonServer);
        // Parses whichever inner text was kept, the server's or the embedded one.
        setAvailableMarkets();
        setCoins();
    }
    /***** GETTER - SETTER ******/
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public String getJsonVersion() { return jsonVersion; }
    public void setJsonVersion(String jsonVersion) { this.jsonVersion = jsonVersion; }

    public String getJson() { return json; }
    /**
     * Replacing json after construction does not rebuild exchangeMarkets or coinsExchange; only
     * getDecimalsCoins and getWalletCoin read the new text, which must have "orionx" at its top
     * level.
     */
    public void setJson(String json) { this.json = json; }
/***** END / GETTER - SETTER ******/

    private void setJsonInitValues(){
        // Reads json as the full document, which holds only until setJson below runs. A second
        // call would find no jsonVersion in the inner text and change nothing.
        try {
            JSONObject jsonObject = new JSONObject(json);
            // get throws for a missing key, and the catch then keeps any version already set and
            // leaves json as it was; toString also turns a numeric version into text.
            String jsonVersion = jsonObject.get("jsonVersion").toString();
            this.setJsonVersion(jsonVersion);

            String appVersion = jsonObject.get("appVersion").toString();
            this.setAppVersion(appVersion);

            // If this step fails, json keeps the full document, whose top level has no "orionx",
            // so the later parsers find nothing and both maps stay empty.
            String jsonContentExchange = jsonObject.getJSONObject("exchange").toString();
            this.setJson(jsonContentExchange);

        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Fields are set one at a time; a missing key or a document that does not parse loads the
     * embedded one over them.
     */
    private void setJsonInitValues(String jsonServer){
        try {
            JSONObject jsonObject = new JSONObject(jsonServer);
            String jsonVersion = jsonObject.get("jsonVersion").toString();
            this.setJsonVersion(jsonVersion);

            String appVersion = jsonObject.get("appVersion").toString();
            this.setAppVersion(appVersion);

            // Until this line json is untouched, so the fallback in the catch still finds the full
            // embedded document.
            String jsonContentExchange = jsonObject.getJSONObject("exchange").toString();
            this.setJson(jsonContentExchange);

        } catch (Exception e) {
            // The embedded document and its versions stand in for one that cannot be read.
            setJsonInitValues();
        }
    }

    /**
     * In each market object, every key other than "basecurrency" is read as an array of codes and
     * stored under the base currency read so far. The result therefore depends on "basecurrency"
     * being visited first in the object's key order. Example: {"basecurrency":"CLP","pares":[12
     * codes]} maps "CLP" to those 12 codes.
     */
    private void setAvailableMarkets(){
        try {
            JSONObject jsonLocal = new JSONObject(this.getJson());
            JSONObject jsonMarkets = jsonLocal.getJSONObject("orionx");
            JSONArray jsonMarketsArray = jsonMarkets.getJSONArray("markets");
            JSONObject jsonContentOBJ;
            Iterator<String> iter;
            String key;
            ArrayList<String> pairsArray;
            // Any exception ends the whole parse; markets stored before it stay in the map.
            for (int index = 0; index < jsonMarketsArray.length(); index++){
                jsonContentOBJ = jsonMarketsArray.getJSONObject(index);
                iter = jsonContentOBJ.keys();
                String basecurrency = "";

                while (iter.hasNext()) {
                    key = iter.next();
                    if(key.equals("basecurrency")){
                        basecurrency = (jsonContentOBJ.get("basecurrency")).toString();
                    }else{
                        // A key whose value is not an array throws here, which ends the parse.
                        JSONArray arrayJson = jsonContentOBJ.getJSONArray(key);
                        pairsArray = new ArrayList<>();
                        for(int i=0; i< arrayJson.length(); i++){
                            pairsArray.add( arrayJson.getString(i) );
                        }
                        // put replaces an existing entry. Two market objects with the same base
                        // currency keep only the later list, and two array keys in one object keep
                        // only the last one read.
                        exchangeMarkets.put(basecurrency, pairsArray);
                    }
                }
            }
        } catch (Exception ex ) {
            // Do nothing
        }
    }

    /**
     * Each element of "coins" is an object mapping one or more codes to their details. Only "name"
     * is taken and stored under the code, and a later duplicate code overwrites an earlier one.
     */
    private void setCoins(){
        try {
            JSONObject jsonLocal = new JSONObject(this.getJson());
            JSONObject jsonMarkets = jsonLocal.getJSONObject("orionx");
            JSONArray jsonMarketsArray = jsonMarkets.getJSONArray("coins");
            String key;
            JSONObject jsonContentOBJ;
            Iterator<String> iter;
            for (int index = 0; index < jsonMarketsArray.length(); index++){
                jsonContentOBJ = jsonMarketsArray.getJSONObject(index);
                iter = jsonContentOBJ.keys();
                while (iter.hasNext()) {
                    key = iter.next();
                    JSONObject jsonData = jsonContentOBJ.getJSONObject(key);
                    // A coin without "name" throws JSONException, which stops the loop. Coins
                    // already stored stay and later ones are skipped.
                    String name = jsonData.getString("name");
                    coinsExchange.put(key, name);
                }
            }
        } catch (JSONException ex ) {
            // Do nothing
        }
    }

    /**
     * Returns the base currencies, e.g. "BTC" and "CLP" for the embedded data, in the map's
     * iteration order rather than document order; a fresh list on each call.
     */
    public ArrayList<String> getMarketCouples(){
        ArrayList<String> couples = new ArrayList<>();

        for (Map.Entry<String, ArrayList> entry : this.getExchangeMarkets().entrySet()) {
            String market = entry.getKey();
            couples.add(market);
        }
        return couples;
    }

    /**
     * market must be a key of exchangeMarkets, e.g. one from getMarketCouples. An unknown one
     * yields a null list, and contains then throws NullPointerException.
     */
    public ArrayList<String> getMarketCoinsGlosa(String market){

        ArrayList<String> arrayPairs = exchangeMarkets.get(market);
        ArrayList<String> arrayNames = new ArrayList<>();

        // Walks coinsExchange rather than the market's list. A code quoted in the market but
        // missing from "coins" is dropped, and names come out in coinsExchange order.
        for (Map.Entry<String, String> entry : coinsExchange.entrySet()) {
            String code = entry.getKey(); // CHA
            String name = entry.getValue(); // Chaucha
            if(arrayPairs.contains(code)){
                arrayNames.add(name);
            }
        }
        return arrayNames;
    }

    /**
     * Uses the same filter and the same map walk as getMarketCoinsGlosa. While coinsExchange is
     * unchanged, the code at each index here matches the name at that index there. The same
     * precondition on market holds.
     */
    public ArrayList<String> getMarketCoinsCode(String market){

        ArrayList<String> arrayPairs = exchangeMarkets.get(market);
        ArrayList<String> arrayCodes = new ArrayList<>();
        for (Map.Entry<String, String> entry : this.getCoinsExchange().entrySet()){
            String key = entry.getKey();
            if(arrayPairs.contains(key)){
                arrayCodes.add(key);
            }
        }
        return arrayCodes;
    }

    /**
     * Parses json again on each call and returns "8" when the code is absent or a JSONException
     * occurs, e.g. "ABC" gives "8". break leaves only the key loop of the current element, so
     * later elements are still scanned and a repeated code takes its last value.
     */
    public String getDecimalsCoins(String name){
        String decimal = "8";
        try {
            JSONObject jsonLocal = new JSONObject(this.getJson());
            JSONObject jsonMarkets = jsonLocal.getJSONObject("orionx");
            JSONArray jsonMarketsArray = jsonMarkets.getJSONArray("coins");
            String key;
            JSONObject jsonContentOBJ;
            Iterator<String> iter;
            for (int index = 0; index < jsonMarketsArray.length(); index++){
                jsonContentOBJ = jsonMarketsArray.getJSONObject(index);
                iter = jsonContentOBJ.keys();
                while (iter.hasNext()) {
                    key = iter.next();
                    if(key.equals(name)){
                        JSONObject jsonData = jsonContentOBJ.getJSONObject(key);
                        decimal = jsonData.getString("decimal");
                        break;
                    }
                }
            }
        } catch (JSONException ex ) {
            // Do nothing
        }
        return decimal;
    }

    public String getWalletCoin(String name){
        // Same scan as getDecimalsCoins but reads "wallet"; an absent code or a JSON error returns
        // the empty string set here.
        String wallet = "";
        try {
            JSONObject jsonLocal = new JSONObject(this.getJson());
            JSONObject jsonMarkets = jsonLocal.getJSONObject("orionx");
            JSONArray jsonMarketsArray = jsonMarkets.getJSONArray("coins");
            String key;
            JSONObject jsonContentOBJ;
            Iterator<String> iter;
            for (int index = 0; index < jsonMarketsArray.length(); index++){
                jsonContentOBJ = jsonMarketsArray.getJSONObject(index);
                iter = jsonContentOBJ.keys();
                while (iter.hasNext()) {
                    key = iter.next();
                    if(key.equals(name)){
                        JSONObject jsonData = jsonContentOBJ.getJSONObject(key);
                        wallet = jsonData.getString("wallet");
                        break;
                    }
                }
            }
        } catch (JSONException ex ) {
            // Do nothing
        }
        return wallet;
    }
}
