/*
 * Drives a page that first plays a 3D model animation alongside a movie quad, then slides both
 * along z and switches to a chain of four further movies, each advanced by a press. initObjects
 * builds the scene, with the model and p20_1 under animationNode and p20_2 to p20_5 under
 * movieNode. didFinishPlaying starts the first stage when the scan movie ends, and shows the feed
 * as each of the first four movies ends. onPressFeed walks currentTelopNum from 0 to 6, updating
 * the telop and starting the next movie only once the previous one has stopped. The press at step
 * 1 only arms a timed slide, and handleInitAnimationDone plays that slide out and itself moves the
 * counter from 1 to 2.
 */
package jp.co.obrifen.bocar.ray.content;

import android.content.Context;
import android.view.MotionEvent;

import java.util.concurrent.TimeUnit;

import jp.co.obrifen.bocar.ray.R;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.Player;
import jp.torrerix.cg.QMD;
import jp.torrerix.cg.Quad;
import jp.torrerix.cg.WebM;
import jp.torrerix.cg.WebMTextureAnimator;
import jp.torrerix.math.IllegalDirectionVectorException;
import jp.torrerix.math.Matrix4x4;

public class BOCContentP20 extends BOCContent {

    /**
     * Animated model loaded from qmd_p20_1; its player starts together with p20_1 and is paused
     * and hidden when the slide finishes.
     */
    QMD.Node qmdNode;

    /**
     * Each p20_N group works the same way: the animator supplies the movie texture and its player,
     * the Quad draws that texture, and the Node is what gets enabled or disabled to show it.
     */
    private WebMTextureAnimator p20_1WebmTexture;

    private Quad p20_1Webm;

    private Node p20_1Node;

    private WebMTextureAnimator p20_2WebmTexture;

    private Quad p20_2Webm;

    private Node p20_2Node;

    private WebMTextureAnimator p20_3WebmTexture;

    private Quad p20_3Webm;

    private Node p20_3Node;

    private WebMTextureAnimator p20_4WebmTexture;

    private Quad p20_4Webm;

    private Node p20_4Node;

    private WebMTextureAnimator p20_5WebmTexture;

    private Quad p20_5Webm;

    private Node p20_5Node;

    /**
     * 0 means idle, 1 means the slide is running since triggerTime, and 2 means the slide has
     * finished; handleInitAnimationDone acts only in state 1.
     */
    private int animationState = 0;

    /**
     * Wall-clock milliseconds of the step-1 press, used as the start point for the slide's elapsed
     * time.
     */
    private long triggerTime;

    public BOCContentP20(Context context) {
        super(context);
    }

    public BOCContentP20(Context context, String scanMovieName) {
        super(context, scanMovieName);
    }

    /**
     * Touch Operation
     */
    @Override
    public void onPressFeed() {
        if (mListener != null) {
            switch (currentTelopNum) {
                case 0:
                    // Show 1st telop.
                    if (mListener != null) {
                        mListener.updateTelop(R.drawable.boc_telop_20_1_1);
                        currentTelopNum++;
                    }
                    break;
                case 1:
                    // Trigger for animation
                    if (!p20_1WebmTexture.getPlayer().isPlaying()) {
                        if (mListener != null) {
                            triggerTime = System.currentTimeMillis();
                            animationState = 1;
                        }
                    }
                    break;
                case 2:
                    // Show 2nd telop.
                    mListener.updateTelop(R.drawable.boc_telop_20_2_2);
                    currentTelopNum++;

                    // Hide feeds if movie is playing.
                    if (p20_2WebmTexture.getPlayer().getCurrentTime() < p20_2WebmTexture.getPlayer().getDuration()) {
                        if (mListener != null) {
                            mListener.hideFeed();
                        }
                    }
                    break;
                case 3:
                    // Show 3rd telop and play p20_3.
                    if (!p20_2WebmTexture.getPlayer().isPlaying()) {
                        mListener.updateTelop(R.drawable.boc_telop_20_3_1);
                        currentTelopNum++;

                        p20_3Node.setEnabled(true);
                        p20_3WebmTexture.getPlayer().play();
                    }

                    if (p20_3WebmTexture.getPlayer().getCurrentTime() < p20_3WebmTexture.getPlayer().getDuration()) {
                        if (mListener != null) {
                            mListener.hideFeed();
                        }
                    }
                    break;
                case 4:
                    // Show 4th telop and play p20_4.
                    if (!p20_3WebmTexture.getPlayer().isPlaying()) {
                        mListener.updateTelop(R.drawable.boc_telop_20_4_1);
                        currentTelopNum++;

                        p20_4Node.setEnabled(true);
                        p20_4WebmTexture.getPlayer().play();
                    }

                    if (p20_4WebmTexture.getPlayer().getCurrentTime() < p20_4WebmTexture.getPlayer().getDuration()) {
                        if (mListener != null) {
                            mListener.hideFeed();
                        }
                    }
                    break;
                case 5:
                    // Show 5th telop and play p20_5.
                    if (!p20_4WebmTexture.getPlayer().isPlaying()) {
                        mListener.updateTelop(R.drawable.boc_telop_20_5_1);
                        currentTelopNum++;

                        p20_5Node.setEnabled(true);
                        p20_5WebmTexture.getPlayer().play();
                    }

                    if (p20_5WebmTexture.getPlayer().getCurrentTime() < p20_5WebmTexture.getPlayer().getDuration()) {
                        if (mListener != null) {
                            mListener.hideFeed();
                        }
                    }
                    break;
                case 6:
                    // Finalize content.
                    mListener.hideFeed();
                    mListener.hideTelop();
                    mListener.showCameraButton();
                    break;
            }
        }
    }

    @Override
    public void onPressScreen(MotionEvent event) {
        // Only the finger-up event counts, so one tap advances one step instead of two.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onPressFeed();
        }
    }

    @Override
    protected void handleDetailedContents() {
        // All five textures are updated on each call, whether or not their node is enabled.
        p20_1WebmTexture.updateTexture();
        p20_2WebmTexture.updateTexture();
        p20_3WebmTexture.updateTexture();
        p20_4WebmTexture.updateTexture();
        p20_5WebmTexture.updateTexture();
    }

    @Override
    public void resetContent() {
        // Pauses and rewinds each movie to time 0 so that a later run replays it from the start.
        p20_1WebmTexture.getPlayer().pause();
        p20_1WebmTexture.getPlayer().setCurrentTime(0);
        p20_2WebmTexture.getPlayer().pause();
        p20_2WebmTexture.getPlayer().setCurrentTime(0);
        p20_3WebmTexture.getPlayer().pause();
        p20_3WebmTexture.getPlayer().setCurrentTime(0);
        p20_4WebmTexture.getPlayer().pause();
        p20_4WebmTexture.getPlayer().setCurrentTime(0);
        p20_5WebmTexture.getPlayer().pause();
        p20_5WebmTexture.getPlayer().setCurrentTime(0);

        // Hides all five movie nodes, including p20_1, which initObjects left enabled.
        p20_1Node.setEnabled(false);
        p20_2Node.setEnabled(false);
        p20_3Node.setEnabled(false);
        p20_4Node.setEnabled(false);
        p20_5Node.setEnabled(false);

        if (mListener != null) {
            mListener.hideTelop();
            mListener.hideFeed();
            mListener.hideCameraButton();
        }
        // This page's players, nodes and UI are cleared before the base reset runs.
        super.resetContent();
    }

    @Override
    public void setMaxTelopNum() {
        // Matches the last case handled in onPressFeed.
        maxTelopNum = 6;
    }

    @Override
    protected void initObjects() {
        super.initObjects();

        // Load the QMD model from raw resources.
        QMD qmd = new QMD(
                context.getApplicationContext().getResources(),
                R.raw.qmd_p20_1);
        qmdNode = qmd.createNode(0);
        qmdNode.scale(0.01);
        // The rotation axis is the fixed x axis, so the checked exception is rethrown unchecked
        // instead of being handled.
        try {
            qmdNode.rotateInDegrees(90.0, 1.0, 0.0, 0.0);
        } catch (IllegalDirectionVectorException e) {
            throw new RuntimeException("Never happens.");
        }
        qmdNode.translate(0.0, 0.0, 0.079);
        qmdNode.setTransformation(new Matrix4x4(
            0.012396,-0.0,-0.012396,0.25,
            -0.012396,-0.0,-0.012396,-0.232821,
            0.0,0.017531,-0.0,0.116875,
            0.0,0.0,0.0,1.0));
        // The model and the p20_1 quad both hang under animationNode, so the slide in
        // handleInitAnimationDone moves them together.
        animationNode.addChild(qmdNode);

        p20_1WebmTexture = new WebM(getWebMFile("p20_1.webm")).createTextureAnimator();
        // Loop count 0 with this object as delegate, so that didFinishPlaying hears when the movie
        // ends; all five movies use the same setup.
        p20_1WebmTexture.getPlayer().setNumberOfLoops(0);
        p20_1WebmTexture.getPlayer().setDelegate(this);
        p20_1Webm = new Quad(p20_1WebmTexture.getTexture());
        p20_1Webm.setTransformation(new Matrix4x4(
                1.297833,0.0,0.712638,-0.553933,
                1.318381,-0.0,-0.701531,0.48933099999999996,
                0.0,1.0,-0.0,0.502092,
                0.0,0.0,0.0,1.0));
        p20_1Node = new Node(p20_1Webm);
        animationNode.addChild(p20_1Node);

        modelNode.addChild(animationNode);
        // Target z for the slide; it is negative, so handleInitAnimationDone moves the node from 0
        // toward -1.5.
        animationZOffset = -1.5f;

        p20_2WebmTexture = new WebM(getWebMFile("p20_2.webm")).createTextureAnimator();
        p20_2WebmTexture.getPlayer().setNumberOfLoops(0);
        p20_2WebmTexture.getPlayer().setDelegate(this);
        p20_2Webm = new Quad(p20_2WebmTexture.getTexture());
        // p20_2 to p20_5 use identity rotation with z offsets of 0.005, 0.01, 0.015 and 0.02, so
        // each later movie sits a little further along z than the one before instead of sharing
        // one plane.
        p20_2Webm.setTransformation(new Matrix4x4(
                1.0, 0.0, 0.0, 0.0,
                0.0, 1.0, 0.0, 0.0,
                0.0, 0.0, 1.0, 0.005,
                0.0, 0.0, 0.0, 1.0));
        p20_2Node = new Node(p20_2Webm);
        // Hidden until the slide completes and enables it.
        p20_2Node.setEnabled(false);
        movieNode.addChild(p20_2Node);

        p20_3WebmTexture = new WebM(getWebMFile("p20_3.webm")).createTextureAnimator();
        p20_3WebmTexture.getPlayer().setNumberOfLoops(0);
        p20_3WebmTexture.getPlayer().setDelegate(this);
        p20_3Webm = new Quad(p20_3WebmTexture.getTexture());
        p20_3Webm.setTransformation(new Matrix4x4(
                1.0, 0.0, 0.0, 0.0,
                0.0, 1.0, 0.0, 0.0,
                0.0, 0.0, 1.0, 0.01,
                0.0, 0.0, 0.0, 1.0));
        p20_3Node = new Node(p20_3Webm);
        p20_3Node.setEnabled(false);
        movieNode.addChild(p20_3Node);

        p20_4WebmTexture = new WebM(getWebMFile("p20_4.webm")).createTextureAnimator();
        p20_4WebmTexture.getPlayer().setNumberOfLoops(0);
        p20_4WebmTexture.getPlayer().setDelegate(this);
        p20_4Webm = new Quad(p20_4WebmTexture.getTexture());
        p20_4Webm.setTransformation(new Matrix4x4(
                1.0, 0.0, 0.0, 0.0,
                0.0, 1.0, 0.0, 0.0,
                0.0, 0.0, 1.0, 0.015,
                0.0, 0.0, 0.0, 1.0));
        p20_4Node = new Node(p20_4Webm);
        p20_4Node.setEnabled(false);
        movieNode.addChild(p20_4Node);

        p20_5WebmTexture = new WebM(getWebMFile("p20_5.webm")).createTextureAnimator();
        p20_5WebmTexture.getPlayer().setNumberOfLoops(0);
        p20_5WebmTexture.getPlayer().setDelegate(this);
        p20_5Webm = new Quad(p20_5WebmTexture.getTexture());
        p20_5Webm.setTransformation(new Matrix4x4(
                1.0, 0.0, 0.0, 0.0,
                0.0, 1.0, 0.0, 0.0,
                0.0, 0.0, 1.0, 0.02,
                0.0, 0.0, 0.0, 1.0));
        p20_5Node = new Node(p20_5Webm);
        p20_5Node.setEnabled(false);
        movieNode.addChild(p20_5Node);
    }

    @Override
    public void didFinishPlaying(Player player) {
        super.didFinishPlaying(player);
        // When the scan movie ends, the model animation and the first movie start together; this
        // check is separate from the chain below.
        if (scanAnimator != null && player.equals(scanAnimator.getPlayer())) {
            qmdNode.getPlayer().play();
            p20_1WebmTexture.getPlayer().play();
        }

        // The end of p20_1 through p20_4 shows the feed for the next step. The end of p20_5 shows
        // nothing, so the final step is reached on the next press.
        if (player.equals(p20_1WebmTexture.getPlayer())) {
            if (mListener != null) {
                mListener.showFeed();
            }
        } else if (player.equals(p20_2WebmTexture.getPlayer())) {
            if (mListener != null) {
                mListener.showFeed();
            }
        } else if (player.equals(p20_3WebmTexture.getPlayer())) {
            if (mListener != null) {
                mListener.showFeed();
            }
        } else if (player.equals(p20_4WebmTexture.getPlayer())) {
            if (mListener != null) {
                mListener.showFeed();
            }
        }
    }

    @Override
    protected void handleInitAnimationDone() {
        // The base handling runs first, and then the slide is advanced if it is armed.
        super.handleInitAnimationDone();

        if (animationState == 1) {
            // This is executed after initAnimation completed.
            long currentTime = System.currentTimeMillis();
            // Elapsed wall-clock milliseconds since the step-1 press; converting MILLISECONDS to
            // millis leaves the value unchanged.
            float diffTime = TimeUnit.MILLISECONDS.toMillis(currentTime - triggerTime);
            // Progress grows by 0.0008 per millisecond and reaches 1 at 1250 ms.
            float incrementTime = (float) (diffTime * 0.0008);
            // Move animationNode
            float targetTrans = Math.max(animationZOffset * incrementTime, animationZOffset);
            // The slide counts as finished once it is within 0.001 of the offset, which means
            // progress above about 0.99933, roughly 1249 ms after the press. The value is
            // recomputed from time on each call, so the slide only moves while this method keeps
            // being called.
            if (StrictMath.abs(targetTrans - animationZOffset) < 0.001) {
                // State 2 stops further slide updates: the first stage is paused and hidden, p20_2
                // starts, and the counter goes from 1 to 2.
                animationState = 2;

                p20_1WebmTexture.getPlayer().pause();
                qmdNode.getPlayer().pause();
                qmdNode.setEnabled(false);
                p20_1Node.setEnabled(false);
                p20_2Node.setEnabled(true);
                p20_2WebmTexture.getPlayer().play();

                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_20_2_1);
                    currentTelopNum++;
                }
            }
            // Resetting to identity before translating places the node at the absolute offset on
            // each call instead of adding to the previous shift; after the last call it stays at
            // -1.5.
            animationNode.setTransformation(Matrix4x4.getIdentity());
            animationNode.translate(0, 0, targetTrans);
        }
    }
}
