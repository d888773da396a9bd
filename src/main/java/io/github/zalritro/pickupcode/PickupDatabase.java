/*
 * Room database for the PickupRecord table at schema version 2. get returns one process-wide
 * instance, built on first use with the application context and the 1-to-2 migration.
 */
package io.github.zalritro.pickupcode;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = PickupRecord.class, version = 2, exportSchema = false)
public abstract class PickupDatabase extends RoomDatabase {

    private static volatile PickupDatabase INSTANCE;

    public abstract PickupDao pickupDao();

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // Databases at version 1 gain a raw_sources column, and existing rows get NULL in it.
            db.execSQL("ALTER TABLE pickup_records ADD COLUMN raw_sources TEXT");
        }
    };

    public static PickupDatabase get(Context context) {
        // Double-checked locking: with INSTANCE volatile and a second null check inside the lock,
        // concurrent first callers build only one database.
        if (INSTANCE == null) {
            synchronized (PickupDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(
                            context.getApplicationContext(),
                            PickupDatabase.class,
                            "pickup_records.db"
                    )
                    .addMigrations(MIGRATION_1_2)
                    .build();
                }
            }
        }
        return INSTANCE;
    }
}
