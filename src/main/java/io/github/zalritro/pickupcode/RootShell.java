package io.github.zalritro.pickupcode;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Persistent interactive root shell.
 *
 * Keeps ONE interactive {@code su -M -c sh} alive so repeated commands do not
 * spawn a new su process each time. Commands are written to its stdin; output
 * is read line by line, and each command ends with a unique sentinel carrying
 * its exit code.
 *
 * Threading: exec/execResult are SYNCHRONOUS and serialized by LOCK — call
 * them off the UI thread.
 *
 * Logs are tagged for adb: {@code adb logcat -s PICKUPDEBUG}.
 */
public final class RootShell {

    private static final String TAG = "PICKUPDEBUG";

    // Candidate su binaries, tried in order; the first one whose shell answers
    // the ready sentinel is kept.
    private static final String[] SU_BINS = new String[] {
            "su", "/product/bin/su", "/system/bin/su", "/sbin/su", "/su/bin/su",
    };

    /**
     * The same 20-second limit applies to the readiness probe and to exec calls that give no
     * timeout.
     */
    private static final long DEFAULT_TIMEOUT_MS = 20000L;
    private static final long READ_POLL_MS = 30L;

    private static final Object LOCK = new Object();

    private static Process proc;
    private static BufferedWriter writer;
    private static BufferedReader reader;
    private static BlockingQueue<String> lines;
    private static Thread readerThread;
    /**
     * Only read and incremented under LOCK, so each command gets its own end marker.
     */
    private static int seq = 0;

    private RootShell() {}

    /** True if an interactive root shell is alive and ready to take a command. */
    public static boolean isReady() {
        synchronized (LOCK) {
            return proc != null && proc.isAlive() && writer != null;
        }
    }

    /**
     * Best-effort background warmup: spawn the shell and wait for the ready
     * sentinel. Safe to call often; returns immediately if already ready.
     * The actual probe runs off-thread.
     */
    public static void warmUp(final Context ctx) {
        // This check is done outside the long probe; two racing calls at worst both start a
        // thread, and ensureShell runs under LOCK, so it never touches a shell that execResult is
        // using.
        if (isReady()) return;
        Thread th = new Thread(() -> {
            try {
                long t0 = System.currentTimeMillis();
                boolean ok;
                synchronized (LOCK) { ok = ensureShell(); }
                Log.i(TAG, "RootShell warmUp: " + (ok ? "ok" : "failed")
                        + " (" + (System.currentTimeMillis() - t0) + "ms)");
            } catch (Throwable t) {
                Log.w(TAG, "RootShell warmUp failed: " + t);
            }
        }, "pickup-root-warmup");
        // Daemon, so a pending warmup never keeps the JVM alive.
        th.setDaemon(true);
        th.start();
    }

    /** Result of a command. {@code output} excludes the sentinel + exit-code marker. */
    public static final class Result {
        public final int code;
        public final String output;
        Result(int code, String output) { this.code = code; this.output = output; }
        public boolean ok() { return code == 0; }
    }

    /**
     * Run a (possibly multi-line) command script on the persistent root shell.
     * Returns null if the shell could not be brought up or on failure.
     * Synchronous; serialized by LOCK. Times out after {@code timeoutMs}
     * (kills + resets the shell so a stuck shell is not reused).
     */
    public static Result execResult(String script, long timeoutMs) {
        synchronized (LOCK) {
            try {
                if (!ensureShell()) return null;
                int id = ++seq;
                // The per-call id stops a late marker from an earlier, timed-out command from
                // ending this one.
                String marker = "__PC_END_" + id + "__";
                writer.write(script);
                writer.write("\n");
                // Exit code of the script, then a unique end marker so we know
                // exactly where this command's output stops.
                writer.write("echo \"" + marker + ":$?\"\n");
                writer.flush();

                StringBuilder out = new StringBuilder();
                long deadline = System.currentTimeMillis() + timeoutMs;
                while (true) {
                    long remain = deadline - System.currentTimeMillis();
                    // The deadline covers the whole command, not each line, so steady output
                    // cannot stretch it.
                    if (remain <= 0) {
                        Log.w(TAG, "RootShell exec timeout id=" + id);
                        // After a timeout the shell may still be running the script, so it is torn
                        // down instead of reused.
                        reset();
                        return null;
                    }
                    String l = lines.poll(remain, TimeUnit.MILLISECONDS);
                    if (l == null) {
                        Log.w(TAG, "RootShell exec read timeout id=" + id);
                        reset();
                        return null;
                    }
                    // Output whose last line has no newline shares its line with the marker: the
                    // text before the marker is kept as output.
                    int at = l.indexOf(marker);
                    if (at >= 0) {
                        int code = 0;
                        try {
                            // A marker whose exit code cannot be parsed reads as code 0.
                            code = Integer.parseInt(l.substring(at + marker.length() + 1).trim());
                        } catch (Throwable ignored) {}
                        return new Result(code, out.append(l, 0, at).toString());
                    }
                    out.append(l).append('\n');
                }
            } catch (Throwable t) {
                Log.w(TAG, "RootShell exec failed: " + t);
                reset();
                return null;
            }
        }
    }

    /** String-returning convenience wrapper. Null means shell unavailable, failure or timeout. */
    public static String exec(String script, long timeoutMs) {
        Result r = execResult(script, timeoutMs);
        return r == null ? null : r.output;
    }

    public static String exec(String script) {
        return exec(script, DEFAULT_TIMEOUT_MS);
    }

    /** Spawn an interactive su shell if not already alive. */
    private static boolean ensureShell() throws Exception {
        // Called under LOCK by execResult and warmUp.
        if (proc != null && proc.isAlive() && writer != null && reader != null) {
            return true;
        }
        reset();

        Exception last = null;
        for (String bin : SU_BINS) {
            try {
                // Interactive shell on stdin/stdout; stderr is drained and logged.
                Process p = Runtime.getRuntime().exec(new String[] { "sh", "-c",
                        bin + " -M -c sh" });
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                        p.getOutputStream(), StandardCharsets.UTF_8));
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        p.getInputStream(), StandardCharsets.UTF_8));
                // stderr drain: log each line for debugging.
                Thread errDrain = new Thread(() -> {
                    try {
                        BufferedReader er = new BufferedReader(new InputStreamReader(
                                p.getErrorStream(), StandardCharsets.UTF_8));
                        String el;
                        while ((el = er.readLine()) != null) {
                            Log.i(TAG, "RootShell stderr: " + el);
                        }
                    } catch (Throwable ignored) {}
                }, "pickup-root-err");
                errDrain.setDaemon(true);
                errDrain.start();

                // Commit fields BEFORE the readiness probe so reset() can always
                // destroy/interrupt a hanging su shell, even on timeout.
                proc = p;
                writer = bw;
                reader = br;
                // Capped at 256 lines; a command with more output than the reader keeps up with
                // loses lines.
                // The reader thread keeps its own shell's stream and queue, so after a reset it
                // never reads from or feeds a newer shell.
                final BlockingQueue<String> q = new ArrayBlockingQueue<>(256);
                lines = q;
                readerThread = new Thread(() -> {
                    try {
                        String l;
                        while ((l = br.readLine()) != null) {
                            // Bounded backlog: when full, drop the oldest queued
                            // line (and this one).
                            if (!q.offer(l)) {
                                // The current line is dropped as well, not queued after the freed
                                // slot.
                                q.poll();
                            }
                        }
                    } catch (Throwable ignored) {}
                }, "pickup-root-reader");
                readerThread.setDaemon(true);
                readerThread.start();

                // Probe readiness with a unique sentinel.
                final String ready = "__PC_READY__";
                bw.write("echo \"" + ready + "\"\n");
                bw.flush();
                long deadline = System.currentTimeMillis() + DEFAULT_TIMEOUT_MS;
                boolean seen = false;
                while (System.currentTimeMillis() < deadline) {
                    String l = lines.poll(200, TimeUnit.MILLISECONDS);
                    if (l == null) continue;
                    // contains, not equals, so a ready line with a prompt or other prefix still
                    // counts.
                    if (l.contains(ready)) { seen = true; break; }
                }
                if (!seen) {
                    Log.w(TAG, "RootShell: shell not ready for " + bin);
                    reset();
                    // A silent candidate is torn down before the next path is tried, so only one
                    // shell is ever kept.
                    continue;
                }
                Log.i(TAG, "RootShell ready via " + bin);
                return true;
            } catch (Throwable t) {
                // Only the last failure is kept, and only for the log line below.
                last = (t instanceof Exception) ? (Exception) t : new RuntimeException(t);
                Log.w(TAG, "RootShell: " + bin + " failed: " + t);
                reset();
            }
        }
        if (last != null) {
            Log.w(TAG, "RootShell: all su paths failed: " + last);
        }
        return false;
    }

    private static void reset() {
        // Every step is guarded, so reset can run on partly built state, as ensureShell does
        // before its fields are set.
        try { if (proc != null) proc.destroyForcibly(); } catch (Throwable ignored) {}
        try { if (readerThread != null) readerThread.interrupt(); } catch (Throwable ignored) {}
        proc = null;
        writer = null;
        reader = null;
        readerThread = null;
        lines = null;
    }
}
