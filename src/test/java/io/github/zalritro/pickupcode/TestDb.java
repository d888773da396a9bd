package io.github.zalritro.pickupcode;

import java.lang.reflect.Field;

/** Resets the database and repository singletons between Robolectric tests. */
final class TestDb {
    private TestDb() {}

    static void reset() {
        try {
            Field repo = PickupRepository.class.getDeclaredField("INSTANCE");
            repo.setAccessible(true);
            Object r = repo.get(null);
            if (r != null) {
                // Let the repository's worker finish first: closing the database while it still
                // opens it deadlocks.
                Field io = PickupRepository.class.getDeclaredField("ioExecutor");
                io.setAccessible(true);
                java.util.concurrent.ExecutorService ex = (java.util.concurrent.ExecutorService) io.get(r);
                ex.shutdown();
                ex.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
            }
            Field db = PickupDatabase.class.getDeclaredField("INSTANCE");
            db.setAccessible(true);
            PickupDatabase old = (PickupDatabase) db.get(null);
            if (old != null) old.close();
            db.set(null, null);
            repo.set(null, null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
