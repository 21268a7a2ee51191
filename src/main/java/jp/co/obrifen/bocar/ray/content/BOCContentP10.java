/*
 * Shows one of two scenes depending on ARRayActivity.currentWeatherState. A value of 0 gives a
 * looping model over a textured surface; any other value gives a looping WebM base plus a chain of
 * one-shot model motions. initObjects builds every node disabled. didFinishPlaying, the delegate
 * callback of the players, enables and starts the next piece, beginning when the inherited scan
 * animation ends. Feed presses and screen taps step through seven telop images from a set chosen
 * by the same value, then hide them and show the camera button.
 */
package jp.co.obrifen.bocar.ray.content;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import jp.co.obrifen.bocar.ray.ARRayActivity;
import jp.co.obrifen.bocar.ray.R;
import jp.torrerix.cg.Image;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.Player;
import jp.torrerix.cg.QMD;
import jp.torrerix.cg.Quad;
import jp.torrerix.cg.Surface;
import jp.torrerix.cg.Texture;
import jp.torrerix.cg.WebM;
import jp.torrerix.cg.WebMTextureAnimator;
import jp.torrerix.math.Matrix4x4;

public class BOCContentP10 extends BOCContent {
    
    private QMD.Node p10clearNode;
    /**
     * The three motion1 nodes play one after another; motion2 starts alongside the third of them
     * and ends in a looping node.
     */
    private QMD.Node p10motion1Node_1;
    private QMD.Node p10motion1Node_2;
    private QMD.Node p10motion1Node_3;
    private QMD.Node p10motion2Node_1;
    private QMD.Node p10motion2Node_2;
    /**
     * The surface is a 40 by 40 textured quad shown only in the state-0 branch. rainBase is a quad
     * whose texture comes from a looping WebM animator and is shown only in the other branch.
     */
    private Surface surface;
    private Node rainBaseNode;
    private Quad rainBase;
    private WebMTextureAnimator rainBaseAnimator;
    private Node surfaceNode;
    
    
    public BOCContentP10(final Context context) {
        super(context);
    }
    
    public BOCContentP10(final Context context, final String scanMovieName) {
        super(context, scanMovieName);
    }
    
    @Override
    public void onPressFeed() {
        // The weather value is read on every press, so the telop set follows its current value.
        if (ARRayActivity.currentWeatherState == 0) {
            // Cases 0 to 6 show telops 1 to 7 and advance the counter; case 0 also shows the feed.
            // Case 7 hides the telop and feed and shows the camera button without advancing, so
            // later presses repeat it. With no listener the counter does not move, so the same
            // step is retried on the next press.
            switch (currentTelopNum) {
            case 0:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_1_1);
                    mListener.showFeed();
                    currentTelopNum++;
                }
                break;
            case 1:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_1_2);
                    currentTelopNum++;
                }
                break;
            case 2:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_1_3);
                    currentTelopNum++;
                }
                break;
            case 3:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_1_4);
                    currentTelopNum++;
                }
                break;
            case 4:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_1_5);
                    currentTelopNum++;
                }
                break;
            case 5:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_1_6);
                    currentTelopNum++;
                }
                break;
            case 6:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_1_7);
                    currentTelopNum++;
                }
                break;
            case 7:
                if(mListener != null) {
                    mListener.hideFeed();
                    mListener.hideTelop();
                    mListener.showCameraButton();
                }
                break;
            }

        }else {
            // This follows the same seven-step sequence using the second telop set.
            switch (currentTelopNum) {
            case 0:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_2_1);
                    mListener.showFeed();
                    currentTelopNum++;
                }
                break;
            case 1:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_2_2);
                    currentTelopNum++;
                }
                break;
            case 2:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_2_3);
                    currentTelopNum++;
                }
                break;
            case 3:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_2_4);
                    currentTelopNum++;
                }
                break;
            case 4:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_2_5);
                    currentTelopNum++;
                }
                break;
            case 5:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_2_6);
                    currentTelopNum++;
                }
                break;
            case 6:
                if (mListener != null) {
                    mListener.updateTelop(R.drawable.boc_telop_10_2_7);
                    currentTelopNum++;
                }
                break;
            case 7:
                if (mListener != null) {
                    mListener.hideFeed();
                    mListener.hideTelop();
                    mListener.showCameraButton();
                }
                break;
            }
        }
    }
    
    @Override
    public void onPressScreen(MotionEvent event) {
        // Only the release of a touch advances, so one tap steps once instead of on both down and
        // up.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onPressFeed();
        }
    }
    
    @Override
    protected void initObjects() {
        super.initObjects();
        // Every QMD node below shares this matrix. It applies a uniform factor of 0.005 and
        // exchanges the second and third axes, negating one of them.
        Matrix4x4 matrix = new Matrix4x4(
                0.0050000, 0.0000000, 0.0000000, 0.0000000000,
                0.0000000, -0.0000000, -0.0050000, 0.0000000000,
                0.0000000, 0.0050000, -0.0000000, 0.0000000000,
                0.0000000, 0.0000000, 0.0000000, 1.0000000000);

        Image image = new Image(BitmapFactory.decodeResource(context.getResources(), 
                R.drawable.p10_1_base));
        Texture tex = new Texture(image);
        // The surface node is attached directly to modelNode rather than animationNode. It stays
        // disabled until the state-0 branch starts.
        surface = new Surface(40, 40, tex);
        surfaceNode = new Node(surface);
        surfaceNode.setEnabled(false);
        modelNode.addChild(surfaceNode);
        
        QMD p10NoRainFile = new QMD(context.getApplicationContext().getResources(), R.raw.qmd_p10_notrain);
        p10clearNode = p10NoRainFile.createNode(0);
        p10clearNode.scale(1.5);
        // This node gets loop count -1, where the chained one-shot nodes get 0, and none of the
        // callbacks here hide it again once shown.
        p10clearNode.getPlayer().setNumberOfLoops(-1);
        p10clearNode.getPlayer().setDelegate(this);
        p10clearNode.setTransformation(matrix);
        p10clearNode.setEnabled(false);
        // animationNode is used without being created here, so it must already exist after
        // super.initObjects().
        animationNode.addChild(p10clearNode);
        
        QMD p10motion1File = new QMD(context.getApplicationContext().getResources(), R.raw.qmd_p10_motion1);
        // Node indices are taken out of order: index 0, 2 and 1 become _1, _2 and _3. That field
        // order is the play order in didFinishPlaying.
        p10motion1Node_1 = p10motion1File.createNode(0);
        p10motion1Node_1.getPlayer().setNumberOfLoops(0);
        p10motion1Node_1.getPlayer().setDelegate(this);
        p10motion1Node_1.setTransformation(matrix);
        p10motion1Node_1.setEnabled(false);
        p10motion1Node_2 = p10motion1File.createNode(2);
        p10motion1Node_2.getPlayer().setNumberOfLoops(0);
        p10motion1Node_2.getPlayer().setDelegate(this);
        p10motion1Node_2.setTransformation(matrix);
        p10motion1Node_2.setEnabled(false);
        p10motion1Node_3 = p10motion1File.createNode(1);
        p10motion1Node_3.getPlayer().setNumberOfLoops(0);
        p10motion1Node_3.getPlayer().setDelegate(this);
        p10motion1Node_3.setTransformation(matrix);
        p10motion1Node_3.setEnabled(false);
        
        QMD p10motion2File = new QMD(context.getApplicationContext().getResources(), R.raw.qmd_p10_motion2);
        p10motion2Node_1 = p10motion2File.createNode(0);
        p10motion2Node_1.getPlayer().setNumberOfLoops(0);
        p10motion2Node_1.getPlayer().setDelegate(this);
        p10motion2Node_1.setTransformation(matrix);
        p10motion2Node_1.setEnabled(false);
        p10motion2Node_2 = p10motion2File.createNode(2);
        // This last node of the chain gets loop count -1, and didFinishPlaying never hides it.
        p10motion2Node_2.getPlayer().setNumberOfLoops(-1);
        p10motion2Node_2.getPlayer().setDelegate(this);
        p10motion2Node_2.setTransformation(matrix);
        p10motion2Node_2.setEnabled(false);
        
        WebM rainBaseWebM = new WebM(getWebMFile("p10_2_base.webm"));
        // The animator's texture backs the quad, and handleDetailedContents calls updateTexture on
        // it.
        rainBaseAnimator = rainBaseWebM.createTextureAnimator();
        rainBaseAnimator.getPlayer().setNumberOfLoops(-1);
        rainBaseAnimator.getPlayer().setDelegate(this);
        rainBase = new Quad(rainBaseAnimator.getTexture());
        rainBaseNode = new Node(rainBase);
        rainBaseNode.setEnabled(false);
        modelNode.addChild(rainBaseNode);
        
        animationNode.addChild(p10motion1Node_1);
        animationNode.addChild(p10motion1Node_2);
        animationNode.addChild(p10motion1Node_3);
        animationNode.addChild(p10motion2Node_1);
        animationNode.addChild(p10motion2Node_2);
        // animationNode joins modelNode only after all of its children are attached.
        modelNode.addChild(animationNode);
        
        animationZOffset = -1.5f;
    }
    
    @Override
    public void resetContent() {
        // Hides every overlay that onPressFeed can have shown before the superclass reset.
        if(mListener != null) {
            mListener.hideTelop();
            mListener.hideFeed();
            mListener.hideCameraButton();
        }
        
        super.resetContent();
    }
    
    @Override
    protected void handleDetailedContents() {
        super.handleDetailedContents();
        // This runs after the superclass step on every call in both branches, even while
        // rainBaseNode is disabled.
        rainBaseAnimator.updateTexture();
    }
    
    @Override
    public void setMaxTelopNum() {
        maxTelopNum = 6;
    }
    
    @Override
    public void didFinishPlaying(Player player) {
        // The superclass handles the callback first; the branches below add only this content's
        // follow-ups.
        super.didFinishPlaying(player);
        if (ARRayActivity.currentWeatherState == 0) {
            // scanAnimator is null-checked before its player is compared, and only its finish
            // starts either scene.
            if (scanAnimator != null && player.equals(scanAnimator.getPlayer())) {
                surfaceNode.setEnabled(true);
                p10clearNode.setEnabled(true);
                p10clearNode.getPlayer().play();
            }
        } else {
            if (scanAnimator != null && player.equals(scanAnimator.getPlayer())) {
                // When the scan ends, this branch starts the looping video base and the first
                // one-shot motion.
                rainBaseNode.setEnabled(true);
                rainBaseAnimator.getPlayer().play();
                
                p10motion1Node_1.setEnabled(true);
                p10motion1Node_1.getPlayer().play();
            }
            
            // Each finished one-shot is paused and hidden before its successor starts. motion1_1
            // leads to motion1_2, and motion1_2 leads to motion1_3 together with motion2_1.
            // motion1_3 only hides, and motion2_1 leads to the looping motion2_2. The end state is
            // the video base plus motion2_2.
            if (player.equals(p10motion1Node_1.getPlayer())) {
                p10motion1Node_1.getPlayer().pause();
                p10motion1Node_1.setEnabled(false);
                p10motion1Node_2.setEnabled(true);
                p10motion1Node_2.getPlayer().play();
            } else if(player.equals(p10motion1Node_2.getPlayer())) {
                p10motion1Node_2.getPlayer().pause();
                p10motion1Node_2.setEnabled(false);
                p10motion1Node_3.setEnabled(true);
                p10motion1Node_3.getPlayer().play();
                
                // motion2_1 starts at the same moment as motion1_3, so the two chains overlap.
                p10motion2Node_1.setEnabled(true);
                p10motion2Node_1.getPlayer().play();
            } else if(player.equals(p10motion1Node_3.getPlayer())) {
                p10motion1Node_3.getPlayer().pause();
                p10motion1Node_3.setEnabled(false);
            } else if(player.equals(p10motion2Node_1.getPlayer())) {
                p10motion2Node_1.getPlayer().pause();
                p10motion2Node_1.setEnabled(false);
                p10motion2Node_2.setEnabled(true);
                p10motion2Node_2.getPlayer().play();
            }
        }
    }
    
}
