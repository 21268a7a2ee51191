/*
 * Checks the IO helpers on a reproducible 10000-byte buffer. getByteArray must stop at the length
 * asked for, or at the end of the stream if that comes first. copy must return the byte count,
 * replace an existing longer file completely, and throw IOException when the destination's folder
 * does not exist.
 */
package jp.torrerix.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsUpToALengthAndCopiesBetweenFiles() throws IOException {
        byte[] data = new byte[10000];
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(data);
        // more than one buffer of 4096, and all there is when the stream ends first
        assertArrayEquals(Arrays.copyOf(data, 5000), IO.getByteArray(new ByteArrayInputStream(data), 5000));
        // Asking for 20000 bytes from a 10000-byte stream gives back exactly those 10000.
        assertArrayEquals(data, IO.getByteArray(new ByteArrayInputStream(data), 20000));

        File in = folder.newFile(), out = folder.newFile();
        Files.write(in.toPath(), data);
        // The destination first holds 20000 zeros, so the exact match below shows the copy cut the
        // file down to 10000 bytes.
        Files.write(out.toPath(), new byte[20000]);
        assertEquals(10000, IO.copy(in, out));
        assertArrayEquals(data, IO.getByteArray(out));
        // "no/such/file" names a folder that does not exist, so the output file cannot be created.
        assertThrows(IOException.class, () -> IO.copy(in, new File(folder.getRoot(), "no/such/file")));
    }
}
