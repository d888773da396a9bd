package io.github.zalritro.pickupcode;

/**
 * One row of the flat export / import format. Lives outside PickupRepository
 * because the UI / Export / Import code passes it around as a value class.
 */
public class PickupRow {
    public String code;
    public String source;
    public String place;
    /**
     * A value of 0 or less makes the importer use the import time instead.
     */
    public long receivedAt;
    public String status; // "PENDING" / "PICKED_UP"
    public long pickedAt;

    public PickupRow() {
        code = "";
        source = "";
        place = "";
        status = "PENDING";
    }

    public PickupRow(String code, String source, String place, long receivedAt,
                     String status, long pickedAt) {
        this.code = code;
        this.source = source;
        this.place = place;
        this.receivedAt = receivedAt;
        this.status = status;
        this.pickedAt = pickedAt;
    }

    /**
     * Only the exact string "PENDING" counts; null or any other value returns false.
     */
    public boolean isPending() {
        return "PENDING".equals(status);
    }

    /**
     * Null source and place become "" and a null status becomes "PENDING", so export never writes
     * nulls for them; code is copied as-is and may still be null.
     */
    public static PickupRow of(PickupRecord r) {
        PickupRow row = new PickupRow();
        row.code = r.code;
        row.source = r.source == null ? "" : r.source;
        row.place = r.place == null ? "" : r.place;
        row.receivedAt = r.receivedAt;
        row.status = r.status == null ? "PENDING" : r.status;
        row.pickedAt = r.pickedAt;
        return row;
    }
}
