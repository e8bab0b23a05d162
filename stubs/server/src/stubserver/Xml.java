/*
 * Stand-in for the real messenger and mail server (not part of the MIDlet): the lenient XML
 * reader and writer of the stand-in server in stubs/server.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads request bodies (single or double quotes, several top-level elements) and writes answers. */
final class Xml {

    /** One parsed element. */
    static final class El {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<String, String>();
        final List<El> children = new ArrayList<El>();
        final StringBuilder text = new StringBuilder();

        El(String name) {
            this.name = name;
        }

        /** The first present attribute of the given names, or null. */
        String a(String... names) {
            for (String n : names) {
                String v = attrs.get(n);
                if (v != null) {
                    return v;
                }
            }
            return null;
        }

        /** Like a(), with "" for a missing attribute. */
        String s(String... names) {
            String v = a(names);
            return v == null ? "" : v;
        }

        boolean flag(String name, boolean dflt) {
            String v = attrs.get(name);
            return v == null || v.length() == 0 ? dflt : v.equalsIgnoreCase("true") || v.equals("1");
        }
    }

    private final String src;
    private int pos;

    private Xml(String src) {
        this.src = src;
    }

    /** Parses every top-level element of the text; anything broken ends the parse quietly. */
    static List<El> parse(String text) {
        Xml x = new Xml(text);
        List<El> out = new ArrayList<El>();
        El root = new El("");
        try {
            x.content(root, null);
        } catch (RuntimeException e) {
            // a truncated body keeps the elements read so far
        }
        out.addAll(root.children);
        return out;
    }

    /** Reads children and text into parent until the end tag named end (or the end of input). */
    private void content(El parent, String end) {
        while (pos < src.length()) {
            int lt = src.indexOf('<', pos);
            if (lt < 0) {
                parent.text.append(decode(src.substring(pos)));
                pos = src.length();
                return;
            }
            parent.text.append(decode(src.substring(pos, lt)));
            pos = lt;
            if (src.startsWith("<?", pos)) {
                pos = skipPast("?>");
            } else if (src.startsWith("<!--", pos)) {
                pos = skipPast("-->");
            } else if (src.startsWith("<![CDATA[", pos)) {
                int e = src.indexOf("]]>", pos);
                int stop = e < 0 ? src.length() : e;
                parent.text.append(src.substring(pos + 9, stop));
                pos = e < 0 ? src.length() : e + 3;
            } else if (src.startsWith("</", pos)) {
                int gt = src.indexOf('>', pos);
                String name = src.substring(pos + 2, gt < 0 ? src.length() : gt).trim();
                pos = gt < 0 ? src.length() : gt + 1;
                if (end == null || name.equals(end)) {
                    return;
                }
            } else if (src.startsWith("<!", pos)) {
                pos = skipPast(">");
            } else {
                parent.children.add(element());
            }
        }
    }

    private int skipPast(String s) {
        int e = src.indexOf(s, pos);
        return e < 0 ? src.length() : e + s.length();
    }

    private El element() {
        pos++;
        int start = pos;
        while (pos < src.length() && !Character.isWhitespace(src.charAt(pos)) && src.charAt(pos) != '/' && src.charAt(pos) != '>') {
            pos++;
        }
        El el = new El(src.substring(start, pos));
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (c == '/') {
                pos = skipPast(">");
                return el;
            } else if (c == '>') {
                pos++;
                content(el, el.name);
                return el;
            } else {
                int ns = pos;
                while (pos < src.length() && src.charAt(pos) != '=' && src.charAt(pos) != '>' && src.charAt(pos) != '/'
                        && !Character.isWhitespace(src.charAt(pos))) {
                    pos++;
                }
                String an = src.substring(ns, pos);
                while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                    pos++;
                }
                String value = "";
                if (pos < src.length() && src.charAt(pos) == '=') {
                    pos++;
                    while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                        pos++;
                    }
                    char q = pos < src.length() ? src.charAt(pos) : ' ';
                    if (q == '\'' || q == '"') {
                        int e = src.indexOf(q, pos + 1);
                        value = src.substring(pos + 1, e < 0 ? src.length() : e);
                        pos = e < 0 ? src.length() : e + 1;
                    } else {
                        int vs = pos;
                        while (pos < src.length() && !Character.isWhitespace(src.charAt(pos)) && src.charAt(pos) != '>') {
                            pos++;
                        }
                        value = src.substring(vs, pos);
                    }
                }
                if (an.length() > 0) {
                    el.attrs.put(an, decode(value));
                }
            }
        }
        return el;
    }

    /** Decodes the five named entities and numeric character references; other '&' stay. */
    static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 10) {
                String ent = s.substring(i + 1, semi);
                String rep = null;
                if (ent.equals("lt")) {
                    rep = "<";
                } else if (ent.equals("gt")) {
                    rep = ">";
                } else if (ent.equals("amp")) {
                    rep = "&";
                } else if (ent.equals("apos")) {
                    rep = "'";
                } else if (ent.equals("quot")) {
                    rep = "\"";
                } else if (ent.startsWith("#")) {
                    try {
                        int cp = ent.startsWith("#x") || ent.startsWith("#X") ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
                        rep = new String(Character.toChars(cp));
                    } catch (RuntimeException e) {
                        rep = null;
                    }
                }
                if (rep != null) {
                    sb.append(rep);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /** Escapes a value for a single-quoted attribute (line breaks kept as character references). */
    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append("&#9;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Opening part of an element: name then the name/value pairs; a null value leaves the attribute out. */
    static String open(String name, String... kv) {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                sb.append(' ').append(kv[i]).append("='").append(esc(kv[i + 1])).append('\'');
            }
        }
        return sb.toString();
    }

    /** An empty element with the given attributes, in the client's style. */
    static String el(String name, String... kv) {
        return open(name, kv) + "/>";
    }
}
