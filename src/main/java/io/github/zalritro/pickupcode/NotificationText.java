/*
 * Flattens a notification into newline-separated text for matching. It reads the standard title
 * and text extras, inbox-style lines, the newest messaging-style message bundles, messages reached
 * through a reflective MessagingStyle helper, and finally the ticker text. Each piece is trimmed
 * and kept in a LinkedHashSet, so exact duplicates drop out and first-seen order is kept. Every
 * read step swallows its errors, so a malformed notification yields less text rather than an
 * exception.
 */
package io.github.zalritro.pickupcode;

import android.app.Notification;
import android.os.Bundle;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;

/** 从通知 extras 中收集可匹配的文本，兼容普通通知和 MessagingStyle 消息。 */
final class NotificationText {
    /**
     * Caps both each single piece and the final joined string.
     */
    private static final int MAX_CHARS = 8192;
    /**
     * Caps how many inbox lines and how many messages are read.
     */
    private static final int MAX_ITEMS = 32;
    /**
     * Caps how many distinct pieces are kept; any text past this limit is dropped silently.
     */
    private static final int MAX_PIECES = 128;

    static String build(Notification n) {
        final LinkedHashSet<String> pieces = new LinkedHashSet<>();
        // A null notification gives an empty string.
        if (n == null) return "";

        try {
            final Bundle extras = n.extras;
            if (extras != null) {
                final String[] keys = {
                        Notification.EXTRA_TITLE,
                        Notification.EXTRA_TEXT,
                        Notification.EXTRA_BIG_TEXT,
                        Notification.EXTRA_SUB_TEXT,
                        Notification.EXTRA_SUMMARY_TEXT,
                        Notification.EXTRA_INFO_TEXT
                };
                for (String k : keys) add(pieces, extras.getCharSequence(k));

                final CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (lines != null) {
                    for (int i = 0; i < lines.length && i < MAX_ITEMS; i++) add(pieces, lines[i]);
                }

                final Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
                if (messages != null) {
                    // Only the last MAX_ITEMS messages are read: with 40 messages, start is 8, so
                    // indices 8 to 39 are used.
                    final int start = Math.max(0, messages.length - MAX_ITEMS);
                    for (int i = start; i < messages.length; i++) {
                        if (messages[i] instanceof Bundle) {
                            add(pieces, ((Bundle) messages[i]).getCharSequence("text"));
                        }
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // extras 读取出错时跳过，不能让单条通知打断监听服务。
        }

        // 通过私有 helper 读取聊天通知的消息；不可用时静默降级。
        try {
            final Method extract = Notification.MessagingStyle.class
                    .getDeclaredMethod("extractMessagingStyleFromNotification", Notification.class);
            extract.setAccessible(true);
            final Object style = extract.invoke(null, n);
            if (style instanceof Notification.MessagingStyle) {
                for (Notification.MessagingStyle.Message m : ((Notification.MessagingStyle) style).getMessages()) {
                    if (m != null) add(pieces, m.getText());
                }
            }
        } catch (Throwable ignored) {
        }

        add(pieces, n.tickerText);

        final StringBuilder out = new StringBuilder();
        for (String piece : pieces) {
            // The separator goes in before the remaining room is computed, so a piece can be cut
            // short: with 8190 chars written, the newline makes 8191 and only 1 char of the next
            // piece fits.
            if (out.length() > 0) out.append('\n');
            final int remain = MAX_CHARS - out.length();
            if (remain <= 0) break;
            out.append(piece, 0, Math.min(piece.length(), remain));
            if (out.length() >= MAX_CHARS) break;
        }
        return out.toString();
    }

    private static void add(LinkedHashSet<String> pieces, CharSequence cs) {
        if (cs == null || pieces.size() >= MAX_PIECES) return;
        // Pieces that are blank after trimming are skipped.
        final String value = cs.subSequence(0, Math.min(cs.length(), MAX_CHARS)).toString().trim();
        if (!value.isEmpty()) pieces.add(value);
    }

    private NotificationText() {
    }
}
