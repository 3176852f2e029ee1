// Replaces the market map service (https://coin360.com): GET /api/share?width=W&height=H&path=/&search=… answers
// {"url": name}, and GET /shareimg/<name> is a W×H PNG treemap of the coin table (stubs/data/coins.json): one
// rectangle per coin sized by market cap, green when its 24 h change is up, red when down, with the symbol when it
// fits. "gainers200" / "losers200" in search keep only the (up to 200) biggest risers / fallers.
package com.vellevex.replacements;

import static com.vellevex.replacements.Json.map;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.util.*;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each share request stores a width, height and filter under a new name, and the image request
 * later draws the current coin table from that stored entry.
 */
final class MarketMapServer implements Replacements.Handler {
    private final MarketCapServer caps;
    private final Map<String, int[]> shares = new ConcurrentHashMap<>(); // name -> width, height, filter
    private final AtomicInteger next = new AtomicInteger();

    MarketMapServer(MarketCapServer caps) { this.caps = caps; }

    void clear() { shares.clear(); }

    @Override
    public Replacements.Response handle(Replacements.Request r) throws Exception {
        if (r.path.equals("/api/share")) {
            int w, h;
            try {
                w = Integer.parseInt(String.valueOf(r.param("width")));
                h = Integer.parseInt(String.valueOf(r.param("height")));
                if (w < 1 || h < 1 || w > 4096 || h > 4096) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                return Replacements.Response.json(400, map("error", "width and height must be whole numbers from 1 to 4096"));
            }
            // Only width, height and the two filter words in search are read; the path parameter
            // and any other search text are ignored.
            String search = String.valueOf(r.param("search"));
            int filter = search.contains("gainers200") ? 1 : search.contains("losers200") ? 2 : 0;
            // Names count up from map-1 and are held in memory until clear(), so an image link
            // only works in the running process that issued it.
            String name = "map-" + next.incrementAndGet() + "-" + w + "x" + h + ".png";
            shares.put(name, new int[] {w, h, filter});
            return Replacements.Response.json(200, map("url", name));
        }
        int[] spec = r.path.startsWith("/shareimg/") ? shares.get(r.path.substring(10)) : null;
        if (spec == null) return Replacements.Response.notFound();
        return Replacements.Response.png(draw(spec[0], spec[1], spec[2]));
    }

    private BufferedImage draw(int w, int h, int filter) {
        List<MarketCapServer.Coin> cs = new ArrayList<>(caps.coins());
        if (filter != 0) {
            cs.removeIf(c -> c.change24h.signum() != (filter == 1 ? 1 : -1));
            cs.sort(Comparator.comparing((MarketCapServer.Coin c) -> c.change24h.abs()).reversed());
            if (cs.size() > 200) cs = cs.subList(0, 200);
            cs.sort(Comparator.comparing(MarketCapServer.Coin::cap).reversed());
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(24, 26, 32));
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (!cs.isEmpty()) layout(g, cs, 0, cs.size(), 0, 0, w, h);
        g.dispose();
        return img;
    }

    /** Splits the coins in two halves of about equal cap, side by side along the longer edge, and recurses. */
    private void layout(Graphics2D g, List<MarketCapServer.Coin> cs, int from, int to, double x, double y, double w, double h) {
        if (to - from == 1) { cell(g, cs.get(from), x, y, w, h); return; }
        double total = 0, acc = cs.get(from).cap().doubleValue();
        for (int k = from; k < to; k++) total += cs.get(k).cap().doubleValue();
        int split = from + 1;
        while (split < to - 1 && acc + cs.get(split).cap().doubleValue() <= total / 2) acc += cs.get(split++).cap().doubleValue();
        double f = total > 0 ? acc / total : (split - from) / (double) (to - from);
        if (w >= h) {
            layout(g, cs, from, split, x, y, w * f, h);
            layout(g, cs, split, to, x + w * f, y, w * (1 - f), h);
        } else {
            layout(g, cs, from, split, x, y, w, h * f);
            layout(g, cs, split, to, x, y + h * f, w, h * (1 - f));
        }
    }

    private void cell(Graphics2D g, MarketCapServer.Coin c, double x, double y, double w, double h) {
        int x0 = (int) Math.round(x), y0 = (int) Math.round(y), x1 = (int) Math.round(x + w), y1 = (int) Math.round(y + h);
        double strength = Math.min(1, c.change24h.abs().doubleValue() / 10);
        int k = (int) (90 + 120 * strength);
        g.setColor(c.change24h.signum() > 0 ? new Color(20, k, 70) : c.change24h.signum() < 0 ? new Color(k, 30, 40) : Color.GRAY);
        g.fillRect(x0, y0, x1 - x0, y1 - y0);
        g.setColor(new Color(24, 26, 32));
        g.drawRect(x0, y0, x1 - x0 - 1, y1 - y0 - 1);
        int size = Math.max(9, Math.min(64, Math.min(x1 - x0, y1 - y0) / 3));
        if (y1 - y0 < size + 4) return;
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        int cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
        if (Replacements.text(g, c.symbol, cx, cy - (y1 - y0 > 3 * size && size >= 16 ? size / 2 : 0), x1 - x0 - 4) && y1 - y0 > 3 * size && size >= 16) {
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size / 2));
            Replacements.text(g, (c.change24h.signum() > 0 ? "+" : "") + c.change24h.toPlainString() + "%", cx, cy + size / 2, x1 - x0 - 4);
        }
    }
}
