/*
 * Runs a cover scene as a six-state machine driven by two entry points, handleContents and
 * handleRotation. Each entry point zeroes the other's streak counter, so each counter holds how
 * many times in a row one kind of call has arrived. One model resource supplies three nodes: the
 * first is shown frozen and then played over the floor, the second circles and is restarted, and
 * the third plays over the floor. The states run from the start scan through rise, a frozen first
 * frame, take-off, circling and landing, then back to start. handleContents forwards to the
 * superclass in every state except circling, and handleRotation forwards only when it leaves the
 * state at circling.
 */
package jp.co.obrifen.bocar.ray.content;

import android.content.Context;
import android.view.MotionEvent;

import jp.co.obrifen.bocar.ray.R;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.QMD;
import jp.torrerix.math.Matrix4x4;

public class BOCContentCover extends BOCContent {   
    /**
     * State codes for coverAnimateState, in the order they are entered; landing leads back to
     * ON_START. The field starts at 0, so a new instance begins in ON_START.
     */
    private final static int COVER_ANIMATE_STATE_ON_START = 0;
    private final static int COVER_ANIMATE_STATE_ON_RISE = 1;
    private final static int COVER_ANIMATE_STATE_BEFORE_TAKE_OFF = 2;
    private final static int COVER_ANIMATE_STATE_ON_TAKE_OFF = 3;
    private final static int COVER_ANIMATE_STATE_ON_CIRCLE = 4;
    private final static int COVER_ANIMATE_STATE_ON_LANDING = 5;

    /**
     * Consecutive handleRotation calls since the last handleContents call. handleContents sets it
     * to 0, and handleRotation reads it before incrementing it.
     */
    private int continuousHandledWithRotationCount;
    /**
     * Consecutive handleContents calls since the last rotation or state change. handleRotation and
     * every state-entry helper set it to 0, and handleContents reads it before incrementing it.
     */
    private int continuousHandledWithTransformationCount;
    /**
     * resetContent nulls all three nodes, so initObjects must run again before any method touches
     * them.
     */
    QMD.Node coverModelNode_1;
    QMD.Node coverModelNode_2;
    QMD.Node coverModelNode_3;
    private int coverAnimateState;
    
    public BOCContentCover(final Context context) {
        super(context);
    }
    
    @Override
    protected void initObjects() {
        super.initObjects();
        
        // All three nodes come from this one resource, picked by index 0, 1 and 2. Each node's
        // player gets a loop count of 0 and this content as its delegate.
        QMD coverModelFile = new QMD(context.getApplicationContext().getResources(), R.raw.qmd_cover);
        coverModelNode_1 = coverModelFile.createNode(0);
        coverModelNode_1.getPlayer().setNumberOfLoops(0);
        coverModelNode_1.getPlayer().setDelegate(this);
        // Only node 1 starts enabled; the other two stay hidden until their state is entered.
        coverModelNode_1.setEnabled(true);
        coverModelNode_1.setTransformation(
                new Matrix4x4(
                        -0.000000, 0.000347, 0.003628, -0.096556,
                        -0.000000, 0.003628, -0.000347, -0.315900,
                        -0.003645, -0.000000, -0.000000, 0.595899,
                        0.000000, 0.000000, 0.000000, 1.000000));
        
        coverModelNode_2 = coverModelFile.createNode(1);
        coverModelNode_2.getPlayer().setNumberOfLoops(0);
        coverModelNode_2.getPlayer().setDelegate(this);
        coverModelNode_2.setEnabled(false);
        coverModelNode_2.setTransformation(
                new Matrix4x4(
                        0.003200, -0.000000, 0.000000, -0.160000,
                        0.000000, -0.000000, -0.003200, 0.334572,
                        0.000000, 0.003200, 0.000000, 1.737018,
                        0.000000, 0.000000, 0.000000, 1.000000));

        coverModelNode_3 = coverModelFile.createNode(2);
        coverModelNode_3.getPlayer().setNumberOfLoops(0);
        coverModelNode_3.getPlayer().setDelegate(this);
        coverModelNode_3.setEnabled(false);
        // This matrix matches node 2's except for the third-row translation, which is 2.0 lower
        // here (-0.262982 against 1.737018).
        coverModelNode_3.setTransformation(
                new Matrix4x4(
                        0.003200, -0.000000, 0.000000, -0.160000,
                        0.000000, -0.000000, -0.003200, 0.334572,
                        0.000000, 0.003200, 0.000000, -0.262982,
                        0.000000, 0.000000, 0.000000, 1.000000));
        
        // A new animationNode groups the three cover nodes under modelNode.
        animationNode = new Node();
        animationNode.addChild(coverModelNode_1);
        animationNode.addChild(coverModelNode_2);
        animationNode.addChild(coverModelNode_3);
        modelNode.addChild(animationNode);
        
        animationZOffset = -10.5f;
    }
    
    @Override
    public void handleContents() {
        boolean isAnimationHandled = false;
        
        switch (coverAnimateState) {
        case COVER_ANIMATE_STATE_ON_START:
            // There is no break after this case, so control falls through into ON_RISE in the same
            // call and the init-done check runs at once.
            handleInitAnimationScan();
            coverAnimateState = COVER_ANIMATE_STATE_ON_RISE;
        case COVER_ANIMATE_STATE_ON_RISE:           
            isAnimationHandled = true;
            
            // 初期アニメーションの状態を確認して離陸前に移行する
            if(currentInitAnimateState == INIT_ANIMATE_STATE_DONE) {
                coverAnimateState = COVER_ANIMATE_STATE_BEFORE_TAKE_OFF;
                handleCoverAnimationBeforeTakeOff();
            }
            break;
        case COVER_ANIMATE_STATE_BEFORE_TAKE_OFF:
            isAnimationHandled = true;
            // 着陸後30frame経過したら旋回移行の準備をする
            if (continuousHandledWithTransformationCount > 30) {
                coverAnimateState = COVER_ANIMATE_STATE_ON_TAKE_OFF;
                handleCoverAnimationOnTakeOff();
            }
            break;
        case COVER_ANIMATE_STATE_ON_TAKE_OFF:
            isAnimationHandled = true;
            break;
        case COVER_ANIMATE_STATE_ON_CIRCLE:
            // Any handleContents call while circling ends the circle at once. isAnimationHandled
            // stays false, so the superclass is skipped for this call.
            coverAnimateState = COVER_ANIMATE_STATE_ON_LANDING;
            handleCoverAnimationOnLanding();
            break;
        case COVER_ANIMATE_STATE_ON_LANDING:
            isAnimationHandled = true;
            break;
        default:
            break;
        }
        

        // This runs after the switch, so a helper's reset to 0 is followed straight away by an
        // increment to 1.
        continuousHandledWithTransformationCount++;
        continuousHandledWithRotationCount = 0;

        // While circling, this call forwards nothing; the superclass work then comes only from
        // handleRotation.
        if(isAnimationHandled) {
            super.handleContents();
        }
    }
    
    public void handleRotation(){
        // handleRotation can move take-off into circling, restart the circle, or send landing back
        // to ON_START.
        switch (coverAnimateState) {
        case COVER_ANIMATE_STATE_ON_TAKE_OFF:
            // 連続しているかどうかを確認する
            if(continuousHandledWithRotationCount > 10) {
                coverAnimateState = COVER_ANIMATE_STATE_ON_CIRCLE;
                handleCoverAnimationOnCircle();
            }
            break;
        case COVER_ANIMATE_STATE_ON_CIRCLE:
            // 最後まで回転したら旋回を最初からやり直す
            if (coverModelNode_2.getPlayer().getCurrentTime() > 14) {
                // Setting the same state again changes nothing. The effect comes from the helper,
                // which restarts node 2 from time 0 once its current time passes 14.
                coverAnimateState = COVER_ANIMATE_STATE_ON_CIRCLE;
                handleCoverAnimationOnCircle();
            }
            break;
        case COVER_ANIMATE_STATE_ON_LANDING:
            // 連続しているかどうかを確認する
            if(continuousHandledWithRotationCount > 10) {
                coverAnimateState = COVER_ANIMATE_STATE_ON_START;
                // The next handleContents call runs the scan step and falls through to ON_RISE.
                handleInitAnimationStart();
            }
            break;
        default:
            break;
        }

        // 回転検知中は変換の連続カウントをリセットする
        continuousHandledWithTransformationCount = 0;
        
        continuousHandledWithRotationCount++;

        // The state is checked after the switch, so the call that moves take-off into circling
        // also forwards.
        if(COVER_ANIMATE_STATE_ON_CIRCLE == coverAnimateState) {
            super.handleContents();
        }
    }
    
    @Override
    public void resetContent() {
        // Hiding has to happen before the fields are nulled, because hideAllContents dereferences
        // all three nodes.
        hideAllContents();
        
        // Each player is paused, rewound to 0 and given a null delegate before its node reference
        // is dropped.
        coverModelNode_1.getPlayer().pause();
        coverModelNode_1.getPlayer().setCurrentTime(0.0);
        coverModelNode_1.getPlayer().setDelegate(null);
        coverModelNode_1 = null;

        coverModelNode_2.getPlayer().pause();
        coverModelNode_2.getPlayer().setCurrentTime(0.0);
        coverModelNode_2.getPlayer().setDelegate(null);
        coverModelNode_2 = null;

        coverModelNode_3.getPlayer().pause();
        coverModelNode_3.getPlayer().setCurrentTime(0.0);
        coverModelNode_3.getPlayer().setDelegate(null);
        coverModelNode_3 = null;
        
        super.resetContent();
    }
    
    private void hideAllContents() {
        // This also disables the inherited floor node. Each state helper calls it first and then
        // enables only what its own state shows.
        floorNode.setEnabled(false);
        coverModelNode_1.setEnabled(false);
        coverModelNode_2.setEnabled(false);
        coverModelNode_3.setEnabled(false);
    }
    
    @Override
    public void onPressFeed() {
        // do nothing
    }
    
    @Override
    public void onPressScreen(MotionEvent event) {
        // do nothing
    }
    
    @Override
    public void setMaxTelopNum() {
        // Zero, and both press handlers above do nothing.
        maxTelopNum = 0;
    }
    
    private void handleCoverAnimationBeforeTakeOff() {
        // The floor and node 1 are shown with node 1 rewound to 0 and paused, so it holds its
        // first frame for the whole wait in BEFORE_TAKE_OFF.
        continuousHandledWithTransformationCount = 0;
        
        // hide all item
        hideAllContents();
        
        floorNode.setEnabled(true);
        coverModelNode_1.setEnabled(true);
        coverModelNode_1.getPlayer().setCurrentTime(0.0);
        coverModelNode_1.getPlayer().pause();
    }
    
    /**
     * 離陸に移行したとき
     */
    private void handleCoverAnimationOnTakeOff() {
        // This builds the same scene as the pre-take-off step, except that node 1 plays from 0
        // instead of staying paused.
        continuousHandledWithTransformationCount = 0;
        
        // hide all item
        hideAllContents();

        floorNode.setEnabled(true);
        coverModelNode_1.setEnabled(true);
        coverModelNode_1.getPlayer().setCurrentTime(0.0);
        coverModelNode_1.getPlayer().play();
    }
    
    /**
     * 旋回に以降したとき
     */
    private void handleCoverAnimationOnCircle() {
        // Unlike every other state, the floor stays hidden here. Only node 2 is shown and played
        // from 0, and handleRotation calls this helper again to restart it.
        continuousHandledWithTransformationCount = 0;
        
        // hide all item
        hideAllContents();
        
        coverModelNode_2.setEnabled(true);
        coverModelNode_2.getPlayer().setCurrentTime(0.0);
        coverModelNode_2.getPlayer().play();
    }
    
    /**
     * 旋回 --> 着陸に以降したとき
     */
    private void handleCoverAnimationOnLanding() {
        continuousHandledWithTransformationCount = 0;
        
        // hide all item
        hideAllContents();
        // Node 2 is paused after it has been disabled, so it stops at its current time. Node 3
        // then plays from 0 over the floor.
        coverModelNode_2.getPlayer().pause();

        floorNode.setEnabled(true);
        coverModelNode_3.setEnabled(true);
        coverModelNode_3.getPlayer().setCurrentTime(0.0);
        coverModelNode_3.getPlayer().play(); 
    }
}
