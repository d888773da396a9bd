package io.github.zalritro.pickupcode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 采集入口：NotiHook 在系统进程（通知）和短信应用（短信）里调用 call("ingest")，交来发件人与正文。
 * 校验调用方 → 提取取件码 → 入库 → 非本机后端时写系统待办 → 每个新码一条带「复制」「已取件」按钮的通知。
 * call 在 binder 线程上运行，所以这里直接做同步的数据库操作。
 */
public class CaptureProvider extends ContentProvider {

    private static final String TAG = "PICKUPDEBUG";
    static final String KEY_INSERTED = "inserted";
    static final String KEY_TOUCHED = "touched";
    static final String CHANNEL_ID = "pickup_codes";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final Context ctx = getContext();
        final int uid = Binder.getCallingUid();
        // The caller check runs before anything from extras is read, so a refused caller gets
        // nothing parsed or stored. A null return is what NotiHook logs as "refused".
        if (!CallerPolicy.isTrustedSmsUid(ctx, uid)) {
            Log.w(TAG, "CAPTURE refused: " + CallerPolicy.describe(ctx, uid));
            return null;
        }
        // An unknown method or missing extras also returns null, which the hook logs the same way
        // as a refused caller.
        if (!NotiHook.METHOD_INGEST.equals(method) || extras == null) return null;
        final String sender = extras.getString(NotiHook.EXTRA_SENDER, "");
        final String body = extras.getString(NotiHook.EXTRA_BODY, "");
        final Bundle out = new Bundle();
        final List<String> codes = PickupExtractor.extract(body);
        // An empty bundle, not null, tells the hook the call was accepted. Its getInt reads then
        // give inserted=0 touched=0.
        if (codes.isEmpty()) {
            Log.i(TAG, "CAPTURE " + sender + ": no code");
            return out;
        }
        // Fields written in the body's own format take precedence over guessed ones: index 0 is
        // the source and index 1 is the place.
        final String[] own = NotesFormat.ownFormatFields(body);
        final String place = !own[1].isEmpty() ? own[1] : PickupExtractor.extractPlace(body);
        // Notification senders are NOTI_PREFIX + package, so their source is the app label rather
        // than anything in the body.
        final String source = sender.startsWith(NotiHook.NOTI_PREFIX)
                ? AppLabels.notiSource(sender.substring(NotiHook.NOTI_PREFIX.length()))
                : !own[0].isEmpty() ? own[0] : NotesFormat.sourceOf(body);

        final PickupRepository repo = PickupRepository.get(ctx);
        // This snapshot must be taken before ingest. Taken afterwards, every code would already
        // have a pending row and none would count as new.
        final List<String> before = new ArrayList<>();
        for (String code : codes) {
            if (repo.findPendingByCodeSync(code) == null) before.add(code);
        }
        final PickupRepository.IngestResult result =
                repo.ingest(sender, body, codes, source, place, false);
        // New = no pending row before the ingest and one after it.
        final List<String> fresh = new ArrayList<>();
        final List<PickupRecord> freshRows = new ArrayList<>();
        // When nothing was inserted, the second round of lookups is skipped.
        if (result.hasNew()) {
            for (String code : before) {
                final PickupRecord r = repo.findPendingByCodeSync(code);
                if (r != null) {
                    fresh.add(code);
                    freshRows.add(r);
                }
            }
        }
        Log.i(TAG, "CAPTURE " + sender + ": codes=" + codes + " inserted=" + result.inserted
                + " touched=" + result.touched);
        if (!fresh.isEmpty() && !NotesBackend.localSelected(ctx)) {
            try {
                TodoWriter.writeAll(ctx, fresh, source, place);
            } catch (Throwable t) {
                Log.w(TAG, "CAPTURE todo write failed: " + t);
            }
        }
        // Codes that were only touched get no notification.
        for (PickupRecord r : freshRows) notifyCode(ctx, r);
        out.putInt(KEY_INSERTED, result.inserted);
        out.putInt(KEY_TOUCHED, result.touched);
        return out;
    }

    /** One notification per new code; its id is the record's id. */
    private static void notifyCode(Context ctx, PickupRecord r) {
        try {
            final NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Creating the channel on every call leaves an existing channel's importance as the
            // user set it; only the name and description are updated.
            final NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "新取件码", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("从短信或快递 App 通知里读到新取件码时提醒");
            nm.createNotificationChannel(ch);
            // The id is cast to int. Request codes are derived from it, e.g. id 7 gives
            // notification 7, "copy" 14 and "done" 15, so no two records share a request code.
            final int id = (int) r.id;
            final Icon icon = Icon.createWithResource(ctx, ctx.getApplicationInfo().icon);
            final Notification n = new Notification.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(ctx.getApplicationInfo().icon)
                    .setContentTitle("取件码 " + r.code)
                    .setContentText(r.source + " · " + r.place)
                    .addAction(new Notification.Action.Builder(icon, "复制",
                            action(ctx, id * 2, "copy", r.code)).build())
                    .addAction(new Notification.Action.Builder(icon, "已取件",
                            action(ctx, id * 2 + 1, "done", r.code)).build())
                    .setAutoCancel(true)
                    .build();
            // Reusing the record id replaces any earlier notification for the same record.
            nm.notify(id, n);
        } catch (Throwable t) {
            Log.w(TAG, "CAPTURE notify failed: " + t);
        }
    }

    /** Distinct request codes keep the two actions' PendingIntents apart (extras don't). */
    private static PendingIntent action(Context ctx, int requestCode, String key, String code) {
        // NEW_TASK is needed because the activity is started from a notification, outside any task
        // of this app.
        final Intent i = new Intent(ctx, NotificationActionActivity.class)
                .putExtra(key, code)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // UPDATE_CURRENT lets a reused request code carry the latest code extra. The intent is
        // immutable, so the notification cannot alter it.
        return PendingIntent.getActivity(ctx, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Only call() carries data; the table operations answer null or 0.
     */
    @Override
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        return null;
    }

    @Override
    public String getType(Uri u) {
        return null;
    }

    @Override
    public Uri insert(Uri u, ContentValues v) {
        return null;
    }

    @Override
    public int delete(Uri u, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri u, ContentValues v, String s, String[] a) {
        return 0;
    }
}
