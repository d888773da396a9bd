package io.github.zalritro.pickupcode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Checks the raw central directory and bounded classes*.dex entries only. */
final class ArchiveClassProbe {
    /**
     * Matches classes.dex, classes2.dex through classes9.dex and classes10.dex onwards, but not
     * classes1.dex or classes0.dex.
     */
    private static final Pattern DEX_ENTRY = Pattern.compile("classes(?:[2-9]|[1-9][0-9]+)?\\.dex");
    private static final int MAX_DEX_ENTRIES = 64;
    private static final int MAX_DEX_BYTES = 32 * 1024 * 1024;
    private static final long MAX_ARCHIVE_DEX_BYTES = 128L * 1024 * 1024;
    private static final int DEX_HEADER_SIZE = 0x70;

    private ArchiveClassProbe() {}

    static boolean containsClass(File file, String binaryName) throws IOException {
        String path = binaryName.replace('.', '/');
        String descriptor = "L" + path + ";";
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry classEntry = zip.getEntry(path + ".class");
            // A plain .class entry in a jar-style archive answers the check without parsing any
            // DEX.
            if (classEntry != null && !classEntry.isDirectory()) return true;
            int dexCount = 0;
            long totalDexBytes = 0;
            IOException dexError = null;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()
                        || !DEX_ENTRY.matcher(entry.getName()).matches()) {
                    continue;
                }
                if (++dexCount > MAX_DEX_ENTRIES) throw invalid("too many DEX entries");
                long declaredSize = entry.getSize();
                // The total DEX budget is the smaller of 128 MiB and half the heap; each single
                // entry is capped at the smaller of 32 MiB and a quarter of the heap.
                long probeBudget = Math.min(MAX_ARCHIVE_DEX_BYTES,
                        Runtime.getRuntime().maxMemory() / 2L);
                // A size of -1 means the central directory does not declare it, and the entry is
                // rejected rather than read without a bound.
                if (declaredSize < 0 || declaredSize > MAX_DEX_BYTES
                        || declaredSize > Math.min(MAX_DEX_BYTES,
                                Runtime.getRuntime().maxMemory() / 4L)
                        || declaredSize > probeBudget - totalDexBytes) {
                    throw invalid("DEX size exceeds probe budget");
                }
                totalDexBytes += declaredSize;
                try (InputStream in = zip.getInputStream(entry)) {
                    // The cast is safe because declaredSize was capped at MAX_DEX_BYTES above.
                    if (containsDexClass(readDex(in, (int) declaredSize), descriptor)) {
                        return true;
                    }
                } catch (OutOfMemoryError e) {
                    throw new IOException("not enough memory for DEX probe", e);
                } catch (IOException e) {
                    // Keep probing the remaining DEX entries; report the error only if none matches.
                    dexError = e;
                }
            }
            // A match in any entry returns true before this point, so a bad entry only fails the
            // probe when nothing else matched.
            if (dexError != null) throw dexError;
        }
        return false;
    }

    private static byte[] readDex(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        int offset = 0;
        while (offset < size) {
            int read = in.read(data, offset, size - offset);
            if (read < 0) throw invalid("truncated DEX entry");
            if (read == 0) throw invalid("empty DEX read");
            offset += read;
        }
        // Data beyond the declared size means the central directory disagrees with the stream.
        if (in.read() != -1) throw invalid("DEX entry size mismatch");
        return data;
    }

    private static boolean containsDexClass(byte[] dex, String descriptor) throws IOException {
        if (dex.length < DEX_HEADER_SIZE || dex[0] != 'd' || dex[1] != 'e'
                || dex[2] != 'x' || dex[3] != '\n' || dex[7] != 0) {
            throw invalid("invalid DEX header");
        }
        int version = 0;
        for (int i = 4; i < 7; i++) {
            if (dex[i] < '0' || dex[i] > '9') throw invalid("invalid DEX version");
            version = version * 10 + dex[i] - '0';
        }
        // Versions outside 035 to 040 are rejected.
        if (version < 35 || version > 40) {
            throw invalid("unsupported DEX version: " + version);
        }

        ByteBuffer bb = ByteBuffer.wrap(dex).order(ByteOrder.LITTLE_ENDIAN);
        int endianTag = bb.getInt(40);
        // The tag read in reversed byte order means the file is big-endian, so the buffer is
        // switched before any other field is read.
        if (endianTag == 0x78563412) {
            bb.order(ByteOrder.BIG_ENDIAN);
        } else if (endianTag != 0x12345678) {
            throw invalid("invalid DEX endian tag");
        }

        // The declared file size must equal the bytes actually read, which bounds every later
        // offset check.
        if (uint(bb, 32) != dex.length || uint(bb, 36) != DEX_HEADER_SIZE) {
            throw invalid("invalid DEX size/header size");
        }

        int stringCount = count(bb, 56);
        int stringOffset = table(bb, 60, stringCount, 4);
        int typeCount = count(bb, 64);
        int typeOffset = table(bb, 68, typeCount, 4);
        int classCount = count(bb, 96);
        // Each class_def is 32 bytes, and class_idx is its first field.
        int classOffset = table(bb, 100, classCount, 32);
        long dataSize = uint(bb, 104);
        long dataOffset = uint(bb, 108);
        // The string data offsets checked below must lie inside this section.
        if (dataOffset < DEX_HEADER_SIZE || dataOffset + dataSize != dex.length) {
            throw invalid("invalid DEX data section");
        }

        for (int i = 0; i < classCount; i++) {
            int classDefOffset = classOffset + i * 32;
            long typeIdx = uint(bb, classDefOffset);
            if (typeIdx >= typeCount) throw invalid("invalid class_idx");
            long descriptorIdx = uint(bb, typeOffset + (int) typeIdx * 4);
            if (descriptorIdx >= stringCount) throw invalid("invalid descriptor_idx");
            long stringOffsetValue = uint(bb, stringOffset + (int) descriptorIdx * 4);
            if (stringOffsetValue < dataOffset || stringOffsetValue >= dex.length) {
                throw invalid("invalid string_data_off");
            }
            if (matchesString(dex, (int) stringOffsetValue, descriptor)) return true;
        }
        return false;
    }

    private static long uint(ByteBuffer bb, int off) {
        return bb.getInt(off) & 0xffffffffL;
    }

    private static int count(ByteBuffer bb, int off) throws IOException {
        long raw = uint(bb, off);
        if (raw > Integer.MAX_VALUE) throw invalid("invalid DEX table count");
        return (int) raw;
    }

    private static int table(ByteBuffer bb, int off, int count, int width) throws IOException {
        long raw = uint(bb, off);
        // Checks in long arithmetic so count * width cannot overflow; non-empty tables must start
        // past the header and be 4-byte aligned.
        if (raw > bb.limit() || raw + (long) count * width > bb.limit()
                || count > 0 && (raw < DEX_HEADER_SIZE || (raw & 3) != 0)) {
            throw invalid("invalid DEX table bounds");
        }
        return (int) raw;
    }

    /** Compares the ULEB128-prefixed MUTF-8 string data at off with expected without building a String. */
    private static boolean matchesString(byte[] dex, int off, String expected) throws IOException {
        long utf16Len = 0;
        int shift = 0;
        // A ULEB128 value is at most 5 bytes; on the fifth byte (shift 28) only the low 4 bits may
        // be set, or the value would exceed 32 bits.
        while (off < dex.length && shift <= 28) {
            byte b = dex[off++];
            if (shift == 28 && (b & 0xf0) != 0) throw invalid("ULEB128 overflow");
            utf16Len |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                if (utf16Len != expected.length()) return false;
                // Uses >= so the terminator byte at off + length is also in bounds.
                if ((long) off + expected.length() >= dex.length) {
                    throw invalid("truncated descriptor");
                }
                for (int i = 0; i < expected.length(); i++) {
                    // Byte-to-char comparison only matches ASCII descriptors; any multi-byte
                    // MUTF-8 sequence fails the match.
                    if ((dex[off + i] & 0xff) != expected.charAt(i)) return false;
                }
                // Modified UTF-8 encodes U+0000 as two bytes, so a single zero byte is the terminator.
                if (dex[off + expected.length()] != 0) return false;
                return true;
            }
            shift += 7;
        }
        throw invalid("invalid ULEB128 length");
    }

    private static IOException invalid(String message) {
        return new IOException(message);
    }
}
