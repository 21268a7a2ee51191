/*
 * Shows a single looping 3D model and steps through nine telops one press at a time before showing
 * the camera button. initObjects builds the model under a new animationNode, and
 * handleInitAnimationDone starts its animation. resetContent pauses, rewinds and hides the model
 * before the base reset.
 */
package jp.co.obrifen.bocar.ray.content;

import android.content.Context;
import android.view.MotionEvent;

import jp.co.obrifen.bocar.ray.R;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.QMD;
import jp.torrerix.math.Matrix4x4;

public class BOCContentP24 extends BOCContent {

    private QMD.Node p24ModelNode;

    public BOCContentP24(Context context) {
        super(context);
    }

    public BOCContentP24(Context context, String scanMovieName) {
        super(context, scanMovieName);
    }

    @Override
    protected void initObjects() {
        super.initObjects();

        QMD qmd = new QMD(
                context.getApplicationContext().getResources(),
                R.raw.qmd_p24);
        // Takes the first node of the model. The matrix below scales it uniformly by 0.005495 and
        // rotates it 90 degrees about x, mapping y to z and z to -y, with no translation.
        p24ModelNode = qmd.createNode(0);

        // Default transformation.
        p24ModelNode.setTransformation(new Matrix4x4(
                0.005495, 0.0, 0.0, 0.0,
                0.0, -0.0, -0.005495, 0.0,
                0.0, 0.005495, -0.0, 0.0,
                0.0, 0.0, 0.0, 1.0));

        // Loop count -1 with this object as delegate for player callbacks.
        p24ModelNode.getPlayer().setNumberOfLoops(-1);
        p24ModelNode.getPlayer().setDelegate(this);

        // A fresh node is created here and placed under modelNode, so the model is reached through
        // modelNode, then animationNode, then p24ModelNode.
        this.animationNode = new Node();
        modelNode.addChild(animationNode);
        animationNode.addChild(p24ModelNode);
        animationZOffset = -1.5f;
    }

    @Override
    protected void handleDetailedContents() {
        super.handleDetailedContents();
    }

    @Override
    public void resetContent() {
        // The null check lets a reset run before initObjects has created the model.
        if (p24ModelNode != null) {
            p24ModelNode.getPlayer().pause();
            p24ModelNode.getPlayer().setCurrentTime(0);
            p24ModelNode.setEnabled(false);
        }

        if (mListener != null) {
            mListener.hideTelop();
            mListener.hideFeed();
            mListener.hideCameraButton();
        }
        super.resetContent();
    }

    @Override
    protected void handleInitAnimationDone() {
        // The model's player is told to play before the base handling runs, on every call of this
        // method.
        p24ModelNode.getPlayer().play();
        super.handleInitAnimationDone();
    }

    /**
     * Touch Operation
     */
    @Override
    public void onPressFeed() {
        // Cases 0 to 8 each show the next telop, 24_1 to 24_9, and increment; case 0 also shows
        // the feed. The increment sits inside the listener check, so with no listener the counter
        // stays put and no telop is skipped.
        switch (currentTelopNum) {
        case 0:
            if (mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_24_1);
                mListener.showFeed();
                currentTelopNum++;
            }
            break;
        case 1:
            if (mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_24_2);
                currentTelopNum++;
            }
            break;
        case 2:
            if (mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_24_3);
                currentTelopNum++;
            }
            break;
        case 3:
            if (mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_24_4);
                currentTelopNum++;
            }
            break;
        case 4:
            if (mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_24_5);
                currentTelopNum++;
            }
            break;
        case 5:
            if (mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_24_6);
                currentTelopNum++;
            }
            break;
        case 6:
            if (mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_24_7);
                currentTelopNum++;
            }
            break;
        case 7:
            if (mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_24_8);
                currentTelopNum++;
            }
            break;
        case 8:
            if (mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_24_9);
                currentTelopNum++;
            }
            break;
        // Final step: it hides the telop and feed and shows the camera button without
        // incrementing, so further presses repeat it; it matches maxTelopNum 9.
        case 9:
            if (mListener != null) {
                mListener.hideTelop();
                mListener.hideFeed();
                mListener.showCameraButton();
            }
            break;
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
        this.maxTelopNum = 9;
    }
}
