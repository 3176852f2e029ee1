// Part of the replacements (no outside server of its own): reads and writes the JSON the replaced servers exchange,
// and reads the root fields of a GraphQL document with their arguments (inline literals or $variables), as the
// exchange replacement needs. Objects become LinkedHashMaps, arrays Lists, numbers BigDecimals; other GraphQL
// literals (enum values) stay text.
package com.vellevex.replacements;

import java.math.BigDecimal;
import java.util.*;

/**
 * A small JSON reader and writer built around one string and a cursor i; parse and roots each make
 * their own reader, and write needs none, so separate calls share no state.
 */
final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value(null);
        p.ws();
        if (p.i < text.length()) throw p.error("unexpected text");
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(String text) {
        Object v = parse(text);
        if (!(v instanceof Map)) throw new IllegalArgumentException("a JSON object was expected");
        return (Map<String, Object>) v;
    }

    /** Root fields of the first operation in a GraphQL document, in order, each with its arguments. */
    static Map<String, Map<String, Object>> roots(String query, Map<String, Object> vars) {
        Json p = new Json(query);
        p.i = query.indexOf('{') + 1;
        if (p.i == 0) throw p.error("no selection set");
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (p.ws(); p.peek() != '}'; p.ws()) {
            String name = p.name();
            p.ws();
            // The name after the colon replaces the alias, so results are keyed by field name, not
            // by the alias a GraphQL client asked for.
            if (p.peek() == ':') { p.i++; p.ws(); name = p.name(); p.ws(); } // alias
            Map<String, Object> args = new LinkedHashMap<>();
            if (p.peek() == '(') {
                p.i++;
                for (p.ws(); p.peek() != ')'; p.ws()) {
                    String arg = p.name();
                    p.ws();
                    p.expect(':');
                    args.put(arg, p.value(vars));
                }
                p.i++;
                p.ws();
            }
            if (p.peek() == '{') p.skipBlock();
            // Root fields starting with __, such as __typename, are left out here, whereas a
            // GraphQL server would answer them; a root fragment spread (...) stops name() with
            // "name expected".
            if (!name.startsWith("__")) out.put(name, args);
        }
        return out;
    }

    /** An insertion-ordered map from alternating keys and values. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    /** Text of a parsed value: "" for null, plain digits for numbers. */
    static String text(Object o) {
        return o == null ? "" : o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) {
        return o == null ? List.of() : (List<Map<String, Object>>) o;
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object o : (Collection<?>) v) { b.append(sep); write(b, o); sep = ","; }
            b.append(']');
        } else if (v instanceof BigDecimal) {
            b.append(((BigDecimal) v).toPlainString());
        } else if (v instanceof Number || v instanceof Boolean || v == null) {
            b.append(v);
        } else {
            quote(b, v.toString());
        }
    }

    private static void quote(StringBuilder b, String t) {
        b.append('"');
        for (char c : t.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    /**
     * Looser than standard JSON: object keys may be unquoted, commas between items may be left
     * out, commas and # comments count as white space, and a bare word that is not a number comes
     * back as text, so {a:b} parses to a map from a to "b" instead of failing.
     */
    private Object value(Map<String, Object> vars) {
        ws();
        char c = peek();
        if (c == '"') return string();
        if (c == '$') { i++; String n = name(); return vars == null ? null : vars.get(n); }
        if (c == '{') {
            i++;
            Map<String, Object> m = new LinkedHashMap<>();
            for (ws(); peek() != '}'; ws()) {
                String k = peek() == '"' ? string() : name();
                ws();
                expect(':');
                m.put(k, value(vars));
            }
            i++;
            return m;
        }
        if (c == '[') {
            i++;
            List<Object> l = new ArrayList<>();
            for (ws(); peek() != ']'; ws()) l.add(value(vars));
            i++;
            return l;
        }
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "+-._".indexOf(s.charAt(i)) >= 0)) i++;
        String lit = s.substring(start, i);
        if (lit.isEmpty()) throw error("value expected");
        switch (lit) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default:
                try { return new BigDecimal(lit); } catch (NumberFormatException e) { return lit; }
        }
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (i++; ; ) {
            if (i >= s.length()) throw error("unterminated string");
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                default: b.append(e);
            }
        }
    }

    private String name() {
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
        if (start == i) throw error("name expected");
        return s.substring(start, i);
    }

    private void skipBlock() {
        int depth = 0;
        do {
            char c = peek();
            if (c == '"') { string(); continue; }
            if (c == '{') depth++;
            if (c == '}') depth--;
            i++;
        } while (depth > 0);
    }

    /** Skips white space, commas (insignificant in GraphQL) and # comments. */
    private void ws() {
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '#') while (i < s.length() && s.charAt(i) != '\n') i++;
            else if (Character.isWhitespace(c) || c == ',') i++;
            else break;
        }
    }

    private char peek() {
        if (i >= s.length()) throw error("unexpected end");
        return s.charAt(i);
    }

    private void expect(char c) {
        if (peek() != c) throw error("'" + c + "' expected");
        i++;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("Syntax error: " + what + " at " + i);
    }
}
