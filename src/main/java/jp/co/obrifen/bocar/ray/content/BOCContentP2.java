/*
 * Builds a scenario in which a textured 40 by 40 surface and an alpha-enabled intro movie appear
 * after the base class's scan movie ends. When the intro ends, a looping alpha movie with the same
 * transform takes its place. didFinishPlaying drives this visual sequence. onPressFeed, also
 * reached by screen taps, only steps currentTelopNum through five telops and then shows the camera
 * button, so the two advance independently. resetContent stops and rewinds both movies before the
 * base reset.
 */
package jp.co.obrifen.bocar.ray.content;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import jp.co.obrifen.bocar.ray.R;
import jp.torrerix.cg.Image;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.Player;
import jp.torrerix.cg.Quad;
import jp.torrerix.cg.Surface;
import jp.torrerix.cg.Texture;
import jp.torrerix.cg.WebM;
import jp.torrerix.cg.WebMTextureAnimator;
import jp.torrerix.math.Matrix4x4;

public class BOCContentP2 extends BOCContent {
	/**
	 * オブジェクトのスコープ
	 */
	private Surface surface;

	// Surface, Node
	private Node surfaceNode;

	// Quad, Node
	private Node p2_1MovieNode, p2_2MovieNode;
	private Quad p2_1Movie, p2_2Movie;

	/**
	 * 動的テクスチャのスコープ
	 */
	// WebMTextureAnimator
	private WebMTextureAnimator p2_1Animator, p2_2Animator;

	public BOCContentP2(Context context) {
		super(context);
	}

	public BOCContentP2(Context context, String scanMovieName) {
		super(context, scanMovieName);
	}

	@Override
	public void onPressFeed() {
		if (mListener != null) {
			// Case 0 shows the first telop and the feed button. Each later case shows the next
			// telop, and case 5 keeps the counter at 5, so repeated presses repeat the
			// camera-button step. Nothing advances without a listener.
			switch (currentTelopNum) {
			case 0:
				if (mListener != null) {
					mListener.updateTelop(R.drawable.boc_telop_2_1);
					mListener.showFeed();
					currentTelopNum++;
				}
				break;
			case 1:
				if (mListener != null) {
					mListener.updateTelop(R.drawable.boc_telop_2_2);
					currentTelopNum++;
				}
				break;
			case 2:
				if (mListener != null) {
					mListener.updateTelop(R.drawable.boc_telop_2_3);
					currentTelopNum++;
				}
				break;
			case 3:
				if (mListener != null) {
					mListener.updateTelop(R.drawable.boc_telop_2_4);
					currentTelopNum++;
				}
				break;
			case 4:
				if (mListener != null) {
					mListener.updateTelop(R.drawable.boc_telop_2_5);
					currentTelopNum++;
				}
				break;
			case 5:
				if (mListener != null) {
					mListener.hideTelop();
					mListener.hideFeed();
					mListener.showCameraButton();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onPressScreen(MotionEvent event) {
		// 指を離したタイミングでfeedを呼ぶ
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// A finger lift anywhere behaves exactly like a feed press.
			onPressFeed();
		}
	}

	@Override
	public void setMaxTelopNum() {
		maxTelopNum = 5;
	}

	@Override
	protected void initObjects() {
		super.initObjects();

		// Imageからテクスチャを動的に生成します
		Image textureImage = new Image(
				BitmapFactory.decodeResource(context.getResources(), R.drawable.p2_base));
		Texture texture = new Texture(textureImage);

		// 作成したテクスチャから平面を作成します
		surface = new Surface(40, 40, texture);

		// Node化
		surfaceNode = new Node(surface);
		// The surface stays hidden until the scan movie ends. It hangs from modelNode directly,
		// not from animationNode like the two movie quads.
		surfaceNode.setEnabled(false);

		// surfaceNodeをmodelNodeに追加します
		modelNode.addChild(surfaceNode);

		// WebMをつくります
		WebM webM = new WebM(getWebMFile("p2.webm"));
		// GL用にテクスチャをつくります
		p2_1Animator = webM.createTextureAnimator();
		// アルファ値を有効にする
		p2_1Animator.setSupportingAlpha(true);
		// Animatorを再生準備状態にする
		p2_1Animator.getPlayer().setNumberOfLoops(0);
		p2_1Animator.getPlayer().setDelegate(this);

		// quadを作成
		p2_1Movie = new Quad(p2_1Animator.getTexture());
		// ポジション設定します
		p2_1Movie.setTransformation(new Matrix4x4(
				1, 0, 0, 0,
				0, 0.258819, -0.965926, 0,
				0, 0.965926, 0.258819, 0.306569,
				0, 0, 0, 1));

		// 設定したquadをアクセスできるようNodeに設定します
		p2_1MovieNode = new Node(p2_1Movie);
		// The matrix above tilts the quad 75 degrees about the x axis (cos 75° = 0.258819, sin 75°
		// = 0.965926) and shifts it by 0.306569.
		p2_1MovieNode.translate(0, 0, 0);
		p2_1MovieNode.setEnabled(false);

		// animationNodeに追加
		animationNode.addChild(p2_1MovieNode);

		// WebMをつくります
		WebM webM2 = new WebM(getWebMFile("p2united_loop.webm"));
		// GL用にテクスチャをつくります
		p2_2Animator = webM2.createTextureAnimator();
		// アルファ値を有効にする
		p2_2Animator.setSupportingAlpha(true);

		// The looping movie uses -1 loops where the intro uses 0. It shares the intro's matrix, so
		// it appears exactly where the intro was.
		p2_2Animator.getPlayer().setNumberOfLoops(-1);
		p2_2Animator.getPlayer().setDelegate(this);

		// quadを作成
		p2_2Movie = new Quad(p2_2Animator.getTexture());
		// ポジション設定します
		p2_2Movie.setTransformation(new Matrix4x4(
				1, 0, 0, 0,
				0, 0.258819, -0.965926, 0,
				0, 0.965926, 0.258819, 0.306569,
				0, 0, 0, 1));

		// 設定したquadをアクセスできるようNodeに設定します
		p2_2MovieNode = new Node(p2_2Movie);
		p2_2MovieNode.translate(0, 0, 0);
		// Hidden until didFinishPlaying sees the intro end.
		p2_2MovieNode.setEnabled(false);

		// animationNodeに追加
		animationNode.addChild(p2_2MovieNode);

		// animationNodeをmodelNodeに追加します
		modelNode.addChild(animationNode);

		// 3Dモデルのz座標を設定します -1.5
		animationZOffset = -1.5f;
	}

	@Override
	protected void handleDetailedContents() {
		super.handleDetailedContents();

		// Both movie textures are refreshed on every call, including the one whose node is hidden.
		p2_1Animator.updateTexture();
		p2_2Animator.updateTexture();
	}

	@Override
	public void didFinishPlaying(Player player) {
		super.didFinishPlaying(player);

		// 大元のNodeの終了時の処理を行います
		if (scanAnimator != null && player.equals(scanAnimator.getPlayer())) {
			// ScanMovie再生終了時
			scanAnimator.getPlayer().pause();
			// The scan movie is stopped and hidden before the surface and intro are enabled.
			scanMovieNode.setEnabled(false);

			// p2_1の処理を行います。
			// surfaceNode表示
			surfaceNode.setEnabled(true);
			p2_1MovieNode.setEnabled(true);
			p2_1Animator.getPlayer().play();
		}

		// The intro plays once; its end hides it and starts the loop in its place.
		if (player.equals(p2_1Animator.getPlayer())) {
			// p2-1 Movie再生終了時
			p2_1Animator.getPlayer().pause();
			p2_1MovieNode.setEnabled(false);

			p2_2MovieNode.setEnabled(true);
			p2_2Animator.getPlayer().play();
		}

	}

	@Override
	public void resetContent() {
		// p2_2Animator is assigned only in initObjects, so the players are touched only after
		// setup. The listener cleanup and base reset run either way.
		if (p2_2Animator != null) {
			// for WebMTexute
			p2_2Animator.getPlayer().pause();
			p2_2Animator.getPlayer().setCurrentTime(0);
			// Paused too, so a p2_1 still playing cannot end and start p2_2 after the reset.
			p2_1Animator.getPlayer().pause();
			p2_1Animator.getPlayer().setCurrentTime(0);

			// for hide rePlay nodes
			p2_2MovieNode.setEnabled(false);
		}

		if (mListener != null) {
			mListener.hideTelop();
			mListener.hideFeed();
			mListener.hideCameraButton();
		}

		super.resetContent();
	}
}
