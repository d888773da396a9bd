package io.github.zalritro.pickupcode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class NotiEventWindow {
    private static final long WINDOW_MS = 30_000L;
    private static final int MAX_EVENTS = 256;
    private static final LinkedHashMap<String, Long> RECENT = new LinkedHashMap<>();

    private NotiEventWindow() {}

    /**
     * 30 秒内同 app + 文本的重复事件只接收首份。
     * 过期或时间戳在将来的记录会被清除，最多保留 MAX_EVENTS 条，超出时淘汰最旧的。
     */
    static synchronized boolean accept(String packageName, String text, long now) {
        String key = packageName + '\u0000' + text;
        Long seen = RECENT.get(key);
        if (seen != null && now >= seen && now - seen < WINDOW_MS) return false;

        Iterator<Map.Entry<String, Long>> it = RECENT.entrySet().iterator();
        while (it.hasNext()) {
            long t = it.next().getValue();
            if (now < t || now - t >= WINDOW_MS) it.remove();
        }
        RECENT.put(key, now);
        while (RECENT.size() > MAX_EVENTS) {
            Iterator<String> first = RECENT.keySet().iterator();
            first.next();
            first.remove();
        }
        return true;
    }
}
