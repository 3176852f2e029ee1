// Replaces the exchange's GraphQL API (POST https://api2.orionx.com/graphql): API-key signatures, password logins
// with optional two-factor sessions, wallets, a market maker quoting around the last trade, market and limit orders,
// trades, market statistics, coin transfers and transfer fees. All state lives in memory, seeded from
// stubs/data/exchange.json. Amounts are integers in the currency's smallest unit; a price is the base currency's
// smallest unit per one whole coin.
package com.vellevex.replacements;

import static com.vellevex.replacements.Json.map;
import static com.vellevex.replacements.Json.text;
import static java.math.BigInteger.ONE;
import static java.math.BigInteger.ZERO;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ExchangeServer implements Replacements.Handler {
    private static final Set<String> MARKET_DATA = Set.of("market", "marketOrderBook", "marketStats", "currency");
    private static final Map<String, Long> BUCKETS = Map.of("5m", 300_000L, "15m", 900_000L, "30m", 1_800_000L,
            "1h", 3_600_000L, "4h", 14_400_000L, "6h", 21_600_000L, "1d", 86_400_000L, "1w", 604_800_000L);
    private static final BigInteger TEN_THOUSAND = BigInteger.valueOf(10_000);

    /** A refusal sent back as {"errors":[{"message":…}]}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String m) { super(m, null, false, false); }
    }

    private static final class Currency {
        String code, name, symbol;
        int units;
        BigInteger fee, minSend;
        boolean crypto;
        BigInteger one() { return BigInteger.TEN.pow(units); }
    }

    private static final class Market { String code, coin, base; BigInteger last; final List<Trade> trades = new ArrayList<>(); }

    private static final class Trade { String id; long date; BigInteger price, amount, total; }

    private static final class Account {
        String id, apiKey, secret, email, fullName, password, twoFactor;
        final Map<String, BigInteger> balance = new HashMap<>(), held = new HashMap<>();
    }

    private static final class Order {
        String id, type, status = "OPEN";
        Market market;
        Account owner;
        boolean sell;
        BigInteger amount, price, hold = ZERO;
        long created;
        final List<Trade> trades = new ArrayList<>();
    }

    private static final class Session { String token; Account account; boolean authorized; long expires; }

    /** The caller: an account (own key or authorized session), the app's market-data key, or a session. */
    private static final class Caller { Account account; Session session; boolean app, refused; }

    private final Map<String, Currency> currencies = new LinkedHashMap<>();
    private final Map<String, Market> markets = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by API key
    private final List<Order> orders = new ArrayList<>();
    private final List<Map<String, Object>> sends = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String appKey, appSecret;
    private int spreadBp;
    private long seq;

    synchronized void load(Map<String, Object> d) {
        currencies.clear(); markets.clear(); accounts.clear(); orders.clear(); sends.clear(); sessions.clear();
        seq = 1000;
        Map<String, Object> app = cast(d.get("appKey"));
        appKey = text(app.get("apiKey"));
        appSecret = text(app.get("secret"));
        spreadBp = Integer.parseInt(text(d.get("makerSpreadBasisPoints")));
        for (Map<String, Object> m : Json.list(d.get("currencies"))) {
            Currency c = new Currency();
            c.code = text(m.get("code")); c.name = text(m.get("name")); c.symbol = text(m.get("symbol"));
            c.units = Integer.parseInt(text(m.get("units")));
            c.fee = integer(m.get("fee"));
            c.minSend = integer(m.get("minimumAmountToSend"));
            c.crypto = !Boolean.FALSE.equals(m.get("isCrypto"));
            currencies.put(c.code, c);
        }
        for (Map<String, Object> m : Json.list(d.get("markets"))) {
            Market k = new Market();
            k.coin = text(m.get("coin")); k.base = text(m.get("base")); k.code = k.coin + k.base;
            if (!currencies.containsKey(k.coin) || !currencies.containsKey(k.base)) throw new IllegalArgumentException("unknown currency in " + m);
            k.last = integer(m.get("price"));
            seed(k, Integer.parseInt(text(d.get("seedTrades"))));
            markets.put(k.code, k);
        }
        for (Map<String, Object> m : Json.list(d.get("accounts"))) {
            Account a = new Account();
            a.id = text(m.get("id")); a.apiKey = text(m.get("apiKey")); a.secret = text(m.get("secret"));
            a.email = text(m.get("email")); a.fullName = text(m.get("fullName")); a.password = text(m.get("password"));
            a.twoFactor = m.get("twoFactor") == null ? null : text(m.get("twoFactor"));
            cast(m.get("balances")).forEach((cur, v) -> a.balance.put(cur, integer(v)));
            accounts.put(a.apiKey, a);
        }
    }

    /** Past trades walking back from the seed price, from one minute to sixty days before now. */
    private void seed(Market m, int n) {
        long now = System.currentTimeMillis();
        Random r = new Random(m.code.hashCode());
        BigInteger one = currencies.get(m.coin).one();
        BigDecimal p = new BigDecimal(m.last);
        List<Trade> back = new ArrayList<>();
        // The history is invented: a random walk of up to 3% per step with sizes of 0.1 to 20
        // coins, and the same prices for a market code on every load. The real exchange reports
        // trades that actually happened.
        for (int k = 0; k < n; k++) {
            long date = now - (long) (60_000 * Math.pow(86_400, k / (double) Math.max(1, n - 1)));
            BigInteger price = p.setScale(0, RoundingMode.HALF_UP).toBigInteger().max(ONE);
            back.add(trade(m, date, price, one.multiply(BigInteger.valueOf(1 + r.nextInt(200))).divide(BigInteger.TEN)));
            p = p.multiply(BigDecimal.valueOf(1 + (r.nextDouble() - 0.5) * 0.06));
        }
        Collections.reverse(back);
        m.trades.addAll(back);
    }

    private Trade trade(Market m, long date, BigInteger price, BigInteger amount) {
        Trade t = new Trade();
        t.id = "T" + (++seq); t.date = date; t.price = price; t.amount = amount;
        t.total = amount.multiply(price).divide(currencies.get(m.coin).one());
        return t;
    }

    // ---- HTTP ----

    @Override
    public Replacements.Response handle(Replacements.Request r) {
        if (!r.path.equals("/graphql")) return Replacements.Response.json(404, errors("Not found"));
        if (!r.method.equals("POST")) return Replacements.Response.json(405, errors("Use POST"));
        String raw = r.text();
        Map<String, Map<String, Object>> roots;
        try {
            Map<String, Object> body = Json.object(raw);
            Object vars = body.get("variables");
            if (!(body.get("query") instanceof String)) throw new IllegalArgumentException("query is missing");
            Map<String, Object> v = vars == null ? Map.of() : vars instanceof Map ? cast(vars) : Json.object(text(vars));
            roots = Json.roots((String) body.get("query"), v);
            if (roots.isEmpty()) throw new IllegalArgumentException("nothing selected");
        } catch (RuntimeException e) {
            return Replacements.Response.json(200, errors(e.getMessage()));
        }
        synchronized (this) {
            Caller c = authenticate(r, raw); // a password login needs no credentials
            if (!roots.keySet().equals(Set.of("loginWithPassword")) && (c == null || c.refused))
                return Replacements.Response.json(401, errors("Unauthorized"));
            Map<String, Object> data = new LinkedHashMap<>();
            try {
                roots.forEach((name, args) -> data.put(name, resolve(name, args, c)));
            } catch (RuntimeException e) {
                if (!(e instanceof Fail)) e.printStackTrace();
                return Replacements.Response.json(200, errors(String.valueOf(e.getMessage())));
            }
            return Replacements.Response.json(200, map("data", data));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

    private static Map<String, Object> errors(String message) {
        return map("errors", List.of(map("message", message)));
    }

    /** null when the request carries no credentials; refused when they do not hold. */
    private Caller authenticate(Replacements.Request r, String raw) {
        Caller c = new Caller();
        String key = r.header("X-ORIONX-APIKEY"), token = r.header("login-token");
        if (key != null) {
            Account a = accounts.get(key);
            String secret = key.equals(appKey) ? appSecret : a == null ? null : a.secret;
            String ts = r.header("X-ORIONX-TIMESTAMP"), sig = r.header("X-ORIONX-SIGNATURE");
            c.refused = secret == null || ts == null || sig == null || !MessageDigest.isEqual(
                    hmac(secret, ts + raw).getBytes(StandardCharsets.UTF_8), sig.getBytes(StandardCharsets.UTF_8));
            c.app = key.equals(appKey);
            c.account = c.app ? null : a;
        } else if (token != null) {
            Session s = sessions.get(token);
            c.refused = s == null || s.expires < System.currentTimeMillis();
            c.session = s;
            c.account = s != null && s.authorized ? s.account : null;
        } else {
            return null;
        }
        return c;
    }

    private Object resolve(String name, Map<String, Object> args, Caller c) {
        if (name.equals("loginWithPassword")) return login(args);
        if (c.app && !MARKET_DATA.contains(name)) throw new Fail("This API key may only read market data");
        if (c.account == null && !c.app && !name.equals("authorizeSession") && !name.equals("logout"))
            throw new Fail("Two-factor authorization is pending for this session");
        Account a = c.account;
        switch (name) {
            case "market": return marketInfo(market(args.get("code")));
            case "marketOrderBook": return book(market(args.get("marketCode")), count(args.get("limit"), 0));
            case "marketStats": return stats(market(args.get("marketCode")), text(args.get("aggregation")));
            case "currency": return currencyInfo(args);
            case "authorizeSession": return authorize(c, text(args.get("code")));
            case "logout": return logout(text(args.get("token")));
            case "me": return me(a);
            case "placeMarketOrder": return placeMarket(a, args);
            case "placeLimitOrder": return placeLimit(a, args);
            case "orders": return orderList(a, args);
            case "cancelOrder": return cancel(a, text(args.get("orderId")));
            case "sendCrypto": return send(a, args);
            default: throw new Fail("Cannot query field \"" + name + "\"");
        }
    }

    // ---- sessions ----

    private Map<String, Object> login(Map<String, Object> args) {
        String email = text(args.get("email")).isEmpty() ? text(args.get("username")) : text(args.get("email"));
        if (!(args.get("password") instanceof Map)) throw new Fail("password is required");
        Map<String, Object> pw = cast(args.get("password"));
        if (!"sha-256".equalsIgnoreCase(text(pw.get("algorithm")))) throw new Fail("Unsupported password algorithm");
        Account a = accounts.values().stream().filter(x -> x.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
        if (a == null || !sha256(a.password).equalsIgnoreCase(text(pw.get("digest"))))
            throw new Fail("Incorrect email or password");
        Session s = new Session();
        byte[] b = new byte[24];
        random.nextBytes(b);
        s.token = hex(b); s.account = a; s.authorized = a.twoFactor == null;
        s.expires = System.currentTimeMillis() + 30L * 86_400_000L;
        sessions.put(s.token, s);
        return map("id", a.id, "token", s.token, "tokenExpires", Instant.ofEpochMilli(s.expires).toString());
    }

    private Map<String, Object> authorize(Caller c, String code) {
        if (c.session == null) throw new Fail("A login session is required");
        String want = c.session.account.twoFactor;
        if (want != null && !want.equals(code.trim())) throw new Fail("Invalid two-factor code");
        c.session.authorized = true;
        return map("success", true);
    }

    private Map<String, Object> logout(String token) {
        if (sessions.remove(token) == null) throw new Fail("Unknown session");
        return map("success", true);
    }

    // ---- market data ----

    private Market market(Object code) {
        Market m = markets.get(text(code));
        if (m == null) throw new Fail("Market not found: " + text(code));
        return m;
    }

    private Map<String, Object> marketInfo(Market m) {
        return map("code", m.code, "name", m.coin + "/" + m.base, "lastTrade", map("price", m.last),
                "mainCurrency", shortCurrency(m.coin), "secondaryCurrency", shortCurrency(m.base),
                "releaseDate", m.trades.isEmpty() ? null : m.trades.get(0).date);
    }

    private Map<String, Object> shortCurrency(String code) {
        Currency c = currencies.get(code);
        return map("code", c.code, "units", c.units, "format", format(c));
    }

    private static String format(Currency c) {
        return c.units == 0 ? "0,0" : "0,0.[" + "0".repeat(c.units) + "]";
    }

    private BigInteger makerAsk(Market m) {
        BigInteger up = m.last.multiply(TEN_THOUSAND.add(BigInteger.valueOf(spreadBp)));
        return up.add(TEN_THOUSAND).subtract(ONE).divide(TEN_THOUSAND).max(m.last.add(ONE));
    }

    private BigInteger makerBid(Market m) {
        BigInteger down = m.last.multiply(TEN_THOUSAND.subtract(BigInteger.valueOf(spreadBp))).divide(TEN_THOUSAND);
        return down.min(m.last.subtract(ONE)).max(ONE);
    }

    /** One side of the book: open limit orders of all accounts plus the maker's quote (shown as 100 coins). */
    private List<Map<String, Object>> side(Market m, boolean sell, int limit) {
        Comparator<BigInteger> order = sell ? Comparator.naturalOrder() : Comparator.reverseOrder();
        TreeMap<BigInteger, BigInteger> levels = new TreeMap<>(order);
        for (Order o : orders) if (o.market == m && o.sell == sell && o.status.equals("OPEN")) levels.merge(o.price, o.amount, BigInteger::add);
        // Each side always carries a 100-coin maker level that fills never use up, so a book is
        // never empty and best always finds a price. A real book holds only what users have
        // posted.
        levels.merge(sell ? makerAsk(m) : makerBid(m), currencies.get(m.coin).one().multiply(BigInteger.valueOf(100)), BigInteger::add);
        List<Map<String, Object>> out = new ArrayList<>();
        levels.forEach((price, amount) -> {
            if (limit <= 0 || out.size() < limit) out.add(map("limitPrice", price, "amount", amount.toString()));
        });
        return out;
    }

    private BigInteger best(Market m, boolean sell) { return (BigInteger) side(m, sell, 1).get(0).get("limitPrice"); }

    private Map<String, Object> book(Market m, int limit) {
        BigInteger ask = best(m, true), bid = best(m, false);
        return map("buy", side(m, false, limit), "sell", side(m, true, limit), "spread", ask.subtract(bid),
                "mid", new BigDecimal(ask.add(bid)).divide(BigDecimal.valueOf(2)));
    }

    private List<Map<String, Object>> stats(Market m, String aggregation) {
        Long size = BUCKETS.get(aggregation);
        if (size == null) throw new Fail("Unknown aggregation \"" + aggregation + "\"; use one of " + new TreeSet<>(BUCKETS.keySet()));
        TreeMap<Long, Map<String, Object>> buckets = new TreeMap<>();
        for (Trade t : m.trades) {
            long from = Math.floorDiv(t.date, size) * size;
            Map<String, Object> b = buckets.computeIfAbsent(from, f -> map("_id", m.code + "-" + aggregation + "-" + f,
                    "open", t.price, "close", t.price, "high", t.price, "low", t.price, "volume", ZERO, "count", 0,
                    "fromDate", f, "toDate", f + size));
            b.put("close", t.price);
            b.put("high", t.price.max((BigInteger) b.get("high")));
            b.put("low", t.price.min((BigInteger) b.get("low")));
            b.put("volume", t.amount.add((BigInteger) b.get("volume")));
            b.put("count", (Integer) b.get("count") + 1);
        }
        return new ArrayList<>(buckets.values());
    }

    private Map<String, Object> currencyInfo(Map<String, Object> args) {
        Currency c = currencies.get(text(args.get("code")));
        if (c == null) throw new Fail("Currency not found: " + text(args.get("code")));
        return map("code", c.code, "units", c.units, "name", c.name, "symbol", c.symbol,
                "feeOptions", List.of(map("fee", c.fee.toString())));
    }

    // ---- wallets ----

    private Map<String, Object> me(Account a) {
        List<Map<String, Object>> wallets = new ArrayList<>();
        for (Currency c : currencies.values())
            wallets.add(map("_id", wallet(a, c.code), "currency", map("code", c.code, "units", c.units, "name", c.name,
                            "symbol", c.symbol, "format", format(c), "isCrypto", c.crypto, "minimumAmountToSend", c.minSend.toString()),
                    "availableBalance", available(a, c.code).toString(), "balance", balanceOf(a, c.code).toString()));
        return map("_id", a.id, "hasTwoFactor", a.twoFactor != null, "email", a.email,
                "profile", map("fullName", a.fullName), "roles", List.of("user"), "wallets", wallets);
    }

    private static String wallet(Account a, String currency) { return a.id + "-" + currency; }

    private static BigInteger balanceOf(Account a, String cur) { return a.balance.getOrDefault(cur, ZERO); }

    private static BigInteger available(Account a, String cur) {
        return balanceOf(a, cur).subtract(a.held.getOrDefault(cur, ZERO));
    }

    private static void need(Account a, String cur, BigInteger amount) {
        if (available(a, cur).compareTo(amount) < 0) throw new Fail("Insufficient funds in " + cur);
    }

    private Map<String, Object> send(Account a, Map<String, Object> args) {
        String walletId = text(args.get("fromWalletId"));
        Currency c = currencies.values().stream().filter(x -> wallet(a, x.code).equals(walletId)).findFirst()
                .orElseThrow(() -> new Fail("Wallet not found: " + walletId));
        if (!c.crypto) throw new Fail(c.code + " cannot be sent");
        String to = text(args.get("toAddressCode")).trim();
        if (to.isEmpty()) throw new Fail("A destination address is required");
        BigInteger amount = amount(args.get("amount"), "amount", false), fee = amount(args.get("fee"), "fee", true);
        if (amount.compareTo(c.minSend) < 0) throw new Fail("The minimum to send is " + c.minSend + " (smallest unit)");
        if (a.twoFactor != null && !a.twoFactor.equals(text(args.get("twoFactorCode")).trim()))
            throw new Fail("Invalid two-factor code");
        need(a, c.code, amount.add(fee));
        // The amount and fee are only taken from the balance and logged in sends; nothing is
        // credited at the destination, and the address is checked only for being non-empty. A real
        // transfer delivers the coins to that address.
        a.balance.put(c.code, balanceOf(a, c.code).subtract(amount).subtract(fee));
        String id = "S" + (++seq);
        sends.add(map("id", id, "apiKey", a.apiKey, "wallet", walletId, "currency", c.code, "to", to,
                "amount", amount.toString(), "fee", fee.toString(), "description", text(args.get("description")),
                "date", System.currentTimeMillis()));
        return map("_id", id);
    }

    // ---- orders ----

    private Order newOrder(Account a, Market m, boolean sell, String type, BigInteger amount, BigInteger price) {
        Order o = new Order();
        o.id = "ORD" + (++seq);
        o.owner = a; o.market = m; o.sell = sell; o.type = type; o.amount = amount; o.price = price;
        o.created = System.currentTimeMillis();
        orders.add(o);
        return o;
    }

    private Map<String, Object> placeMarket(Account a, Map<String, Object> args) {
        Market m = market(args.get("marketCode"));
        BigInteger amount = amount(args.get("amount"), "amount", false), one = currencies.get(m.coin).one();
        Order o;
        if (bool(args.get("sell"))) {
            BigInteger bid = makerBid(m), total = amount.multiply(bid).divide(one);
            if (total.signum() == 0) throw new Fail("Amount too small");
            need(a, m.coin, amount);
            o = newOrder(a, m, true, "market", amount, bid);
            execute(o, bid, total);
        } else {
            BigInteger ask = makerAsk(m), coins = amount.multiply(one).divide(ask);
            if (coins.signum() == 0) throw new Fail("Amount too small");
            need(a, m.base, amount);
            o = newOrder(a, m, false, "market", coins, ask);
            execute(o, ask, ceilDiv(coins.multiply(ask), one));
        }
        return map("_id", o.id, "type", "market", "amount", o.amount.toString(), "limitPrice", null);
    }

    private Map<String, Object> placeLimit(Account a, Map<String, Object> args) {
        Market m = market(args.get("marketCode"));
        boolean sell = bool(args.get("sell"));
        BigInteger amount = amount(args.get("amount"), "amount", false), price = amount(args.get("limitPrice"), "limitPrice", false);
        BigInteger one = currencies.get(m.coin).one();
        if (amount.multiply(price).divide(one).signum() == 0) throw new Fail("Order too small");
        Order o;
        if (sell) {
            need(a, m.coin, amount);
            o = newOrder(a, m, true, "limit", amount, price);
            BigInteger bid = makerBid(m);
            if (price.compareTo(bid) <= 0) execute(o, bid, amount.multiply(bid).divide(one));
            else hold(o, amount);
        } else {
            BigInteger ask = makerAsk(m);
            boolean crosses = price.compareTo(ask) >= 0;
            BigInteger cost = ceilDiv(amount.multiply(crosses ? ask : price), one);
            need(a, m.base, cost);
            o = newOrder(a, m, false, "limit", amount, price);
            if (crosses) execute(o, ask, cost);
            else hold(o, cost);
        }
        return map("_id", o.id);
    }

    private void hold(Order o, BigInteger amount) {
        String cur = o.sell ? o.market.coin : o.market.base;
        o.hold = amount;
        o.owner.held.merge(cur, amount, BigInteger::add);
    }

    /** Fills the whole order against the maker at price, moving both wallets and the last price. */
    private void execute(Order o, BigInteger price, BigInteger total) {
        Market m = o.market;
        Account a = o.owner;
        a.held.merge(o.sell ? m.coin : m.base, o.hold.negate(), BigInteger::add);
        o.hold = ZERO;
        String pay = o.sell ? m.coin : m.base, get = o.sell ? m.base : m.coin;
        BigInteger paid = o.sell ? o.amount : total, got = o.sell ? total : o.amount;
        a.balance.put(pay, balanceOf(a, pay).subtract(paid));
        a.balance.put(get, balanceOf(a, get).add(got));
        Trade t = trade(m, System.currentTimeMillis(), price, o.amount);
        t.total = total;
        m.trades.add(t);
        o.trades.add(t);
        o.status = "FILLED";
        m.last = price;
        sweep(m);
    }

    /** Open limit orders the maker's new quote reaches are filled at their own limit price. */
    private void sweep(Market m) {
        BigInteger ask = makerAsk(m), bid = makerBid(m), one = currencies.get(m.coin).one();
        // Users' resting orders never trade with each other here. One fills only when the maker's
        // quote reaches its price, and each fill calls execute, which sweeps again, so reached
        // orders fill one at a time. A real exchange matches crossing user orders directly.
        for (Order o : orders) {
            if (o.market != m || !o.status.equals("OPEN")) continue;
            if (o.sell && o.price.compareTo(bid) <= 0) { execute(o, o.price, o.amount.multiply(o.price).divide(one)); return; }
            if (!o.sell && o.price.compareTo(ask) >= 0) { execute(o, o.price, ceilDiv(o.amount.multiply(o.price), one)); return; }
        }
    }

    private Map<String, Object> orderList(Account a, Map<String, Object> args) {
        Market m = market(args.get("marketCode"));
        boolean open = bool(args.get("onlyOpen")), closed = bool(args.get("onlyClosed"));
        List<Map<String, Object>> items = new ArrayList<>();
        for (int k = orders.size() - 1; k >= 0; k--) {
            Order o = orders.get(k);
            boolean isOpen = o.status.equals("OPEN");
            if (o.owner != a || o.market != m || (open && !isOpen) || (closed && isOpen)) continue;
            List<Map<String, Object>> trades = new ArrayList<>();
            for (Trade t : o.trades)
                trades.add(map("_id", t.id, "amount", t.amount.toString(), "price", t.price, "totalCost", t.total.toString(), "date", t.date));
            items.add(map("_id", o.id, "sell", o.sell, "type", o.type, "amount", o.amount.toString(),
                    "limitPrice", o.type.equals("market") ? null : o.price, "createdAt", o.created, "isStop", false,
                    "status", o.status, "stopPriceUp", null, "stopPriceDown", null, "trades", trades));
        }
        int total = items.size(), limit = count(args.get("limit"), 0), page = Math.max(1, count(args.get("page"), 1));
        if (limit > 0) items = items.subList(Math.min(total, (page - 1) * limit), Math.min(total, page * limit));
        return map("totalCount", total, "items", items);
    }

    private Map<String, Object> cancel(Account a, String id) {
        for (Order o : orders) {
            if (o.id.equals(id) && o.owner == a && o.status.equals("OPEN")) {
                a.held.merge(o.sell ? o.market.coin : o.market.base, o.hold.negate(), BigInteger::add);
                o.hold = ZERO;
                o.status = "CANCELED";
                return map("_id", o.id);
            }
        }
        throw new Fail("Order not found or not open: " + id);
    }

    // ---- values ----

    private static BigInteger integer(Object o) { return new BigDecimal(text(o)).toBigIntegerExact(); }

    private static BigInteger amount(Object o, String what, boolean zeroOk) {
        String t = text(o).trim();
        if (t.isEmpty()) throw new Fail(what + " is required");
        BigInteger v;
        try {
            if (t.length() > 40) throw new NumberFormatException();
            v = new BigDecimal(t).toBigIntegerExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new Fail(what + " must be a whole number in the currency's smallest unit");
        }
        if (v.signum() < 0 || (!zeroOk && v.signum() == 0)) throw new Fail(what + " must be more than zero");
        return v;
    }

    private static int count(Object o, int dflt) {
        try { return text(o).isEmpty() ? dflt : new BigDecimal(text(o)).intValueExact(); } catch (RuntimeException e) {
            throw new Fail("Not a whole number: " + text(o));
        }
    }

    private static boolean bool(Object o) { return Boolean.TRUE.equals(o) || "true".equals(o); }

    private static BigInteger ceilDiv(BigInteger a, BigInteger b) { return a.add(b).subtract(ONE).divide(b); }

    static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String sha256(String text) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    // ---- views for tests (apiKey of an account in the data file) ----

    private Account account(String apiKey) {
        Account a = accounts.get(apiKey);
        if (a == null) throw new IllegalArgumentException("no account with API key " + apiKey);
        return a;
    }

    public synchronized String balance(String apiKey, String currency) { return balanceOf(account(apiKey), currency).toString(); }

    public synchronized String available(String apiKey, String currency) { return available(account(apiKey), currency).toString(); }

    public synchronized String walletId(String apiKey, String currency) { return wallet(account(apiKey), currency); }

    public synchronized String lastPrice(String market) { return market(market).last.toString(); }

    public synchronized String bestAsk(String market) { return best(market(market), true).toString(); }

    public synchronized String bestBid(String market) { return best(market(market), false).toString(); }

    /** The account's orders, newest first: id, market, sell, type, amount, limitPrice, status, createdAt, trades. */
    public synchronized List<Map<String, Object>> orders(String apiKey) {
        Account a = account(apiKey);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int k = orders.size() - 1; k >= 0; k--) {
            Order o = orders.get(k);
            if (o.owner == a) out.add(map("id", o.id, "market", o.market.code, "sell", o.sell, "type", o.type,
                    "amount", o.amount.toString(), "limitPrice", o.price.toString(), "status", o.status,
                    "createdAt", o.created, "trades", o.trades.size()));
        }
        return out;
    }

    /** The account's transfers, oldest first: id, wallet, currency, to, amount, fee, description, date. */
    public synchronized List<Map<String, Object>> sends(String apiKey) {
        Account a = account(apiKey);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : sends) if (s.get("apiKey").equals(a.apiKey)) out.add(new LinkedHashMap<>(s));
        return out;
    }
}
