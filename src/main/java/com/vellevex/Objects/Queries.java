/*
 * Assembles the request bodies for a GraphQL endpoint from fixed query templates, filling in
 * caller values by string concatenation. Text values pass through escape so a quote or backslash
 * cannot end the surrounding string early, and the limit order amounts pass through number so only
 * text BigDecimal accepts appears unquoted. Some builders keep values in a separate "variables"
 * entry, stored as a JSON text string rather than a nested object, while others write the values
 * straight into the query text. A caller invokes one builder and then reads getJson before the
 * next builder call replaces the result.
 */
package com.vellevex.Objects;

import org.json.JSONObject;

/**
 * Builds GraphQL request bodies. Each method puts a fresh object with "query" and, for some,
 * "variables" into json. getJson returns whatever the last successful call built (null after a
 * failed limit order), so one instance holds one request at a time.
 */
public class Queries {
    /**
     * Holds the single request most recently built; every successful builder overwrites it, and
     * getJson hands out this same object rather than a new one.
     */
    private JSONObject json;

    // Escapes a value so it can be placed inside a quoted JSON/GraphQL string
    private static String escape(String value) {
        if (value == null) {
            return null;
        }
        // JSONObject.quote wraps its result in double quotes; the substring drops the first and
        // last character to leave only the escaped body, e.g. a"b becomes a\"b. A null value
        // returns null, which concatenation then writes as the text null.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    // Checks that a value is a plain number so it can be placed unquoted in a JSON/GraphQL document
    private static String number(String value) {
        // The BigDecimal is built only for its exception: text such as "abc" throws
        // NumberFormatException and null throws NullPointerException, while "100" or "0.5" pass
        // and are returned exactly as given, not normalised.
        new java.math.BigDecimal(value);
        return value;
    }

    /**
     * When any step throws, setJson is not reached and json keeps the previous request. The two
     * limit order builders, whose numbers can fail, clear it instead.
     */
    public void Login(String correo, String passwordHashed){
        JSONObject jsonmy = new JSONObject();
        try {
            jsonmy.put("query", "mutation login($username: String, $email: String, $password: HashedPassword!) {loginWithPassword(username: $username, email: $email, password: $password) {id token tokenExpires __typename}}");
            // The email and the already hashed password go into variables with username left
            // empty; the algorithm label is fixed at sha-256, so passwordHashed has to be a digest
            // of that kind computed by the caller.
            jsonmy.put("variables", "{  \"username\": \"\",  \"email\": \""+ escape(correo) +"\",  \"password\": {    \"digest\": \""+ escape(passwordHashed) +"\",    \"algorithm\": \"sha-256\"  }}");
            setJson(jsonmy);
        }catch (Exception e){

        }

    }

    public void ValidaHash(String twoFactorCode){
        JSONObject jsonmy = new JSONObject();
        try {
            jsonmy.put("query", "mutation authorizeSession($code: String) {authorizeSession(code: $code) {success __typename}}");
            // The code is sent as the $code variable of authorizeSession; it is escaped but not
            // checked for length or digits.
            jsonmy.put("variables", "{  \"code\": \""+ escape(twoFactorCode) +"\"}");
            setJson(jsonmy);
        }catch (Exception e){

        }
    }


    public void Logout(String token){
        JSONObject jsonmy = new JSONObject();
        try {
            // The token is written directly into the query text, not as a variable, so escape is
            // what keeps a quote in it from breaking the document.
            jsonmy.put("query", "mutation{  logout(token:\""+ escape(token) +"\"){    success      }}");
            setJson(jsonmy);
        }catch (Exception e){

        }
    }

    public void Me(){
        JSONObject jsonmy = new JSONObject();
        try {
            // Takes no input, so the same body is produced on every call.
            jsonmy.put("query", "query getMe {  me {_id  hasTwoFactor email profile {  fullName __typename} roles __typename  }}");
            setJson(jsonmy);
        }catch (Exception e){}
    }


    public void Market(String marketCode){
        JSONObject jsonmy = new JSONObject();
        try {
            // marketCode is used twice: as the $code variable for market and written directly into
            // marketOrderBook with limit 1, which requests a single entry per side of the book.
            jsonmy.put("query", "query getMarket($code: ID) {  market(code: $code) {code name lastTrade {  price  __typename} mainCurrency {  code  units  format  __typename} secondaryCurrency {  code  units  format  __typename} releaseDate __typename  } marketOrderBook(marketCode:\""+escape(marketCode)+"\",limit:1) {buy {limitPrice}sell {limitPrice } spread mid} }");
            jsonmy.put("variables", "{  \"code\": \""+ escape(marketCode) +"\"}");

            setJson(jsonmy);
        }catch (Exception e){

        }
    }

    public void UserWallet(){
        JSONObject jsonmy = new JSONObject();

        try {
            // The walletListItem fragment is declared after the query and spread into each wallet,
            // so both parts have to stay in the same query string.
            jsonmy.put("query", "query getUserWallets {  me { _id wallets {  currency {code __typename  } availableBalance ...walletListItem  __typename } __typename  }} fragment walletListItem on Wallet {  _id  balance  currency {code units name symbol format isCrypto minimumAmountToSend __typename  }  __typename}");
            setJson(jsonmy);
        }catch (Exception e){}
    }

    public void MarketStats(String marketCode, String aggregation){
        JSONObject jsonmy = new JSONObject();

        try {
            // aggregation has to name a MarketStatsAggregation value; it is passed as a plain
            // string variable and nothing here checks it against that enum.
            jsonmy.put("query", "query getMarketStats($marketCode: ID!, $aggregation: MarketStatsAggregation!) {  marketStats(marketCode: $marketCode, aggregation: $aggregation) {    _id    open    close    high    low    volume    count    fromDate    toDate    __typename  }}");
            jsonmy.put("variables", "{\"marketCode\": \""+escape(marketCode)+"\", \"aggregation\": \""+escape(aggregation)+"\"}");
            setJson(jsonmy);
        }catch (Exception e){}
    }

    public void Transfer(String fromWalletId, String Amount, String description, String toAddressCode, String fee){
        JSONObject jsonmy = new JSONObject();

        try {
            // All five values, amount and fee included, are sent as quoted strings inside the
            // mutation text; no variables entry is used.
            jsonmy.put("query", "mutation{ sendCrypto(fromWalletId:\""+ escape(fromWalletId) +"\", toAddressCode:\""+ escape(toAddressCode) +"\", amount:\""+ escape(Amount) +"\", fee:\""+ escape(fee) +"\" , description:\""+ escape(description) +"\"){ _id }}");
            setJson(jsonmy);
        }catch (Exception e){}

    }

    public void TransferTwoFactor(String fromWalletId, String Amount, String description, String toAddressCode, String fee, String twoFactorCode){
        JSONObject jsonmy = new JSONObject();

        try {
            // Same as Transfer with twoFactorCode appended as a sixth argument, so a change to the
            // sendCrypto arguments belongs in both builders.
            jsonmy.put("query", "mutation{ sendCrypto(fromWalletId:\""+ escape(fromWalletId) +"\", toAddressCode:\""+ escape(toAddressCode) +"\", amount:\""+ escape(Amount) +"\", fee:\""+ escape(fee) +"\" , description:\""+ escape(description) +"\", twoFactorCode:\""+ escape(twoFactorCode) +"\"){ _id }}");
            setJson(jsonmy);
        }catch (Exception e){}

    }

    public void getFeedTransfer(String CodeCoin){
        JSONObject jsonmy = new JSONObject();

        try {
            // The currency code is written directly into the query, and only the fee values of its
            // fee options are requested.
            jsonmy.put("query", "query{ currency (code:\""+ escape(CodeCoin) +"\"){ feeOptions{ fee }}}");
            setJson(jsonmy);
        }catch (Exception e){}
    }

    public void placeMarketOrderBuy(String Amount,String marketCode){
        JSONObject jsonmy = new JSONObject();

        try {
            // Market buy: the amount is a quoted string, sell is false and twoFactorCode is sent
            // as an empty string.
            jsonmy.put("query", "mutation{  placeMarketOrder(marketCode : \""+ escape(marketCode) +"\", amount : \""+ escape(Amount) +"\", sell: false, twoFactorCode: \"\"){    _id    type    amount    limitPrice  }}");
            setJson(jsonmy);
        }catch (Exception e){}
    }

    public void placeMarketOrderBuyLimit(String Amount, String Level, String MarketCode){
        JSONObject jsonmy = new JSONObject();

        try {
            // Buy and sell limit orders share this exact mutation text; only the sell flag in
            // their variables differs.
            jsonmy.put("query", "mutation placeLimitOrder($marketCode: ID, $amount: BigInt, $limitPrice: BigInt, $sell: Boolean) {  placeLimitOrder(marketCode: $marketCode, amount: $amount, limitPrice: $limitPrice, sell: $sell) {    _id    __typename  }}");
            // amount and limitPrice are written unquoted to match BigInt. A non-numeric Amount or
            // Level makes number() throw, and no request is left to send.
            jsonmy.put("variables", "{\"marketCode\": \""+escape(MarketCode)+"\", \"amount\": "+number(Amount)+", \"limitPrice\": "+number(Level)+", \"sell\": false}  ");
            setJson(jsonmy);
        }catch (Exception e){ setJson(null); }
    }
    public void placeMarketOrderSellLimit(String Amount, String Level, String MarketCode){
        JSONObject jsonmy = new JSONObject();

        try {
            jsonmy.put("query", "mutation placeLimitOrder($marketCode: ID, $amount: BigInt, $limitPrice: BigInt, $sell: Boolean) {  placeLimitOrder(marketCode: $marketCode, amount: $amount, limitPrice: $limitPrice, sell: $sell) {    _id    __typename  }}");
            // Identical to the buy variables except "sell" is true, so a change to one variables
            // string belongs in the other too.
            jsonmy.put("variables", "{\"marketCode\": \""+escape(MarketCode)+"\", \"amount\": "+number(Amount)+", \"limitPrice\": "+number(Level)+", \"sell\": true}  ");
            setJson(jsonmy);
        }catch (Exception e){ setJson(null); }
    }

    public void placeMarketOrderSell(String Amount,String marketCode){
        JSONObject jsonmy = new JSONObject();

        try {
            // Mirror of placeMarketOrderBuy with sell set to true.
            jsonmy.put("query", "mutation{  placeMarketOrder(marketCode : \""+ escape(marketCode) +"\", amount : \""+ escape(Amount) +"\", sell: true, twoFactorCode: \"\"){    _id    type    amount    limitPrice  }}");
            setJson(jsonmy);
        }catch (Exception e){}
    }

    public void myOrders(String marketCode){
        JSONObject jsonmy       = new JSONObject();

        try {
            // Requests open orders only, with limit 0 passed as written, and totalCount alongside
            // the items.
            jsonmy.put("query", "query myOrders($marketCode: ID!) {" +
                    "  orders(marketCode: $marketCode, onlyOpen: true, limit: 0) {" +
                    "    totalCount" +
                    "    items {" +
                    "      _id" +
                    "      sell" +
                    "      type" +
                    "      amount" +
                    "      limitPrice" +
                    "      createdAt" +
                    "      isStop" +
                    "      status" +
                    "      __typename" +
                    "    }" +
                    "    __typename" +
                    "  }" +
                    "}");
            jsonmy.put("variables", "{\"marketCode\": \""+ escape(marketCode) +"\"}  ");
            setJson(jsonmy);
        }catch (Exception e){}
    }

    public void myClosedOrders(String marketCode){
        JSONObject jsonmy       = new JSONObject();

        try {
            // Closed orders come back with their trades; $page is declared, but the variables
            // below always send page 1, so each call asks for that page at a limit of 50.
            jsonmy.put("query", "query myClosedOrders($marketCode: ID!, $page: Int) {" +
                    "  orders(marketCode: $marketCode, onlyClosed: true, limit: 50, page: $page) {" +
                    "    items {" +
                    "      _id" +
                    "      sell" +
                    "      type" +
                    "      amount" +
                    "      limitPrice" +
                    "      isStop" +
                    "      status" +
                    "      stopPriceUp" +
                    "      stopPriceDown " +
                    "trades{     _id      amount price      totalCost      date    }       __typename    }    __typename  }" +
                    "}");
            jsonmy.put("variables", "{\"marketCode\": \""+ escape(marketCode) +"\", \"page\": 1}  ");
            setJson(jsonmy);
        }catch (Exception e){}
    }

    public void cancelOrder(String orderId){
        JSONObject jsonmy       = new JSONObject();

        try {
            jsonmy.put("query", "mutation cancelOrder($orderId: ID) {" +
                    "  cancelOrder(orderId: $orderId) {" +
                    "    _id" +
                    "    __typename" +
                    "  }" +
                    "}");
            // The order id goes in as the $orderId variable; it is escaped but otherwise sent as
            // given.
            jsonmy.put("variables", "{\"orderId\": \""+ escape(orderId)+"\"}");
            setJson(jsonmy);
        }catch (Exception e){}
    }

    public JSONObject getJson() {
        // Returns null until a builder succeeds, after a failed limit order, or after
        // setJson(null).
        return json;
    }

    public void setJson(JSONObject json) {
        // Public so a caller can clear or replace the built request; every builder calls it as its
        // last step.
        this.json = json;
    }




}
