// Replaces the market-cap listing API (GET https://pro-api.coinmarketcap.com/v1/cryptocurrency/listings/latest) and
// its image hosts: coin icons (https://s2.coinmarketcap.com/static/img/coins/32x32/<id>.png) and 7-day graphs
// (https://s3.coinmarketcap.com/generated/sparklines/web/7d/usd/<id>.png). The coin table comes from
// stubs/data/coins.json (also used by the market map); images are drawn from it.
package com.vellevex.replacements;

import static com.vellevex.replacements.Json.map;
import static com.vellevex.replacements.Json.text;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.*;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the coin table into listing answers and draws icons and 7-day graphs from it; load must
 * run first, since until then the table is empty, every listing has no rows and every image
 * request gets notFound.
 */
final class MarketCapServer {
    private static final Pattern ICON = Pattern.compile("/static/img/coins/(\\d+)x(\\d+)/(\\d+)\\.png");
    private static final Pattern GRAPH = Pattern.compile("/generated/sparklines/web/7d/usd/(\\d+)\\.png");

    static final class Coin {
        int id;
        String name, symbol;
        BigDecimal price, circulating, total, max, change24h, change7d, volume24h;

        BigDecimal cap() { return price.multiply(circulating).setScale(2, RoundingMode.HALF_UP); }
    }

    private volatile List<Coin> coins = List.of();

    void load(Map<String, Object> d) {
        List<Coin> list = new ArrayList<>();
        for (Map<String, Object> m : Json.list(d.get("coins"))) {
            Coin c = new Coin();
            c.id = Integer.parseInt(text(m.get("id")));
            c.name = text(m.get("name"));
            c.symbol = text(m.get("symbol"));
            c.price = (BigDecimal) m.get("price");
            c.circulating = (BigDecimal) m.get("circulatingSupply");
            c.total = (BigDecimal) m.get("totalSupply");
            c.max = (BigDecimal) m.get("maxSupply");
            c.change24h = (BigDecimal) m.get("percentChange24h");
            c.change7d = (BigDecimal) m.get("percentChange7d");
            c.volume24h = (BigDecimal) m.get("volume24h");
            list.add(c);
        }
        list.sort(Comparator.comparing(Coin::cap).reversed());
        coins = List.copyOf(list);
    }

    /** The coin table, largest market cap first. */
    List<Coin> coins() { return coins; }

    private Coin coin(String id) {
        for (Coin c : coins) if (String.valueOf(c.id).equals(id)) return c;
        return null;
    }

    Replacements.Response listings(Replacements.Request r) {
        // Only this one listing path is served; every other path of the real API gets 404 here.
        if (!r.path.equals("/v1/cryptocurrency/listings/latest")) return status(404, 404, "Not found");
        String key = r.param("CMC_PRO_API_KEY");
        if (key == null) key = r.header("X-CMC_PRO_API_KEY");
        // Any non-blank key passes; the real API also checks that the key is valid and refuses
        // unknown keys.
        if (key == null || key.isBlank()) return status(401, 1002, "API key missing.");
        int start, limit;
        try {
            start = r.param("start") == null ? 1 : Integer.parseInt(r.param("start"));
            limit = r.param("limit") == null ? 100 : Integer.parseInt(r.param("limit"));
            if (start < 1 || limit < 1 || limit > 5000) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            return status(400, 400, "\"start\" must be 1 or more and \"limit\" from 1 to 5000");
        }
        // Rows are always quoted in USD and ordered by this table's cap sort, with one shared
        // timestamp taken now; no convert, sort or filter parameter is read, unlike the real
        // listing endpoint, which accepts them.
        String now = Instant.now().toString();
        List<Object> data = new ArrayList<>();
        List<Coin> all = coins;
        for (int k = start - 1; k < all.size() && data.size() < limit; k++) {
            Coin c = all.get(k);
            data.add(map("id", c.id, "name", c.name, "symbol", c.symbol,
                    "slug", c.name.toLowerCase(Locale.ROOT).replace(' ', '-'), "cmc_rank", k + 1,
                    "circulating_supply", c.circulating, "total_supply", c.total, "max_supply", c.max, "last_updated", now,
                    "quote", map("USD", map("price", c.price, "volume_24h", c.volume24h, "percent_change_24h", c.change24h,
                            "percent_change_7d", c.change7d, "market_cap", c.cap(), "last_updated", now))));
        }
        return Replacements.Response.json(200, map("status", map("timestamp", now, "error_code", 0, "error_message", null,
                "credit_count", 1), "data", data));
    }

    private static Replacements.Response status(int http, int code, String message) {
        return Replacements.Response.json(http, map("status", map("timestamp", Instant.now().toString(),
                "error_code", code, "error_message", message)));
    }

    /** A filled circle in a colour taken from the id, with the symbol's first letter. */
    Replacements.Response icon(Replacements.Request r) throws Exception {
        Matcher m = ICON.matcher(r.path);
        Coin c = m.matches() ? coin(m.group(3)) : null;
        int n = m.matches() ? Integer.parseInt(m.group(1)) : 0;
        if (c == null || !m.group(1).equals(m.group(2)) || n < 16 || n > 256) return Replacements.Response.notFound();
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((float) ((c.id * 0.6180339887) % 1), 0.65f, 0.85f));
        g.fillOval(0, 0, n, n);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, n / 2));
        Replacements.text(g, c.symbol.substring(0, 1), n / 2, n / 2, n);
        g.dispose();
        return Replacements.Response.png(img);
    }

    /**
     * A 164x48 line over seven days, green when the week is up, red when down. It passes through the price of
     * seven days ago, of one day ago and of now (from the two % changes); the wiggles between come from the id.
     */
    Replacements.Response sparkline(Replacements.Request r) throws Exception {
        Matcher m = GRAPH.matcher(r.path);
        Coin c = m.matches() ? coin(m.group(1)) : null;
        if (c == null) return Replacements.Response.notFound();
        double now = c.price.doubleValue();
        double[] anchorValue = {now / (1 + c.change7d.doubleValue() / 100), now / (1 + c.change24h.doubleValue() / 100), now};
        int[] anchorAt = {0, 36, 42};
        Random rnd = new Random(c.id);
        double[] walk = new double[43], v = new double[43];
        for (int k = 1; k < walk.length; k++) walk[k] = walk[k - 1] + rnd.nextGaussian();
        for (int s = 0; s < 2; s++) {
            int a = anchorAt[s], b = anchorAt[s + 1];
            for (int k = a; k <= b; k++) {
                double f = (k - a) / (double) (b - a), bridge = walk[k] - walk[a] - (walk[b] - walk[a]) * f;
                v[k] = (anchorValue[s] + (anchorValue[s + 1] - anchorValue[s]) * f) * (1 + 0.01 * bridge);
            }
        }
        double lo = Arrays.stream(v).min().orElse(0), hi = Arrays.stream(v).max().orElse(1), span = hi - lo == 0 ? 1 : hi - lo;
        int w = 164, h = 48;
        int[] xs = new int[v.length], ys = new int[v.length];
        for (int k = 0; k < v.length; k++) {
            xs[k] = (int) Math.round(1 + k * (w - 3) / 42.0);
            ys[k] = (int) Math.round(h - 3 - (v[k] - lo) / span * (h - 6));
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c.change7d.signum() >= 0 ? new Color(22, 199, 132) : new Color(234, 57, 67));
        g.setStroke(new BasicStroke(1.5f));
        g.drawPolyline(xs, ys, xs.length);
        g.dispose();
        return Replacements.Response.png(img);
    }
}
