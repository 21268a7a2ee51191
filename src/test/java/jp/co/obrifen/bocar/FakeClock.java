package jp.co.obrifen.bocar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Moves the test JVM's wall clock through libfaketime, which the pom preloads into it with
 * FAKETIME_TIMESTAMP_FILE and a cache of one second.
 */
public final class FakeClock {
    private FakeClock() {}

    /** Sets the clock to the given local date and time, e.g. "2014-04-05T10:00:00". */
    public static void set(String localDateTime) {
        long target = LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).toEpochSecond();
        long real = System.currentTimeMillis() / 1000 - currentOffset();
        write(target - real);
    }

    /** Back to the real date. */
    public static void reset() {
        write(0);
    }

    private static File file() {
        return new File(System.getenv("FAKETIME_TIMESTAMP_FILE"));
    }

    private static long currentOffset() {
        try {
            return file().exists() ? Long.parseLong(Files.readString(file().toPath()).trim()) : 0;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(long offset) {
        try {
            File tmp = new File(file().getPath() + ".tmp");
            Files.writeString(tmp.toPath(), (offset < 0 ? "" : "+") + offset + "\n");
            Files.move(tmp.toPath(), file().toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // libfaketime reads the file again once its cache of one second has run out, counted
            // in whole seconds of the real clock: that can take up to 2 s
            Thread.sleep(2100);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
