// Replaces the avatar image service (GET https://www.gravatar.com/avatar/<md5>[.png|.jpg][?s=N…]): a PNG
// (default 80×80, s or size from 1 to 2048) with a mirrored 5×5 pattern and a colour both taken from the hash.
// A hash that is not 32 hex digits answers 404.
package com.vellevex.replacements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AvatarServer implements Replacements.Handler {
    private static final Pattern PATH = Pattern.compile("/avatar/([0-9a-fA-F]{32})(\\.(png|jpg|jpeg))?");

    @Override
    public Replacements.Response handle(Replacements.Request r) throws Exception {
        Matcher m = PATH.matcher(r.path);
        if (!m.matches()) return Replacements.Response.notFound();
        // Only s or size is read, so every valid hash gets a generated pattern; Gravatar instead
        // returns the account's own picture, or for an unknown hash the image chosen by its d
        // option.
        String hash = m.group(1).toLowerCase(Locale.ROOT), s = r.param("s") != null ? r.param("s") : r.param("size");
        int size;
        try {
            size = s == null ? 80 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            size = 80;
        }
        size = Math.max(1, Math.min(2048, size));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(240, 240, 240));
        g.fillRect(0, 0, size, size);
        float hue = Integer.parseInt(hash.substring(25, 28), 16) / 4096f;
        float sat = 0.45f + Character.digit(hash.charAt(28), 16) / 50f, bright = 0.55f + Character.digit(hash.charAt(29), 16) / 60f;
        g.setColor(Color.getHSBColor(hue, sat, bright));
        double cell = size / 6.0, margin = size / 12.0;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 3; col++) {
                if (Character.digit(hash.charAt(row * 3 + col), 16) % 2 != 0) continue;
                for (int c : new int[] {col, 4 - col}) {
                    int x0 = (int) Math.round(margin + c * cell), y0 = (int) Math.round(margin + row * cell);
                    g.fillRect(x0, y0, (int) Math.round(margin + (c + 1) * cell) - x0, (int) Math.round(margin + (row + 1) * cell) - y0);
                }
            }
        }
        g.dispose();
        return Replacements.Response.png(img);
    }
}
