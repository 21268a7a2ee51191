/*
 * Places a single model under animationNode and lets feed presses or screen taps step through nine
 * telop images before showing the camera button. initObjects scales, rotates and moves the model
 * once. handleContents adds nothing to the superclass. resetContent hides any telop, feed or
 * camera button left visible before the superclass reset.
 */
package jp.co.obrifen.bocar.ray.content;

import android.content.Context;
import android.view.MotionEvent;

import jp.co.obrifen.bocar.ray.R;
import jp.torrerix.cg.QMD;
import jp.torrerix.math.IllegalDirectionVectorException;

public class BOCContentP13 extends BOCContent {

    private QMD.Node p13ModelNode;
    
    public BOCContentP13(final Context context) {
        super(context);
    }
    
    public BOCContentP13(final Context context, final String scanMovieName) {
        super(context, scanMovieName);
    }
    
    @Override
    protected void initObjects() {
        super.initObjects();
        
        QMD modelFile = new QMD(context.getApplicationContext().getResources(), R.raw.qmd_p13);
        p13ModelNode = modelFile.createNode(0);
        // The scale comes first, then a 90-degree turn about x, then -90 degrees about z, then the
        // translation; the result depends on this order.
        p13ModelNode.scale(0.016);
        try {
            p13ModelNode.rotateInDegrees(90, 1.0, 0.0, 0.0);
            p13ModelNode.rotateInDegrees(-90, 0.0, 0.0, 1.0);
        } catch (IllegalDirectionVectorException e) {
            throw new RuntimeException("Never happens.");
        }
        p13ModelNode.translate(-0.1, -0.17, 0.19);
        // animationNode is not created here, so it must already exist after super.initObjects().
        animationNode.addChild(p13ModelNode);
        
        modelNode.addChild(animationNode);
        animationZOffset = -1.5f;
    }

    @Override
    public void handleContents() {
        super.handleContents();
    }
    
    @Override
    public void resetContent() {
        if(mListener != null) {
            mListener.hideTelop();
            mListener.hideFeed();
            mListener.hideCameraButton();
        }
        
        super.resetContent();
    }
    
    @Override
    public void onPressFeed() {
        // Cases 0 to 8 show telops 1 to 9 and advance the counter; case 0 also shows the feed.
        // Case 9 shows the camera button in their place without advancing, so later presses repeat
        // it. Without a listener nothing changes, including the counter.
        switch(currentTelopNum) {
        case 0:
            if(mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_13_1);
                mListener.showFeed();
                currentTelopNum++;
            }
            break;
        case 1:
            if(mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_13_2);
                currentTelopNum++;
            }
            break;
        case 2:
            if(mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_13_3);
                currentTelopNum++;
            }
            break;
        case 3:
            if(mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_13_4);
                currentTelopNum++;
            }
            break;
        case 4:
            if(mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_13_5);
                currentTelopNum++;
            }
            break;
        case 5:
            if(mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_13_6);
                currentTelopNum++;
            }
            break;
        case 6:
            if(mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_13_7);
                currentTelopNum++;
            }
            break;
        case 7:
            if(mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_13_8);
                currentTelopNum++;
            }
            break;
        case 8:
            if(mListener != null) {
                mListener.updateTelop(R.drawable.boc_telop_13_9);
                currentTelopNum++;
            }
            break;
        case 9:
            if(mListener != null) {
                mListener.hideTelop();
                mListener.hideFeed();
                mListener.showCameraButton();
            }
            break;
        }
    }
    
    @Override
    public void onPressScreen(MotionEvent event) {
        // Only ACTION_UP advances, so one tap steps once.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onPressFeed();
        }
    }
    
    @Override
    public void setMaxTelopNum() {
        // Nine, which is the index of the final step in onPressFeed, the one that shows the camera
        // button.
        maxTelopNum = 9;
    }
}
