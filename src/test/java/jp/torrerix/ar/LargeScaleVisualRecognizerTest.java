/*
 * Checks LargeScaleVisualRecognizer against one database built from an image file copied out of
 * the app's raw resources. A camera-sized frame of that same page must be recognised once, under
 * the file's base name as tag and with a confidence at or above the detection rate. A frame of
 * another page must give nothing. A database file that holds text, not an image, must be refused
 * when it is added.
 */
package jp.torrerix.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import jp.co.obrifen.bocar.CameraFrames;
import jp.co.obrifen.bocar.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LargeScaleVisualRecognizerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void recognisesItsDatabaseImageByTag() throws IOException {
        // The frames below are built at this same 640x480 YUV420 size.
        LargeScaleVisualRecognizer recognizer = new LargeScaleVisualRecognizer(new CameraProperty(640, 480, CameraProperty.Format.YUV420, 45));
        // The recognizer reads the database from a file path, so the raw resource is first copied
        // into a per-test temporary folder.
        recognizer.addDatabase(new LargeScaleVisualRecognizer.Database(file(R.raw.qdb_cover, "qdb_cover.pgm")));

        List<LargeScaleVisualRecognizer.Result> results = recognizer.recognize(frame(R.raw.qdb_cover));
        assertEquals(1, results.size());
        // The tag is the file name without its extension.
        assertEquals("qdb_cover", results.get(0).getTag());
        assertTrue(results.get(0).getConfidence() >= recognizer.getDetectionRate());
        assertTrue(recognizer.recognize(frame(R.raw.qdb_p2)).isEmpty());
        // a file that holds no image is refused
        LargeScaleVisualRecognizer.Database text = new LargeScaleVisualRecognizer.Database(file(R.raw.qmd_cover, "qmd_cover.txt"));
        // The Database is built outside the lambda, so the exception has to come from addDatabase,
        // not from constructing the database.
        assertThrows(UnsupportedOperationException.class, () -> recognizer.addDatabase(text));
    }

    private Image frame(int rawId) {
        return new Image(640, 480, CameraProperty.Format.YUV420, CameraFrames.frameOf(resources, rawId, 640, 480));
    }

    private File file(int rawId, String name) throws IOException {
        File file = new File(folder.getRoot(), name);
        // Files.copy fails if the target exists; each name is used only once within a test, and
        // the temporary folder is new for each test.
        try (InputStream in = resources.openRawResource(rawId)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }
}
