/*
 * Tests TimeFormat conversions, EncryptTools digests, the ZipTools archive layout and AsyncTask
 * retries, using round trips or known answers.
 */
package co.mivetra.boot.common;

import co.mivetra.boot.common.tools.AsyncTask;
import co.mivetra.boot.common.tools.EncryptTools;
import co.mivetra.boot.common.tools.ZipTools;
import co.mivetra.boot.common.type.TimeFormat;
import co.mivetra.boot.common.validate.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.StreamUtils;

import static co.mivetra.boot.common.type.TimeFormat.*;
import static org.junit.jupiter.api.Assertions.*;

class ToolsTest {

    @Test
    void timeFormats() {
        LocalDateTime time = LocalDateTime.of(2024, 1, 2, 3, 4, 5);
        assertEquals("2024-01-02 03:04:05", TimeFormat.toStr(time, DATETIME));
        assertEquals("20240102", TimeFormat.toStr(LocalDate.of(2024, 1, 2), DATE_NOTLINE));
        assertEquals(time, TimeFormat.toTime("20240102030405", DATETIME_NOTLINE));
        // A date-only pattern parsed to LocalDateTime gives midnight. A month-only pattern gives
        // midnight on the first day of the month.
        assertEquals(LocalDateTime.of(2024, 1, 2, 0, 0), TimeFormat.toTime("2024-01-02", DATE));
        assertEquals(LocalDate.of(2024, 1, 2), TimeFormat.toDate("2024-01-02", DATE));
        assertEquals(LocalDateTime.of(2024, 1, 1, 0, 0), TimeFormat.toTime("2024-01", MONTH));
        assertEquals(LocalTime.of(3, 4, 5), TimeFormat.toTime("03:04:05", TIME).toLocalTime());
        // toOrigin drops to the start of the day, nanoseconds included, and toTerminus moves to
        // 23:59:59.999999999.
        assertEquals(LocalDateTime.of(2024, 1, 2, 0, 0), TimeFormat.toOrigin(time.withNano(7)));
        assertEquals(LocalDateTime.of(2024, 1, 2, 23, 59, 59, 999999999), TimeFormat.toTerminus(time));
        // A round trip through java.util.Date restores the same time. The millisecond and second
        // values agree with that Date, seconds being milliseconds / 1000.
        assertEquals(time, TimeFormat.fromDate(TimeFormat.toDate(time)));
        assertEquals(TimeFormat.toDate(time).getTime(), TimeFormat.toMilliSecond(time));
        assertEquals(TimeFormat.toDate(time).getTime() / 1000, TimeFormat.toSecond(time));
        assertEquals(Duration.ofHours(2), TimeFormat.between(time, time.plusHours(2)));
        // A value one digit short and a one-digit month both fail strict parsing and surface as
        // ValidationException.
        assertThrows(ValidationException.class, () -> TimeFormat.toTime("2024010203040", DATETIME_NOTLINE));
        assertThrows(ValidationException.class, () -> TimeFormat.toDate("2024-1-02", DATE));
    }

    @Test
    void digests() {
        // These md5, sha256 and HMAC values are the widely used known answers for these inputs.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptTools.md5("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", EncryptTools.sha256("abc"));
        assertEquals("6eb38536ab1f664def454974760d0147", EncryptTools.createPassword("abc"));
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                EncryptTools.hmacSHA256("The quick brown fox jumps over the lazy dog", "key"));
        // Blank input and an empty key give null instead of a digest.
        assertNull(EncryptTools.md5(" "));
        assertNull(EncryptTools.hmacSHA256("data", ""));
    }

    @Test
    void zipPutsDirectoryContentsAtTheRoot(@TempDir Path tmp) throws Exception {
        // Builds d/a.txt and d/e/b.txt, plus a separate file c.txt.
        Path dir = Files.createDirectories(tmp.resolve("d/e"));
        Files.write(dir.resolve("b.txt"), "bee".getBytes());
        Files.write(tmp.resolve("d/a.txt"), "a".getBytes());
        Path single = Files.write(tmp.resolve("c.txt"), "c".getBytes());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            ZipTools.write(zos, new File[]{tmp.resolve("d").toFile(), single.toFile()});
        }
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(StreamUtils.copyToByteArray(zis)));
            }
        }
        Map<String, String> expected = new HashMap<>();
        // A directory passed in has its contents placed at the archive root. Its own entry becomes
        // "/", subdirectories keep relative paths ending in a slash, and a plain file is stored
        // under its own name.
        expected.put("/", "");
        expected.put("a.txt", "a");
        expected.put("e/", "");
        expected.put("e/b.txt", "bee");
        expected.put("c.txt", "c");
        assertEquals(expected, entries);
    }

    @Test
    void asyncTaskRetries() {
        // execute passes the first argument to the function and tries up to the given number of
        // times, so 2 + 1 gives 3 on the first try.
        assertEquals(3, (int) AsyncTask.ME.execute(2, 3, x -> x + 1));
        AtomicInteger calls = new AtomicInteger();
        // Throws on calls 1 and 2 and succeeds on call 3, so "ok" comes back after exactly three
        // calls.
        assertEquals("ok", AsyncTask.ME.execute(calls, 3, c -> {
            if (c.incrementAndGet() < 3) {
                throw new IllegalStateException("fail " + c.get());
            }
            return "ok";
        }));
        assertEquals(3, calls.get());
        calls.set(0);
        // When every attempt throws, the result is null, and the count shows exactly 2 attempts.
        assertNull(AsyncTask.ME.execute(calls, 2, c -> {
            c.incrementAndGet();
            throw new IllegalStateException("always");
        }));
        assertEquals(2, calls.get());
    }
}
