// Replaces the app's remote config host (GET https://config.example/conf/data-1.json): serves
// stubs/data/config.json, read again on every request, or the text a test set with Replacements.serveConfig.
package com.vellevex.replacements;

import java.nio.charset.StandardCharsets;

final class ConfigServer implements Replacements.Handler {
    volatile String override;

    @Override
    public Replacements.Response handle(Replacements.Request r) {
        if (!r.path.equals("/conf/data-1.json") || !(r.method.equals("GET") || r.method.equals("HEAD")))
            return Replacements.Response.notFound();
        String text = override != null ? override : Replacements.readData("config.json");
        return new Replacements.Response(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
