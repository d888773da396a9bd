/*
 * Room DAO over pickup_records. status 0 means pending and 1 means picked: markDone sets 1 and
 * get_time, markPending resets both to 0, and most lists filter on status. Single-row lookups use
 * LIMIT 1 and return null when no row matches.
 */
package io.github.zalritro.pickupcode;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PickupDao {

    @Insert
    long insert(PickupRecord r);

    @Query("SELECT * FROM pickup_records WHERE event_hash = :hash LIMIT 1")
    PickupRecord findByEventHash(String hash);

    @Query("UPDATE pickup_records SET place = :place WHERE id = :id")
    void updatePlace(long id, String place);

    @Query("UPDATE pickup_records SET source_pkg = :sourcePkg, place = :place WHERE id = :id")
    void updateSourceAndPlace(long id, String sourcePkg, String place);

    @Query("UPDATE pickup_records SET raw_sources = :rawSources WHERE id = :id")
    void updateRawSources(long id, String rawSources);

    /**
     * Zeroing post_time makes this record sort last in the post_time DESC queries until post_time
     * is set again.
     */
    @Query("UPDATE pickup_records SET notify_time = :ts, post_time = 0 WHERE id = :id")
    void touch(long id, long ts);

    /** 把记录重新置为待取。 */
    @Query("UPDATE pickup_records SET status = 0, get_time = 0 WHERE id = :id")
    int markPending(long id);

    @Query("SELECT * FROM pickup_records WHERE id = :id LIMIT 1")
    PickupRecord byId(long id);

    /** 查"同源 + 码"的已存在记录（已取件也算，避免重复入库）。 */
    @Query("SELECT * FROM pickup_records WHERE source_pkg = :pkg AND code = :code LIMIT 1")
    PickupRecord findActive(String pkg, String code);

    /** 查已存在的待取记录（只查待取状态）。 */
    @Query("SELECT * FROM pickup_records WHERE code = :code AND status = 0 LIMIT 1")
    PickupRecord findPendingByCode(String code);

    /** 不限状态，查最近一条相同码。 */
    @Query("SELECT * FROM pickup_records WHERE code = :code ORDER BY post_time DESC LIMIT 1")
    PickupRecord findAnyByCode(String code);

    @Query("SELECT * FROM pickup_records WHERE status = 0 ORDER BY post_time DESC")
    List<PickupRecord> pending();

    @Query("SELECT * FROM pickup_records WHERE status = 0 ORDER BY post_time DESC LIMIT :limit")
    List<PickupRecord> pendingLimit(int limit);

    @Query("SELECT * FROM pickup_records WHERE status = 1 ORDER BY get_time DESC LIMIT :limit")
    List<PickupRecord> recent(int limit);

    /**
     * Also clears pick_status; returns the updated row count, which is 0 when the id does not
     * exist.
     */
    @Query("UPDATE pickup_records SET status = 1, pick_status = 0, get_time = :time WHERE id = :id")
    int markDone(long id, long time);

    @Query("DELETE FROM pickup_records WHERE id = :id")
    void delete(long id);

    @Query("DELETE FROM pickup_records")
    int deleteAll();

    /**
     * Picked rows with get_time 0 never match, so they survive this cleanup.
     */
    @Query("DELETE FROM pickup_records WHERE status = 1 AND get_time > 0 AND get_time < :cutoff")
    int deletePickedBefore(long cutoff);

    @Query("DELETE FROM pickup_records WHERE status = 1")
    int deleteAllPicked();

    /**
     * A null source skips the source filter and an empty keyword skips the keyword filter. The
     * keyword is matched as a substring of code or raw_title. Pending rows come before picked
     * rows, and within each group newest notify_time comes first.
     */
    @Query("SELECT * FROM pickup_records " +
            "WHERE (:source IS NULL OR source = :source) " +
            "AND (:keyword = '' OR code LIKE '%' || :keyword || '%' OR raw_title LIKE '%' || :keyword || '%') " +
            "ORDER BY status ASC, notify_time DESC LIMIT :limit")
    List<PickupRecord> query(String source, String keyword, int limit);

    /**
     * Widget entries rank pending records by hits rather than by time.
     */
    @Query("SELECT * FROM pickup_records WHERE status = 0 ORDER BY hits DESC LIMIT :limit")
    List<PickupRecord> allForWidget(int limit);

    @Query("SELECT COUNT(*) FROM pickup_records WHERE status = 0")
    int countPending();

    @Query("SELECT COUNT(*) FROM pickup_records WHERE status = 1")
    int countPicked();

    @Query("SELECT COUNT(*) FROM pickup_records")
    int countAll();
}
