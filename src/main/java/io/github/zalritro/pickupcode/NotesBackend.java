package io.github.zalritro.pickupcode;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 待办写入后端：仅本应用记录（默认）、小米笔记待办、荣耀日历待办。用户的选择存在 SharedPreferences。
 */
public final class NotesBackend {

    public static final String LOCAL = "local", XIAOMI = "xiaomi", HONOR = "honor";

    /** 小米笔记的包名与它的数据库（表 todo，见 NotesImporter）。 */
    public static final String PKG_XIAOMI_NOTES = "com.miui.notes";
    public static final String XIAOMI_DB = "/data/data/" + PKG_XIAOMI_NOTES + "/databases/note.db";

    private static final String PREFS = "pickup_backend";
    private static final String KEY_BACKEND = "backend";

    private NotesBackend() {}

    /** 当前选择；未选过或存了未知值时为 LOCAL。 */
    public static String detect(Context c) {
        String b = prefs(c).getString(KEY_BACKEND, LOCAL);
        // An unknown stored value reads as LOCAL, so a value this build does not know falls back
        // to local records.
        return XIAOMI.equals(b) || HONOR.equals(b) ? b : LOCAL;
    }

    /** 保存选择（未知值存为 LOCAL），并刷新小部件：它的关闭态取决于后端。 */
    public static void set(Context c, String backend) {
        // This uses the same normalisation as detect, so what is stored and what is read back
        // always agree.
        String b = XIAOMI.equals(backend) || HONOR.equals(backend) ? backend : LOCAL;
        prefs(c).edit().putString(KEY_BACKEND, b).apply();
        // apply() updates the in-memory preferences at once, so the refresh already sees the new
        // backend.
        PickupWidgetProvider.refreshAsync(c);
    }

    /** 小米笔记数据库路径（手机上的绝对路径，经 root shell 读写）。 */
    public static String dbPath(Context c) {
        // The path is fixed and does not depend on the context.
        return XIAOMI_DB;
    }

    public static boolean localSelected(Context c) {
        return LOCAL.equals(detect(c));
    }

    /** 展示待办的应用：小米笔记、荣耀日历，或本应用。 */
    public static String targetPkg(Context c) {
        String b = detect(c);
        if (XIAOMI.equals(b)) return PKG_XIAOMI_NOTES;
        if (HONOR.equals(b)) return Honor.PKG_CALENDAR;
        return c.getPackageName();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
