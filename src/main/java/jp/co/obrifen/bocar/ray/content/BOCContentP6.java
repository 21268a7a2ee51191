/*
 * Shows a page model and, after dark, a video panel with a telop sequence, choosing day or night
 * from the device clock. setMaxTelopNum calls setTimeState, and that flag then decides whether
 * initObjects builds the video and which branch onPressFeed follows. The night video therefore
 * exists only if setMaxTelopNum has run before initObjects. At night the first feed press starts
 * the hidden video, and handleInitAnimationDone fades it in from triggerTime, which
 * didFinishPlaying stamps when the scan video ends. When the fade completes, the first night telop
 * appears; screen taps act as feed presses on release.
 */
package jp.co.obrifen.bocar.ray.content;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import jp.co.obrifen.bocar.ray.R;
import jp.torrerix.cg.Color;
import jp.torrerix.cg.Image;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.Player;
import jp.torrerix.cg.QMD;
import jp.torrerix.cg.Quad;
import jp.torrerix.cg.SynchronizedTexture;
import jp.torrerix.cg.Texture;
import jp.torrerix.cg.WebM;
import jp.torrerix.cg.WebMTextureAnimator;
import jp.torrerix.math.IllegalDirectionVectorException;

public class BOCContentP6 extends BOCContent
{

	/**
	 * Day spans hours 6 through 17; NIGHT_START_HOUR is an exclusive upper bound, so hours 18 to
	 * 23 and 0 to 5 count as night.
	 */
	private static final int DAY_START_HOUR = 6;
	private static final int NIGHT_START_HOUR = 18;

	private static final int TIME_STATE_DAY = 0;
	private static final int TIME_STATE_NIGHT = 1;
	
	/**
	 * 0 idle, 1 while the night video fades in, 2 after the fade; onPressFeed sets 1 and
	 * handleInitAnimationDone moves it to 2.
	 */
	private int animationState = 0;
	/**
	 * Wall-clock milliseconds at which the scan video finished, used as the zero point of the
	 * fade.
	 */
	private long triggerTime;
	
	
	/**
	 * Starts as 0, which equals TIME_STATE_DAY, until setTimeState runs.
	 */
	private int currentTimeState;
	
	
	// 動画を使うページのメンバをここに追加します。
	private WebMTextureAnimator p6Animator;
	private Quad p6Movie;
	private Node p6MovieNode;
	QMD.Node p6ModelNode;
	
	public BOCContentP6(Context context) {
		super(context);
	}

	private void setTimeState()
	{
		Calendar c = Calendar.getInstance();
		// HOUR_OF_DAY is 0 to 23 in the device's default time zone; for example 17 gives day,
		// while 18 and 5 give night.
		int hour = c.get(Calendar.HOUR_OF_DAY);
		
		Log.d("time","setTime:" + String.valueOf(hour));
		//ここで夜昼をフラグにする。
		if (hour >= DAY_START_HOUR && hour < NIGHT_START_HOUR)
		{
			currentTimeState = TIME_STATE_DAY;
		}
		else
		{
			currentTimeState = TIME_STATE_NIGHT;
		}
	}
	
	public BOCContentP6(Context context, String scanMovieName) {
		super(context, scanMovieName);
	}

	@Override
	protected void initObjects() {
		super.initObjects();
		// リソースを読み込んでオブジェクトやテクスチャを作成します。
		
		Resources r = context.getApplicationContext().getResources();
		QMD qmd_p6 = new QMD(r, R.raw.qmd_p6);
		p6ModelNode = qmd_p6.createNode(0);
		p6ModelNode.scale(0.01);
		// The rotation axes are fixed and non-zero, so the checked exception is rethrown
		// unchecked.
		try {
			p6ModelNode.rotateInDegrees(90.0, 1.0, 0.0, 0.0);
			p6ModelNode.rotateInDegrees(45.0, 0.0, 0.0, 1.0);
		} catch (IllegalDirectionVectorException e) {
			throw new RuntimeException("Never happens.");
		}
		animationNode = new Node();
		animationNode.addChild(p6ModelNode);
												
		modelNode.addChild(animationNode);
		
		//時間のフラグによってテキスチャ(動画)を変更
		Log.d("time","initObjects:" + String.valueOf(currentTimeState));
		// Only the night variant builds the video, so p6Animator, p6Movie and p6MovieNode stay
		// null by day; later code tests p6Animator before touching them.
		if (currentTimeState == TIME_STATE_NIGHT)
		{
			WebM web = new WebM(getWebMFile("p6.webm"));
			Color bgColor = new Color(0,0,0, 255);
			// An opaque black image the size of a video frame serves as the texture's initial
			// content.
			Image backImage = new Image(web.getWidth(), web.getHeight(), bgColor);
			Texture backTexture = new Texture(backImage);

			SynchronizedTexture texture = 
					new SynchronizedTexture(backTexture);
			p6Animator = new WebMTextureAnimator(texture, web.createPlayer());
			p6Animator.setSupportingAlpha(false);//黒背景はalphaのないテキスチャにて
			p6Animator.getPlayer().setNumberOfLoops(0);

			p6Movie = new Quad(p6Animator.getTexture());
			p6MovieNode = new Node(p6Movie);
			// Scaling to 1 by 0.5625 gives the 16:9 frame, and the next line then shrinks it
			// uniformly by 0.8.
			p6Movie.scale(1.0, 9.0 / 16.0, 1.0); // 縦横比16:9

			p6Movie.scale(0.8);
			try {
				// Uses the same two rotations as the model, so the panel takes the model's
				// orientation.
				p6Movie.rotateInDegrees(90.0, 1.0, 0.0, 0.0);
				p6Movie.rotateInDegrees(45.0, 0.0, 0.0, 1.0);
			} catch (IllegalDirectionVectorException e) {
				throw new RuntimeException("Never happens.");
			}

			p6MovieNode.translate(-0.35, 0.35, 0.35);

			// Stays hidden until the first night feed press enables it.
			p6MovieNode.setEnabled(false);
			
			modelNode.addChild(p6MovieNode);
		}
		
		animationZOffset = -1.5f;
	}

	@Override
	public void handleDetailedContents() {
		super.handleDetailedContents();
		if (p6Animator != null) {
			// Copies the current video frame into the texture each time the base calls this
			// method.
			p6Animator.updateTexture();
		}
	}

	@Override
	public void resetContent() {
		// Pausing and rewinding to 0 makes the next night run start the video from its beginning.
		if (p6Animator != null) {
			p6Animator.getPlayer().pause();
			p6Animator.getPlayer().setCurrentTime(0);
			p6MovieNode.setEnabled(false);
		}
		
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
		Log.d("time","onPressFeed:" + String.valueOf(currentTimeState));
		if(currentTimeState == TIME_STATE_NIGHT){//夜
			// Case 0 does not advance currentTelopNum; the end of the fade in
			// handleInitAnimationDone moves it to 1. Cases 1 to 7 then show telops 6_2_2 to 6_2_8,
			// each advancing only when a listener is set.
			switch (currentTelopNum) {
			case 0:
				p6MovieNode.setEnabled(true);
				p6Animator.getPlayer().play();
				animationState = 1;
				break;
			case 1:
		        if(mListener != null){
		        	mListener.updateTelop(R.drawable.boc_telop_6_2_2);
		        	currentTelopNum++;
		        }
				break;
			case 2:
		        if(mListener != null){
		           	mListener.updateTelop(R.drawable.boc_telop_6_2_3);
		        	currentTelopNum++;
		        }
				break;
			case 3:
		        if(mListener != null){
		        	mListener.updateTelop(R.drawable.boc_telop_6_2_4);
		        	currentTelopNum++;
		        }
				break;
			case 4:
		        if(mListener != null){
		        	mListener.updateTelop(R.drawable.boc_telop_6_2_5);
		        	currentTelopNum++;
		        }
					
				break;
			case 5:
		        if(mListener != null){
		        	mListener.updateTelop(R.drawable.boc_telop_6_2_6);
		        	currentTelopNum++;
		        }
				break;
			case 6:
		        if(mListener != null){
		        	mListener.updateTelop(R.drawable.boc_telop_6_2_7);
		        	currentTelopNum++;
		        }
				break;
			case 7:
		        if(mListener != null){
		        	mListener.updateTelop(R.drawable.boc_telop_6_2_8);
		        	currentTelopNum++;
		        }
				break;
			// This case does not increment, so further presses repeat hiding the telop and showing
			// the camera button.
			case 8:
		        if(mListener != null){
		        	mListener.hideTelop();
		        	mListener.hideFeed();
		        	mListener.showCameraButton();
		        }
		        break;
			}
		}
		else{
//			#6の昼の場合
			switch (currentTelopNum) {
			// The day sequence shows 6_1_1 with the feed button, then 6_1_2, then finishes with
			// the camera button.
			case 0:
		        if(mListener != null){
	            	mListener.updateTelop(R.drawable.boc_telop_6_1_1);
	            	mListener.showFeed();
	            	currentTelopNum++;
		        }
				break;
			case 1:
		           if(mListener != null){
		            	mListener.updateTelop(R.drawable.boc_telop_6_1_2);
		            	currentTelopNum++;
			        }
				break;
			case 2:
				if(mListener != null){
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
		if( event.getAction() == MotionEvent.ACTION_UP ) {
			onPressFeed();
		}
	}
	
	@Override
	public void setMaxTelopNum() {
		setTimeState();

		//時間のフラグによってテロップの数が変わる
		if(currentTimeState == TIME_STATE_NIGHT){//夜
			// Matches the number of night telop images, 6_2_1 to 6_2_8; day has only 6_1_1 and
			// 6_1_2.
			maxTelopNum = 8;
		}
		else{
			maxTelopNum = 2;
		}
	}
	
	@Override
    protected void handleInitAnimationDone()
    {
    	super.handleInitAnimationDone();
    	//ここで特殊演出
    	//特殊演出: 動画を透明から元のカラーへフェードイン
    	if(animationState == 1){
    		long elapsedTime = System.currentTimeMillis() - triggerTime;
    		// Converting milliseconds to milliseconds returns the value unchanged.
    		float milsec = TimeUnit.MILLISECONDS.toMillis(elapsedTime);
    		float totalFadeTime = 1.5f;
    		// The 0.00025 factor stretches the 1.5 fade span over 6000 ms. For example, 2000 ms
    		// elapsed gives 0.5, and alpha becomes 0.5 / 1.5 × 255 = 85.
    		float animationSeconds = (float)(milsec * 0.00025);
			long alpha;
    		if(animationSeconds <= totalFadeTime){
    			alpha = (long)((animationSeconds / (double) totalFadeTime) * 255.0);
				p6Movie.setColor(new Color(255, 255, 255, (int) alpha));
    		}
    		else{
    			// Leaving state 1 keeps the fade from re-running and the telop from advancing
    			// again on later calls.
    			animationState = 2;
    			if(mListener != null){
					mListener.updateTelop(R.drawable.boc_telop_6_2_1);
					mListener.showFeed();
					currentTelopNum++;
		        }
    			p6Movie.setColor(new Color(255,255,255,255));
    		}
    	}
    }
	
	@Override
	public void didFinishPlaying(Player player) {
		super.didFinishPlaying(player);
		if(scanAnimator != null){
			// Only the end of the scan video stamps triggerTime; the end of any other player
			// leaves it unchanged.
			if (player.equals(scanAnimator.getPlayer())) {
	    		triggerTime = System.currentTimeMillis();
			}
		}
	}
}
