/*
 * Keeps a log of message sources as a JSON array string. append parses the old array, adds one
 * item and writes the whole list back out. fullText joins the items into readable blocks, each
 * headed by a label with type, sender and formatted time. If the JSON is malformed, parse keeps
 * only the entries read before the error, so a later append rewrites the log without the rest.
 */
package io.github.zalritro.pickupcode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class RawSources {
    static String append(String oldJson, String type, String from, String text, long at) {
        List<Item> list = parse(oldJson);
        Item item = new Item();
        item.type = type;
        item.from = from;
        item.text = text;
        // A zero or negative time means no time was supplied, so the current clock is used
        // instead.
        item.at = at > 0 ? at : System.currentTimeMillis();
        list.add(item);
        try {
            JSONArray a = new JSONArray();
            for (Item x : list) {
                JSONObject o = new JSONObject();
                o.put("type", x.type == null ? "" : x.type);
                o.put("from", x.from == null ? "" : x.from);
                o.put("at", x.at);
                o.put("text", x.text == null ? "" : x.text);
                a.put(o);
            }
            return a.toString();
        } catch (Throwable ignored) {
            // An empty string parses back as an empty list, so the next append after a failure
            // starts a new log.
            return "";
        }
    }

    static List<Item> parse(String json) {
        List<Item> out = new ArrayList<>();
        if (empty(json)) return out;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Item x = new Item();
                x.type = o.optString("type", "");
                x.from = o.optString("from", "");
                x.at = o.optLong("at", 0L);
                x.text = o.optString("text", "");
                out.add(x);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    static String fullText(String json) {
        List<Item> list = parse(json);
        if (list.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Item x : list) {
            // This puts a blank line between blocks but none before the first.
            if (sb.length() > 0) sb.append("\n\n");
            sb.append(x.label()).append('\n').append(x.text == null ? "" : x.text);
        }
        return sb.toString();
    }

    // Senders prefixed with "通知:" come from notifications; everything else counts as SMS.
    static String typeOf(String from) {
        return from != null && from.startsWith("通知:") ? "通知" : "短信";
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private RawSources() {
    }

    static final class Item {
        String type;
        String from;
        long at;
        String text;

        String label() {
            String l = empty(type) ? "消息" : type;
            if (!empty(from)) l += " · " + from;
            // Stamp.at gives an empty string for times of zero or less, so an item with no type,
            // sender or time is labelled "消息 · ".
            l += " · " + Stamp.at(at);
            return l;
        }
    }

    static final class Stamp {
        /**
         * The pattern is applied in the JVM's default time zone.
         */
        private static final SimpleDateFormat FMT = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

        static String at(long at) {
            if (at <= 0) return "";
            try {
                // SimpleDateFormat keeps mutable state, so the one shared instance is locked for
                // each call.
                synchronized (FMT) {
                    return FMT.format(new Date(at));
                }
            } catch (Throwable ignored) {
                return "";
            }
        }
    }
}
