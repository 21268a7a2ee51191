/*
 * Plays one video with alpha on a quad once the initial animation is done, and has no telops and
 * no response to feed presses or taps. initObjects creates the video node hidden, handleContents
 * refreshes its texture on each call, handleInitAnimationDone shows and plays it, and resetContent
 * pauses, rewinds and hides it.
 */
package jp.co.obrifen.bocar.ray.content;

import android.content.Context;
import android.view.MotionEvent;

import jp.torrerix.cg.Node;
import jp.torrerix.cg.Quad;
import jp.torrerix.cg.WebM;
import jp.torrerix.cg.WebMTextureAnimator;
import jp.torrerix.math.Matrix4x4;

public class BOCContentSecret extends BOCContent {
	// 動画を使うページのメンバをここに追加します。
	WebMTextureAnimator secretAnimator;
	Quad secretMovie;
	Node secretMovieNode;

	public BOCContentSecret(Context context) {
		super(context);
	}

	@Override
	protected void initObjects() {
		super.initObjects();
		// リソースを読み込んでオブジェクトやテクスチャを作成します。
		WebM web = new WebM(getWebMFile("secretunited.webm"));
		secretAnimator = web.createTextureAnimator();
		secretAnimator.setSupportingAlpha(true);
		secretAnimator.getPlayer().setNumberOfLoops(0);
		// Registers this content as the player's delegate, so the player reports playback events
		// such as didFinishPlaying back to it.
		secretAnimator.getPlayer().setDelegate(this);
		secretMovie = new Quad(secretAnimator.getTexture());
		secretMovieNode = new Node(secretMovie);
		// Kept hidden until handleInitAnimationDone enables it.
		secretMovieNode.setEnabled(false);
		secretMovieNode.setTransformation(new Matrix4x4(0.945, 0, 0, -0.274818, 0, 0.63, 0, 0.01, 0, 0, 0.63, 0, 0, 0, 0, 1));

		movieNode.addChild(secretMovieNode);
	}

	@Override
	public void handleContents() {
		super.handleContents();
		secretAnimator.updateTexture();
	}

	@Override
	public void setMaxTelopNum()
	{
		// Zero telops; with onPressFeed and onPressScreen empty, this page never advances.
		maxTelopNum = 0;
	}
	
	@Override
	protected void handleInitAnimationDone() {
		secretMovieNode.setEnabled(true);
		secretAnimator.getPlayer().play();
		super.handleInitAnimationDone();
	}

	@Override
	public void resetContent() {
		// Rewinding to 0 makes the next showing start from the beginning of the video.
		secretAnimator.getPlayer().pause();
		secretAnimator.getPlayer().setCurrentTime(0);
		secretMovieNode.setEnabled(false);
		super.resetContent();
	}

	@Override
	public void onPressFeed() {
	}

	@Override
	public void onPressScreen(MotionEvent event) {
	}
}
