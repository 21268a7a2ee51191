/*
 * Shows a page model and steps through fourteen telop images as the feed button or a screen tap is
 * pressed. The model is placed by one fixed matrix. currentTelopNum indexes the sequence: 0 shows
 * the first telop together with the feed button, 1 to 13 show the following images, and 14 hides
 * the telop and feed and shows the camera button. resetContent hides these controls before the
 * base reset.
 */
package jp.co.obrifen.bocar.ray.content;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;

import jp.co.obrifen.bocar.ray.R;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.QMD;
import jp.torrerix.math.Matrix4x4;

public class BOCContentP9 extends BOCContent
{

	QMD.Node p9ModelNode;
	
	public BOCContentP9(Context context) {
		super(context);
	}

	public BOCContentP9(Context context, String scanMovieName) {
		super(context, scanMovieName);
	}

	@Override
	protected void initObjects() {
		super.initObjects();
		// リソースを読み込んでオブジェクトやテクスチャを作成します。
		QMD qmd;
		Resources r = context.getApplicationContext().getResources();
		qmd = new QMD(r, R.raw.qmd_p9);
		p9ModelNode = qmd.createNode(0);

		// 縮小しつつ "(y,z)->(-z,y)" に回転して平行移動する
		p9ModelNode.setTransformation(new Matrix4x4(0.024283, 0, 0, 0, 0, -0.0, -0.024283, 0, 0, 0.024283, -0.0, 0.212, 0, 0, 0, 1));

		// The model hangs under animationNode, which in turn hangs under modelNode.
		animationNode = new Node();
		modelNode.addChild(animationNode);
		animationNode.addChild(p9ModelNode);

		animationZOffset = -1.5f;
	}

	@Override
	public void handleContents() {
		// Only defers to the base; this page does no work of its own each frame.
		super.handleContents();
	}

	@Override
	public void resetContent() {
		
		if (mListener != null)
		{
			mListener.hideTelop();
			mListener.hideFeed();
			mListener.hideCameraButton();
		}
		
		super.resetContent();
	}
	

	@Override
	public void onPressFeed(){
		// Each case advances only when a listener is set, so without a listener the sequence stays
		// on the same step.
		switch (currentTelopNum) {
		case 0:
	        if(mListener != null){
	        	mListener.updateTelop(R.drawable.boc_telop_9_1);
				mListener.showFeed();
	        	currentTelopNum++;
	        }
			break;
		case 1:
	        if(mListener != null){
	        	mListener.updateTelop(R.drawable.boc_telop_9_2);
	        	currentTelopNum++;
	        }
			break;
		case 2:
	        if(mListener != null){
	           	mListener.updateTelop(R.drawable.boc_telop_9_3);
	        	currentTelopNum++;
	        }
			break;
		case 3:
	        if(mListener != null){
	        	mListener.updateTelop(R.drawable.boc_telop_9_4);
	        	currentTelopNum++;
	        }
			break;
		case 4:
	        if(mListener != null){
	        	mListener.updateTelop(R.drawable.boc_telop_9_5);
	        	currentTelopNum++;
	        }
				
			break;
		case 5:
	        if(mListener != null){
	        	mListener.updateTelop(R.drawable.boc_telop_9_6);
	        	currentTelopNum++;
	        }
			break;
		case 6:
	        if(mListener != null){
	        	mListener.updateTelop(R.drawable.boc_telop_9_7);
	        	currentTelopNum++;
	        }
			break;
		case 7:
	        if(mListener != null){
	        	mListener.updateTelop(R.drawable.boc_telop_9_8);
	        	currentTelopNum++;
	        }
			break;
		case 8:
	        if(mListener != null){
	            mListener.updateTelop(R.drawable.boc_telop_9_9);
	        	currentTelopNum++;
	        }
			break;
		case 9:
	        if(mListener != null){
	        	mListener.updateTelop(R.drawable.boc_telop_9_10);
	        	currentTelopNum++;
	        }
			break;
		case 10:
	        if(mListener != null){
	           	mListener.updateTelop(R.drawable.boc_telop_9_11);
	        	currentTelopNum++;
	        }
			break;
		case 11:
	        if(mListener != null){
	        	mListener.updateTelop(R.drawable.boc_telop_9_12);
	        	currentTelopNum++;
	        }
			break;
		case 12:
	        if(mListener != null){
	        	mListener.updateTelop(R.drawable.boc_telop_9_13);
	        	currentTelopNum++;
	        }
				
			break;
		case 13:
	        if(mListener != null){
	        	mListener.updateTelop(R.drawable.boc_telop_9_14);
	        	currentTelopNum++;
	        }
			break;
			
		// This case does not increment, so repeated presses repeat the final step.
		case 14:
		        if(mListener != null){
		        	mListener.hideTelop();
		        	mListener.hideFeed();
		        	mListener.showCameraButton();
		        }
		        break;
		}
	}
	
	@Override
	public void onPressScreen(MotionEvent event) {
		// Only the release of a touch counts, so one tap advances once instead of on both down and
		// up.
		if( event.getAction() == MotionEvent.ACTION_UP ) {
			onPressFeed();
		}
	}
	
	@Override
	public void setMaxTelopNum() {
		// Equals the number of telop images, 9_1 to 9_14.
		maxTelopNum = 14;
	}
}
