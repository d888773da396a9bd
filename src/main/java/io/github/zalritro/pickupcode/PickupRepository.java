package io.github.zalritro.pickupcode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Facade over {@link PickupDao}. De-duplicates by event-hash, falls back
 * gracefully on any DB error, logs debug output, refreshes the widget after
 * mutations, and runs callbacks back on the main thread so the UI can update
 * without thinking about threading.
 */
public final class PickupRepository {

    private static final String TAG = "PICKUPDEBUG";
    private static final String PREFS_DATA = "pickup_data";
    private static final String KEY_RETENTION_DAYS = "retention_days";
    private static final String DEFAULT_UNKNOWN = "—";

    /**
     * Lightweight change notification. The repository fires {@link
     * #onPickupChanged()} on the main thread after mutations that the
     * UI cares about (insert / update / delete / purge), so Activities can
     * refresh their lists without each having to merge N different
     * status-specific callbacks into one reload.
     */
    public interface ChangeListener {
        void onPickupChanged();
    }

    private static final CopyOnWriteArrayList<ChangeListener> LISTENERS =
            new CopyOnWriteArrayList<>();

    public static void addChangeListener(ChangeListener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeChangeListener(ChangeListener listener) {
        if (listener != null) {
            LISTENERS.remove(listener);
        }
    }

    private void notifyChanged() {
        if (LISTENERS.isEmpty()) return;
        main.post(() -> {
            for (ChangeListener l : LISTENERS) {
                try {
                    l.onPickupChanged();
                } catch (Throwable t) {
                    Log.w(TAG, "change listener failed: " + t);
                }
            }
        });
    }

    private static volatile PickupRepository INSTANCE;

    private final Context appContext;
    private final PickupDao dao;
    private final ExecutorService ioExecutor;
    private final Handler main = new Handler(Looper.getMainLooper());

    private PickupRepository(Context ctx) {
        appContext = ctx.getApplicationContext();
        dao = PickupDatabase.get(ctx).pickupDao();
        ioExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "pickup-db");
            t.setDaemon(true);
            return t;
        });
    }

    public static PickupRepository get(Context ctx) {
        if (INSTANCE == null) {
            synchronized (PickupRepository.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PickupRepository(ctx.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    /** Result of an ingest attempt from the SMS / Notification paths. */
    public static final class IngestResult {
        public final int inserted;
        public final int touched;
        IngestResult(int inserted, int touched) {
            this.inserted = inserted;
            this.touched = touched;
        }
        public boolean hasNew() { return inserted > 0; }
    }

    /**
     * Save one or more newly-received pickup codes from a single message.
     *
     * <p>Behaviour:
     * <ul>
     *   <li>Same (sender, body, code) already stored → touch its
     *       last_seen_at. NO new row.</li>
     *   <li>Existing PENDING row with the same normalized code → merge
     *       source/place into it (informative incoming values win) and
     *       touch its last_seen_at. NO new row.</li>
     *   <li>Otherwise → insert as PENDING, even if a PICKED_UP row with the
     *       same code exists.</li>
     * </ul>
     * {@code isTest} marks records synthesized from pasted text or the Add
     * screen.
     */
    public IngestResult ingest(String senderPhone, String body,
                               List<String> codes, String source, String place,
                               boolean isTest) {
        if (codes == null || codes.isEmpty()) return new IngestResult(0, 0);
        long now = System.currentTimeMillis();
        String src = emptyToUnknown(source);
        String loc = emptyToUnknown(place);
        String baseHash = sha256(
                (senderPhone == null ? "" : senderPhone) + "\u0000"
                        + (body == null ? "" : body));
        int inserted = 0;
        int touched = 0;
        for (String code : codes) {
            if (code == null) continue;
            code = code.trim();
            if (code.isEmpty()) continue;
            String eventHash = sha256(baseHash + "\u0000" + code);

            // 1) Same-SMS dedup. If the exact (sender, body, code)
            //    triple is already stored, just touch last_seen_at so the
            //    UI reflects re-delivery without creating a duplicate.
            PickupRecord sameEvent = dao.findByEventHash(eventHash);
            if (sameEvent != null) {
                dao.touch(sameEvent.id, now);
                touched++;
                continue;
            }

            // 2) Existing PENDING row with the same normalized code.
            // Only dedup against PENDING rows. Once a code is picked up, a
            // later, fresh SMS with the same code is a NEW event and is
            // inserted as its own row.
            PickupRecord samePendingCode = dao.findPendingByCode(code);
            if (samePendingCode != null) {
                // 3) Merging into an existing pending row — take the incoming
                //    source/place when informative, else keep the existing
                //    value. Append THIS message into the raw-source archive
                //    too, so neither message is lost.
                dao.updateSourceAndPlace(samePendingCode.id,
                        mergeField(samePendingCode.source, src),
                        mergeField(samePendingCode.place, loc));
                try {
                    dao.updateRawSources(samePendingCode.id,
                            RawSources.append(samePendingCode.rawSources,
                                    RawSources.typeOf(senderPhone),
                                    senderPhone, body, now));
                } catch (Throwable ignored) { /* archive is best-effort */ }
                dao.touch(samePendingCode.id, now);
                touched++;
                continue;
            }

            // 4) No matching row → fresh PENDING insert.
            PickupRecord r = new PickupRecord();
            r.code = code;
            r.source = src;
            r.place = loc;
            r.receivedAt = now;
            r.createdAt = now;
            r.lastSeenAt = now;
            r.status = "PENDING";
            r.eventHash = eventHash;
            // New originals start "pending in the cloud".
            r.syncState = "PENDING";
            r.isTest = isTest ? 1 : 0;
            try {
                r.rawSources = RawSources.append("", RawSources.typeOf(senderPhone),
                        senderPhone, body, now);
            } catch (Throwable ignored) {}
            long id = dao.insert(r);
            if (id > 0) inserted++;
            else touched++; // insert was not applied — count it as touched
        }
        if (inserted > 0) {
            Log.i(TAG, "LOCAL DB: inserted=" + inserted + " touched=" + touched);
            PickupWidgetProvider.refreshAsync(appContext);
            notifyChanged();
            // Opportunistically apply auto-purge if user enabled it. Cheap:
            // it returns immediately when retentionDays ≤ 0.
            autoPurgeIfNeeded(appContext);
        } else if (touched > 0) {
            // A merge changes source / place of an existing row: the list and the widget must show it.
            PickupWidgetProvider.refreshAsync(appContext);
            notifyChanged();
        }
        return new IngestResult(inserted, touched);
    }

    // ---------- queries ----------

    public PickupRecord getByIdSync(long id) {
        try {
            return dao.byId(id);
        } catch (Throwable t) {
            Log.w(TAG, "getById failed: " + t);
            return null;
        }
    }

    public void getByIdAsync(long id, Callback<PickupRecord> cb) {
        ioExecutor.execute(() -> {
            PickupRecord r = getByIdSync(id);
            main.post(() -> cb.onResult(r));
        });
    }

    /** The PENDING (not-yet-picked-up) row for this code, or null. */
    public PickupRecord findPendingByCodeSync(String code) {
        try {
            return dao.findPendingByCode(code);
        } catch (Throwable t) {
            Log.w(TAG, "findPendingByCode failed: " + t);
            return null;
        }
    }

    /**
     * Mark the PENDING record matching `code` as PICKED_UP. Returns the
     * number of rows updated (0 when there is no pending match).
     */
    public int markDoneByCodeSync(String code) {
        PickupRecord pending = findPendingByCodeSync(code);
        if (pending == null) return 0;
        return markDoneSync(pending.id);
    }

    /** Up to {@code limit} pending records. */
    public List<PickupRecord> pendingSync(int limit) {
        try {
            return dao.pendingLimit(Math.max(1, limit));
        } catch (Throwable t) {
            Log.w(TAG, "pending query failed: " + t);
            return Collections.emptyList();
        }
    }

    public int countPendingSync() {
        try { return dao.countPending(); } catch (Throwable t) { return 0; }
    }

    /**
     * Insert an imported row with DEDUP. Skipped when the given event hash is
     * missing or already stored, or when the code already exists, so
     * re-importing an old file doesn't resurrect duplicates. Imported samples
     * are NOT test data. Returns true if a row was inserted.
     */
    public boolean insertImported(String source, String code, String place,
                                  long receivedAt, boolean finished, String eventHash) {
        try {
            if (code == null || code.trim().isEmpty()) return false;
            if (eventHash == null || eventHash.isEmpty()) return false;
            if (dao.findByEventHash(eventHash) != null) return false;
            if (dao.findAnyByCode(code.trim()) != null) return false;
            long now = System.currentTimeMillis();
            PickupRecord r = new PickupRecord();
            r.code = code.trim();
            r.source = emptyToUnknown(source);
            r.place = emptyToUnknown(place);
            r.receivedAt = receivedAt > 0 ? receivedAt : now;
            r.createdAt = now;
            r.lastSeenAt = now;
            r.status = finished ? "PICKED_UP" : "PENDING";
            r.pickedAt = finished ? r.receivedAt : 0;
            r.eventHash = eventHash;
            r.syncState = "NONE";
            r.isTest = 0;
            r.backend = NotesBackend.detect(appContext);
            long id = dao.insert(r);
            if (id > 0) {
                PickupWidgetProvider.refreshAsync(appContext);
                notifyChanged();
                return true;
            }
        } catch (Throwable t) { Log.w(TAG, "insertImported failed: " + t); }
        return false;
    }

    public void pendingAsync(int limit, Callback<List<PickupRecord>> cb) {
        ioExecutor.execute(() -> {
            List<PickupRecord> rows = pendingSync(limit);
            main.post(() -> cb.onResult(rows));
        });
    }

    /**
     * Combined call used by the home screen. Returns the rows the user wants
     * to see plus a total count.
     *
     * <p>Modes:
     * <ul>
     *   <li>{@code showAll = false} — pending-only. Rows = pending codes;
     *       total = pending count.</li>
     *   <li>{@code showAll = true} — mixed list. Rows = rows from the
     *       widget "all" query; total = number of rows returned.</li>
     * </ul>
     *
     * <p>{@code pending} is also reported separately so the UI can still
     * surface "X / Y" on the status line even in the all-mode branch.
     */
    public void pendingSnapshotAsync(int maxRows, Callback<PendingSnapshot> cb) {
        pendingSnapshotAsync(maxRows, false, cb);
    }

    public void pendingSnapshotAsync(int maxRows, boolean showAll,
                                     Callback<PendingSnapshot> cb) {
        ioExecutor.execute(() -> {
            int pending = countPendingSync();
            List<PickupRecord> items;
            int total;
            if (showAll) {
                items = allForWidgetSync(maxRows);
                total = items.size();
            } else {
                items = pendingSync(maxRows);
                total = pending;
            }
            PendingSnapshot snap = new PendingSnapshot(items, total, pending, showAll);
            main.post(() -> cb.onResult(snap));
        });
    }

    /** Rows for the widget's "All" mode: pending and picked, pending first. */
    public List<PickupRecord> allForWidgetSync(int limit) {
        try {
            return dao.query(null, "", Math.max(1, limit));
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    /** Most recent {@code limit} records (including picked-up). */
    public void recentAsync(int limit, Callback<List<PickupRecord>> cb) {
        ioExecutor.execute(() -> {
            List<PickupRecord> rows;
            try { rows = dao.recent(Math.max(1, limit)); }
            catch (Throwable t) { rows = Collections.emptyList(); }
            final List<PickupRecord> out = rows;
            main.post(() -> cb.onResult(out));
        });
    }

    public int markDoneSync(long id) {
        try {
            int n = dao.markDone(id, System.currentTimeMillis());
            if (n > 0) notifyChanged();
            return n;
        } catch (Throwable t) {
            Log.w(TAG, "markDone failed: " + t);
            return 0;
        }
    }

    public void markDoneAsync(long id, Callback<Integer> cb) {
        ioExecutor.execute(() -> {
            int n = markDoneSync(id);
            main.post(() -> cb.onResult(n));
        });
    }

    public void deleteAsync(long id) {
        ioExecutor.execute(() -> {
            try {
                dao.delete(id);
                PickupWidgetProvider.refreshAsync(appContext);
                notifyChanged();
            } catch (Throwable t) {
                Log.w(TAG, "delete failed: " + t);
            }
        });
    }

    /**
     * Undo a "Picked up" tap: flips status back to PENDING. Returns rows
     * updated via cb.
     */
    public void restorePendingAsync(long id, Callback<Integer> cb) {
        ioExecutor.execute(() -> {
            int n = 0;
            try {
                n = dao.markPending(id);
                if (n > 0) {
                    PickupWidgetProvider.refreshAsync(appContext);
                    notifyChanged();
                }
            } catch (Throwable t) {
                Log.w(TAG, "restorePending failed: " + t);
            }
            int result = n;
            main.post(() -> cb.onResult(result));
        });
    }

    /**
     * Search/filter for the History tab. {@code status} and {@code kw} may
     * be null or empty for "all".
     */
    public void queryAsync(String status, String kw, int limit, Callback<List<PickupRecord>> cb) {
        ioExecutor.execute(() -> {
            List<PickupRecord> rows;
            try {
                String s = (status == null || status.isEmpty()) ? null : status;
                String k = (kw == null || kw.trim().isEmpty()) ? "" : kw.trim();
                rows = dao.query(s, k, Math.max(1, limit));
            } catch (Throwable t) {
                Log.w(TAG, "query failed: " + t);
                rows = Collections.emptyList();
            }
            List<PickupRecord> out = rows;
            main.post(() -> cb.onResult(out));
        });
    }

    /**
     * Auto-delete picked-up records older than {@code days}. No-op when the
     * computed cutoff is {@code <= 0}.
     */
    public int purgeExpiredSync(int days) {
        long cutoff = Retention.cutoffBefore(days, System.currentTimeMillis());
        if (cutoff <= 0) return 0;
        try {
            int n = dao.deletePickedBefore(cutoff);
            if (n > 0) {
                Log.i(TAG, "LOCAL DB: purged " + n + " records older than " + days + "d");
                PickupWidgetProvider.refreshAsync(appContext);
                notifyChanged();
            }
            return n;
        } catch (Throwable t) {
            Log.w(TAG, "purge failed: " + t);
            return 0;
        }
    }

    public void purgeExpiredAsync(int days, Callback<Integer> cb) {
        ioExecutor.execute(() -> {
            int n = purgeExpiredSync(days);
            main.post(() -> cb.onResult(n));
        });
    }

    /**
     * Delete EVERY record that has status = PICKED_UP, across all time —
     * unlike the age-based purge, which only touches rows past the retention
     * window.
     */
    public int deleteAllPickedSync() {
        try {
            int n = dao.deleteAllPicked();
            Log.i(TAG, "LOCAL DB: deleted " + n + " picked-up records");
            if (n > 0) {
                PickupWidgetProvider.refreshAsync(appContext);
                notifyChanged();
            }
            return n;
        } catch (Throwable t) {
            Log.w(TAG, "deleteAllPicked failed: " + t);
            return 0;
        }
    }

    public void deleteAllPickedAsync(Callback<Integer> cb) {
        ioExecutor.execute(() -> {
            int n = deleteAllPickedSync();
            main.post(() -> cb.onResult(n));
        });
    }

    /**
     * Convenience: read the retention preference and apply it. Runs on the
     * calling thread; use {@link #autoPurgeAsync(Context)} off the UI thread.
     */
    public int autoPurgeIfNeeded(Context ctx) {
        try {
            int days = retentionDays(ctx);
            if (days <= 0) return 0;
            return purgeExpiredSync(days);
        } catch (Throwable t) {
            Log.w(TAG, "auto purge failed: " + t);
            return 0;
        }
    }

    public void autoPurgeAsync(Context ctx) {
        ioExecutor.execute(() -> autoPurgeIfNeeded(ctx));
    }

    public int clearAllSync() {
        try {
            int n = dao.deleteAll();
            Log.i(TAG, "LOCAL DB: cleared " + n + " records");
            PickupWidgetProvider.refreshAsync(appContext);
            notifyChanged();
            return n;
        } catch (Throwable t) {
            Log.w(TAG, "clearAll failed: " + t);
            return 0;
        }
    }

    /** Deletes every local record and reports the count via cb. */
    public void clearAllAsync(Callback<Integer> cb) {
        ioExecutor.execute(() -> {
            int n = clearAllSync();
            main.post(() -> cb.onResult(n));
        });
    }

    public int countAllSync() {
        try { return dao.countAll(); } catch (Throwable t) { return 0; }
    }

    public void countAllAsync(Callback<Integer> cb) {
        ioExecutor.execute(() -> {
            int n = countAllSync();
            main.post(() -> cb.onResult(n));
        });
    }

    /** A full snapshot for export. Includes pending + completed. */
    public void exportRowsAsync(Callback<List<PickupRow>> cb) {
        ioExecutor.execute(() -> {
            List<PickupRow> rows = new ArrayList<>();
            try {
                // Pull a generous "everything" query rather than adding a
                // dedicated DAO method.
                List<PickupRecord> all = dao.query(null, "", 20000);
                for (PickupRecord r : all) {
                    rows.add(PickupRow.of(r));
                }
            } catch (Throwable t) {
                Log.w(TAG, "export rows failed: " + t);
            }
            main.post(() -> cb.onResult(rows));
        });
    }

    public static class ImportResult {
        public int inserted;
        public int duplicated;
        public String error = "";
    }

    /**
     * Insert imported rows. Skips any row whose code already exists in the
     * DB (de-dup by code only). Returns inserted / duplicated counts.
     */
    public ImportResult importRowsSync(List<PickupRow> rows) {
        ImportResult res = new ImportResult();
        if (rows == null || rows.isEmpty()) return res;
        long now = System.currentTimeMillis();
        for (PickupRow row : rows) {
            try {
                if (row == null || row.code == null || row.code.trim().isEmpty()) continue;
                String code = row.code.trim();
                // findAnyByCode is the simplest de-dup key that survives
                // re-imports — the user may export twice and re-import later.
                if (dao.findAnyByCode(code) != null) {
                    res.duplicated++;
                    continue;
                }
                PickupRecord r = new PickupRecord();
                r.code = code;
                r.source = emptyToUnknown(row.source);
                r.place = emptyToUnknown(row.place);
                r.receivedAt = row.receivedAt > 0 ? row.receivedAt : now;
                r.createdAt = now;
                r.lastSeenAt = now;
                boolean isPicked = "PICKED_UP".equals(row.status);
                r.status = isPicked ? "PICKED_UP"
                        : "PENDING";
                r.pickedAt = isPicked ? (row.pickedAt > 0 ? row.pickedAt : r.receivedAt) : 0;
                // Importer synthesizes a deterministic event hash from code
                // and receive time.
                r.eventHash = "import:" + sha256(code + "\u0000" + r.receivedAt);
                r.syncState = "NONE";
                r.isTest = 0;
                r.backend = NotesBackend.detect(appContext);
                long id = dao.insert(r);
                if (id > 0) res.inserted++;
                else res.duplicated++;
            } catch (Throwable t) {
                Log.w(TAG, "import row failed: " + t);
            }
        }
        if (res.inserted > 0) {
            PickupWidgetProvider.refreshAsync(appContext);
            notifyChanged();
        }
        return res;
    }

    public void importRowsAsync(List<PickupRow> rows, Callback<ImportResult> cb) {
        ioExecutor.execute(() -> {
            ImportResult r = importRowsSync(rows);
            main.post(() -> cb.onResult(r));
        });
    }

    // ---------- preferences ----------

    public static int retentionDays(Context ctx) {
        try {
            return Retention.sanitize(
                    ctx.getApplicationContext()
                            .getSharedPreferences(PREFS_DATA, Context.MODE_PRIVATE)
                            .getInt(KEY_RETENTION_DAYS, Retention.DEFAULT_DAYS));
        } catch (Throwable t) {
            return Retention.DEFAULT_DAYS;
        }
    }

    public static void setRetentionDays(Context ctx, int days) {
        try {
            ctx.getApplicationContext()
                    .getSharedPreferences(PREFS_DATA, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_RETENTION_DAYS, Retention.sanitize(days))
                    .apply();
        } catch (Throwable ignored) {}
    }

    // ---------- helpers ----------

    private static String emptyToUnknown(String s) {
        return (s == null || s.trim().isEmpty()) ? DEFAULT_UNKNOWN : s.trim();
    }

    /**
     * On a same-code merge, prefer incoming when it carries real information
     * (not null / empty / "—" unknown), otherwise keep the existing value.
     */
    public static String mergeField(String existing, String incoming) {
        if (incoming != null && !incoming.trim().isEmpty()
                && !DEFAULT_UNKNOWN.equals(incoming.trim())) {
            return incoming.trim();
        }
        return (existing == null || existing.trim().isEmpty())
                ? DEFAULT_UNKNOWN : existing;
    }

    private static String sha256(String in) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(in.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Throwable t) {
            return Integer.toHexString(in.hashCode());
        }
    }

    public interface Callback<T> { void onResult(T value); }

    /**
     * Returned by the snapshot query for the home screen. {@code items}
     * is what to draw; {@code total} depends on {@code showAll}.
     * {@code pendingTotal} is always the pending count so the status line
     * can read "X / Y" even in All mode.
     */
    public static final class PendingSnapshot {
        public final List<PickupRecord> items;
        public final int total;
        public final int pendingTotal;
        public final boolean showAll;
        PendingSnapshot(List<PickupRecord> items, int total, int pendingTotal,
                        boolean showAll) {
            this.items = items;
            this.total = total;
            this.pendingTotal = pendingTotal;
            this.showAll = showAll;
        }
    }
}
