package io.github.zalritro.pickupcode;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * 一条取件码记录，表 pickup_records（列名以 {@link PickupDao} 的 SQL 为准）。
 *
 * <p>Java 里 {@link #status} 是 "PENDING" / "PICKED_UP"，库里的 status 列存 0 = 待取、1 = 已取；
 * Room 不转换 String 字段，所以列由 {@link #getStatusFlag()} / {@link #setStatusFlag(int)} 读写。
 */
@Entity(tableName = "pickup_records")
public class PickupRecord {

    @PrimaryKey(autoGenerate = true)
    public long id;

    public String code;

    /** 来源（发件方 / 通知来源标签）。 */
    @ColumnInfo(name = "source_pkg")
    public String source;

    public String place;

    /** 收到时间；列表按它倒序。 */
    @ColumnInfo(name = "post_time")
    public long receivedAt;

    @ColumnInfo(name = "created_at")
    public long createdAt;

    /** 最近一次再收到同一条消息的时间。 */
    @ColumnInfo(name = "notify_time")
    public long lastSeenAt;

    /** "PENDING" / "PICKED_UP"。 */
    @Ignore
    public String status = "PENDING";

    @ColumnInfo(name = "get_time")
    public long pickedAt;

    @ColumnInfo(name = "event_hash")
    public String eventHash;

    @ColumnInfo(name = "sync_state")
    public String syncState;

    @ColumnInfo(name = "is_test")
    public int isTest;

    @ColumnInfo(name = "raw_sources")
    public String rawSources;

    /** 入库时所选的待办后端。 */
    public String backend;

    /** 消息渠道列，{@link PickupDao#query} 按它筛选（null = 不限）。 */
    @ColumnInfo(name = "source")
    public String channel;

    @ColumnInfo(name = "raw_title")
    public String rawTitle;

    @ColumnInfo(name = "pick_status")
    public int pickStatus;

    public int hits;

    /**
     * Room reads and writes this column through getStatusFlag/setStatusFlag, which derive it from
     * status. The field's own value is never used by this class.
     */
    @ColumnInfo(name = "status")
    private int statusFlag;

    public int getStatusFlag() {
        // Any status other than "PICKED_UP", null included, is stored as 0 (pending).
        return "PICKED_UP".equals(status) ? 1 : 0;
    }

    public void setStatusFlag(int flag) {
        // Any flag other than 1 reads back as pending.
        status = flag == 1 ? "PICKED_UP" : "PENDING";
    }

    public boolean isPending() {
        return "PENDING".equals(status);
    }
}
