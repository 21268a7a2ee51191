/*
 * Tests WebM clips and their players. A clip copied from the assets to a file must decode frames
 * onto a SynchronizedTexture through WebMTextureAnimator, then loop and finish as its loop count
 * sets. A seek past the end, or a release while playing, must leave no delegate callback pending.
 * An asset clip read from the package must report its size and duration.
 */
package jp.torrerix.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.torrerix.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebMTextureAnimatorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void assetClipPlaysOntoItsTextureLoopsAndFinishes() throws Exception {
        // as the pages do: the asset copied to a file, a player of its own onto a texture
        Context context = RuntimeEnvironment.getApplication();
        File file = folder.newFile("p6.webm");
        // WebM is opened on a File, so the asset is copied into a file first.
        try (InputStream in = context.getAssets().open("p6.webm"); OutputStream out = new FileOutputStream(file)) {
            IO.copy(in, out);
        }
        WebM webM = new WebM(file);
        List<Image> frames = new ArrayList<>();
        // The subclass records every image given to the texture before passing it on.
        SynchronizedTexture texture = new SynchronizedTexture(new Texture(new Image(webM.getWidth(), webM.getHeight(), new Color(0, 0, 0, 255)))) {
            @Override
            public synchronized void updateImage(Image image) {
                frames.add(image);
                super.updateImage(image);
            }
        };
        WebMTextureAnimator animator = new WebMTextureAnimator(texture, webM.createPlayer());
        // One update is enough to decode and hand over the first frame.
        animator.updateTexture();
        assertEquals("64x48", frames.get(0).getWidth() + "x" + frames.get(0).getHeight());
        // a 64x48 image in a 64x64 texture
        assertEquals(1f, texture.getMaxU(), 0);
        // 64 / 64 = 1 across and 48 / 64 = 0.75 down.
        assertEquals(0.75f, texture.getMaxV(), 0);

        WebMPlayer player = animator.getPlayer();
        BlockingQueue<String> events = events(player);
        // With one loop the clip plays twice: first "looped", then "finished".
        player.setNumberOfLoops(1);
        player.play();
        assertEquals("looped", events.poll(3, TimeUnit.SECONDS));
        assertEquals("finished", events.poll(3, TimeUnit.SECONDS));
        assertFalse(player.isPlaying());
        // Nothing more arrives after finishing.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aSeekPastTheEndOrAReleaseLeavesNoCallbackPending() throws Exception {
        WebMPlayer player = new WebM(RuntimeEnvironment.getApplication(), "scan_p2united.webm").createPlayer();
        BlockingQueue<String> events = events(player);
        player.setNumberOfLoops(-1);
        // the 1 s clip sought to 5 s stops at its end, and nothing loops it on while stopped
        player.play();
        player.setCurrentTime(5);
        // Seeking to 5 s on a 1 s clip stops it even though it loops without end.
        assertFalse(player.isPlaying());
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));

        // released while playing: its end never calls back, and the native player is left alone
        player.rewind();
        player.play();
        player.release();
        // After release the player reports a duration of 0.
        assertEquals(0, player.getDuration(), 0);
        player.setCurrentTime(0);
        player.play();
        // 1.5 s is longer than the clip, so an end callback would show up if one were pending.
        assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
    }

    /** What the player tells its delegate, in order. */
    private static BlockingQueue<String> events(Player player) {
        // A LinkedBlockingQueue lets the test wait with a timeout for callbacks that may come from
        // another thread.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        player.setDelegate(new Player.Delegate() {
            @Override
            public void didFinishPlaying(Player p) {
                events.add("finished");
            }

            @Override
            public void didLoop(Player p) {
                events.add("looped");
            }
        });
        return events;
    }

    @Test
    public void webMOfAnAppAssetHasItsHeadersSizeAndDuration() {
        // read from the package, where aapt stores the clip as assets/p14.webm
        WebM webM = new WebM(RuntimeEnvironment.getApplication(), "p14.webm");
        assertEquals("64x48", webM.getWidth() + "x" + webM.getHeight());
        // The duration is in seconds, checked within 1 ms.
        assertEquals(3.0, webM.getDuration(), 0.001);
    }
}
