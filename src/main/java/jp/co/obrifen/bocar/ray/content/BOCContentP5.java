/*
 * Plays three movies in turn on the shared movieNode, each paired with telops that advance one
 * press at a time. When the scan movie ends, didFinishPlaying enables and starts p5_1. onPressFeed
 * walks currentTelopNum from 0 to 8, and the steps that switch movies, 2 and 5, only act once the
 * current movie has stopped. Steps 1 and 4 hide the feed while a movie is still running, and
 * didFinishPlaying shows it again when p5_1 or p5_2 ends. resetContent pauses, rewinds and hides
 * all three movies before the base reset.
 */
package jp.co.obrifen.bocar.ray.content;

import android.content.Context;
import android.view.MotionEvent;

import jp.co.obrifen.bocar.ray.R;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.Player;
import jp.torrerix.cg.Quad;
import jp.torrerix.cg.WebM;
import jp.torrerix.cg.WebMTextureAnimator;

public class BOCContentP5 extends BOCContent {

    /**
     * Each p5_N triple works the same way: the animator provides the texture and its player, the
     * Quad draws the texture, and the Node is toggled to show or hide it.
     */
    private WebMTextureAnimator p5_1Animator;

    private Quad p5_1Movie;

    private Node p5_1MovieNode;

    private WebMTextureAnimator p5_2Animator;

    private Quad p5_2Movie;

    private Node p5_2MovieNode;

    private WebMTextureAnimator p5_3Animator;

    private Quad p5_3Movie;

    private Node p5_3MovieNode;

    public BOCContentP5(Context context) {
        super(context);
    }

    public BOCContentP5(Context context, String scanMovieName) {
        super(context, scanMovieName);
    }

    @Override
    protected void initObjects() {
        super.initObjects();

        // Reused for each of the three movies; only the animators keep a reference.
        WebM webM;

        // Create Object p5_1.
        webM = new WebM(getWebMFile("p5_1.webm"));
        p5_1Animator = webM.createTextureAnimator();
        // Loop count 0 with this object as delegate, so didFinishPlaying sees the end of the
        // movie; all three movies use the same setup.
        p5_1Animator.getPlayer().setNumberOfLoops(0);
        p5_1Animator.getPlayer().setDelegate(this);
        p5_1Movie = new Quad(p5_1Animator.getTexture());
        p5_1MovieNode = new Node(p5_1Movie);
        p5_1MovieNode.translate(0, 0, 0);
        // All three nodes start hidden; p5_1 appears when the scan movie ends.
        p5_1MovieNode.setEnabled(false);
        movieNode.addChild(p5_1MovieNode);

        // Create Object p5_2.
        webM = new WebM(getWebMFile("p5_2.webm"));
        p5_2Animator = webM.createTextureAnimator();
        p5_2Animator.getPlayer().setNumberOfLoops(0);
        p5_2Animator.getPlayer().setDelegate(this);
        p5_2Movie = new Quad(p5_2Animator.getTexture());
        p5_2MovieNode = new Node(p5_2Movie);
        p5_2MovieNode.translate(0, 0, 0);
        p5_2MovieNode.setEnabled(false);
        movieNode.addChild(p5_2MovieNode);

        // Create Object p5_3.
        webM = new WebM(getWebMFile("p5_3.webm"));
        p5_3Animator = webM.createTextureAnimator();
        p5_3Animator.getPlayer().setNumberOfLoops(0);
        p5_3Animator.getPlayer().setDelegate(this);
        p5_3Movie = new Quad(p5_3Animator.getTexture());
        p5_3MovieNode = new Node(p5_3Movie);
        p5_3MovieNode.translate(0, 0, 0);
        p5_3MovieNode.setEnabled(false);
        movieNode.addChild(p5_3MovieNode);
    }

    @Override
    protected void handleDetailedContents() {
        super.handleDetailedContents();
        // All three textures are updated on each call after the base handling, whether or not
        // their node is visible.
        p5_1Animator.updateTexture();
        p5_2Animator.updateTexture();
        p5_3Animator.updateTexture();
    }

    @Override
    public void resetContent() {
        // Pause and rewind to 0 so that a later run replays each movie from the start.
        p5_1Animator.getPlayer().pause();
        p5_1Animator.getPlayer().setCurrentTime(0);
        p5_2Animator.getPlayer().pause();
        p5_2Animator.getPlayer().setCurrentTime(0);
        p5_3Animator.getPlayer().pause();
        p5_3Animator.getPlayer().setCurrentTime(0);

        p5_1MovieNode.setEnabled(false);
        p5_2MovieNode.setEnabled(false);
        p5_3MovieNode.setEnabled(false);

        if (mListener != null) {
            mListener.hideTelop();
            mListener.hideFeed();
            mListener.hideCameraButton();
        }
        // The base reset runs last, after this page's movies and UI are cleared.
        super.resetContent();
    }

    /**
     * Touch Operation
     */

    @Override
    public void onPressFeed() {
        // Without a listener no step runs and the counter does not move.
        if (mListener != null) {
            switch (currentTelopNum) {
                case 0:
                    if (mListener != null) {
                        mListener.updateTelop(R.drawable.boc_telop_5_1_1);
                        mListener.showFeed();
                        currentTelopNum++;
                    }
                    break;
                case 1:
                    if (mListener != null) {
                        mListener.updateTelop(R.drawable.boc_telop_5_1_2);
                        currentTelopNum++;
                    }
                    // Hides the feed while p5_1 has not reached its end; didFinishPlaying brings
                    // it back when the movie finishes.
                    if (p5_1Animator.getPlayer().getCurrentTime() < p5_1Animator.getPlayer()
                            .getDuration()) {
                        if (mListener != null) {
                            mListener.hideFeed();
                        }
                    }
                    break;
                case 2:
                    // Switches to p5_2 only after p5_1 has stopped. A press during playback is
                    // ignored and the counter stays at 2.
                    if (!p5_1Animator.getPlayer().isPlaying()) {
                        if (mListener != null) {
                            mListener.updateTelop(R.drawable.boc_telop_5_2_1);
                            currentTelopNum++;
                        }
                        p5_1Animator.getPlayer().pause();
                        p5_1MovieNode.setEnabled(false);
                        p5_2MovieNode.setEnabled(true);
                        p5_2Animator.getPlayer().play();
                    }
                    break;
                case 3:
                    if (mListener != null) {
                        mListener.updateTelop(R.drawable.boc_telop_5_2_2);
                        currentTelopNum++;
                    }
                    break;
                case 4:
                    if (mListener != null) {
                        mListener.updateTelop(R.drawable.boc_telop_5_2_3);
                        currentTelopNum++;
                    }
                    // The same hide-until-finished check, applied to p5_2.
                    if (p5_2Animator.getPlayer().getCurrentTime() < p5_2Animator.getPlayer()
                            .getDuration()) {
                        if (mListener != null) {
                            mListener.hideFeed();
                        }
                    }
                    break;
                case 5:
                    // Switches to p5_3 once p5_2 has stopped; the listener here is covered by the
                    // outer null check.
                    if (!p5_2Animator.getPlayer().isPlaying()) {
                        mListener.updateTelop(R.drawable.boc_telop_5_3_1);
                        currentTelopNum++;
                        p5_2Animator.getPlayer().pause();
                        p5_2MovieNode.setEnabled(false);
                        p5_3MovieNode.setEnabled(true);
                        p5_3Animator.getPlayer().play();
                    }
                    break;
                case 6:
                    if (mListener != null) {
                        mListener.updateTelop(R.drawable.boc_telop_5_3_2);
                        currentTelopNum++;
                    }
                    break;
                case 7:
                    if (mListener != null) {
                        mListener.updateTelop(R.drawable.boc_telop_5_3_3);
                        currentTelopNum++;
                    }
                    break;
                case 8:
                    // Final step, matching maxTelopNum 8; it does not increment, so later presses
                    // repeat it.
                    if (mListener != null) {
                        mListener.hideTelop();
                        mListener.hideFeed();
                        mListener.showCameraButton();
                    }
                    break;
            }
        }
    }

    @Override
    public void onPressScreen(MotionEvent event) {
        // Only finger-up counts, so one tap is one step.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onPressFeed();
        }
    }

    @Override
    public void setMaxTelopNum() {
        maxTelopNum = 8;
    }

    @Override
    public void didFinishPlaying(Player player) {
        super.didFinishPlaying(player);
        // The end of the scan movie shows and starts p5_1; this is checked separately from the
        // chain below.
        if (scanAnimator != null && player.equals(scanAnimator.getPlayer())) {
            p5_1MovieNode.setEnabled(true);
            p5_1Animator.getPlayer().play();
        }

        // The ends of p5_1 and p5_2 show the feed. The end of p5_3 has no handler, so steps 6 to 8
        // advance on presses alone.
        if (player.equals(p5_1Animator.getPlayer())) {
            if (mListener != null) {
                mListener.showFeed();
            }
        } else if (player.equals(p5_2Animator.getPlayer())) {
            if (mListener != null) {
                mListener.showFeed();
            }
        }
    }
}
