/*
 * Shows a WebM movie on a quad and a two-stage QMD model for one scenario. When the base class's
 * scan movie ends, the first QMD node plays once and then hands over to the second node. The first
 * feed press starts a fade-in of the movie quad, and later presses step through the telops. The
 * movie plays only while the screen is touched. animationState links onPressFeed to
 * handleInitAnimationDone, and triggerTime links didFinishPlaying to the fade timing.
 */
package jp.co.obrifen.bocar.ray.content;

import android.content.Context;
import android.view.MotionEvent;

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
import jp.torrerix.math.Matrix4x4;

public class BOCContentP14 extends BOCContent {
	/**
	 * 静的テクスチャのスコープ
	 */
	// WebmTextureAnimator
	private WebMTextureAnimator p14WebmTexture;

	/**
	 * 静的メッシュのスコープ
	 */
	// Quad, Node
	private Quad p14Webm;
	private Node p14Node;

	/**
	 * 動的メッシュのスコープ
	 */
	// QMD
	private QMD.Node p14QmdNode1;
	private QMD.Node p14QmdNode2;

	/**
	 * アニメーション管理用のスコープ
	 */
	private int animationState = 0;
	/**
	 * animationState (above) is 0 until the first feed press, 1 while the quad fades in, and 2
	 * once it is fully shown. triggerTime is the wall-clock millisecond value at which the scan
	 * movie finished.
	 */
	private long triggerTime;

	public BOCContentP14(Context context) {
		super(context);
	}

	public BOCContentP14(Context context, String scanMovieName) {
		super(context, scanMovieName);
	}

	@Override
	protected void initObjects() {
		super.initObjects();

		// P14のWebMの初期化を行います
		WebM webM = new WebM(getWebMFile("p14.webm"));

		// テクスチャの生成を行います
		Color color = new Color(0, 0, 0, 255);
		// An opaque black image sized to the video gives the texture the movie's dimensions from
		// the start.
		Image image = new Image(
				webM.getWidth(),
				webM.getHeight(),
				color);
		Texture imageTexture = new Texture(image);
		SynchronizedTexture texture = new SynchronizedTexture(imageTexture);
		// テクスチャを動画の再生状態に同期するテクスチャアニメーターの作成を行います
		p14WebmTexture = new WebMTextureAnimator(texture, webM.createPlayer());

		// Playerのプロパティ設定を行います
		p14WebmTexture.getPlayer().setNumberOfLoops(0);
		p14WebmTexture.getPlayer().setDelegate(this);

		// 作成したテクスチャを正方形に貼り付けます
		p14Webm = new Quad(p14WebmTexture.getTexture());

		// Quadの変換行列を設定します
		p14Webm.setTransformation(new Matrix4x4(
				1, 0, 0, 0,
				0, 1, 0, 0,
				0, 0, 1, 0,
				0, 0, 0, 1));

		// Quadを含むNodeの生成を行います
		p14Node = new Node(p14Webm);
		// This node stays hidden until handleInitAnimationDone enables it, and onPressScreen
		// ignores touches until then.
		p14Node.setEnabled(false);

		// p14NodeをmovieNodeに追加します
		movieNode.addChild(p14Node);

		// QMDモデルの初期化を行います
		QMD qmd = new QMD(context.getApplicationContext().getResources(), R.raw.qmd_p14);

		// 描画用ノードの生成を行います
		p14QmdNode1 = qmd.createNode(0);

		// Playerのプロパティ設定を行います
		p14QmdNode1.getPlayer().setNumberOfLoops(0);
		p14QmdNode1.getPlayer().setDelegate(this);

		// Nodeの変換行列を設定します
		// これはQMDモデルの表示を正しく保つための行列です
		p14QmdNode1.setTransformation(new Matrix4x4(
				0.010965, 0, 0, 0,
				0, -0, -0.010965, 0,
				0, 0.010965, -0, 0.197364,
				0, 0, 0, 1));

		// QMDモデルの子ノードに追加します
		animationNode.addChild(p14QmdNode1);

		// 描画用ノードの生成を行います
		p14QmdNode2 = qmd.createNode(1);
		// Playerのプロパティ設定を行います
		p14QmdNode2.getPlayer().setNumberOfLoops(-1);
		p14QmdNode2.getPlayer().setDelegate(this);

		// Nodeの変換行列を設定します
		// これはQMDモデルの表示を正しく保つための行列です
		p14QmdNode2.setTransformation(new Matrix4x4(
				0.010965, 0, 0, 0,
				0, -0, -0.010965, 0,
				0, 0.010965, -0, 0.197364,
				0, 0, 0, 1));

		// didFinishPlaying enables this node when the first QMD node finishes. Both nodes share
		// one matrix, so the handover happens in place.
		p14QmdNode2.setEnabled(false);

		// QMDモデルの子ノードに追加します
		animationNode.addChild(p14QmdNode2);

		// animationNodeをmodelNodeに追加します
		modelNode.addChild(animationNode);

		// 3Dモデルのz座標を設定します
		animationZOffset = -1.5f;
	}

	@Override
	protected void handleDetailedContents() {
		// Pulls the movie player's state into the quad's texture; without this call the quad would
		// not follow playback.
		p14WebmTexture.updateTexture();
	}

	@Override
	public void resetContent() {
		// for WebMTexuteAnimator
		p14WebmTexture.getPlayer().pause();
		// The three players are paused and rewound before their nodes are hidden, and the base
		// reset runs last.
		p14WebmTexture.getPlayer().setCurrentTime(0);

		// for QMDNode
		p14QmdNode1.getPlayer().pause();
		p14QmdNode1.getPlayer().setCurrentTime(0);
		p14QmdNode2.getPlayer().pause();
		p14QmdNode2.getPlayer().setCurrentTime(0);

		// for hide rePlay nodes
		p14Node.setEnabled(false);
		p14QmdNode1.setEnabled(false);
		p14QmdNode2.setEnabled(false);

		if (mListener != null) {
			mListener.hideTelop();
			mListener.hideFeed();
			mListener.hideCameraButton();
		}

		super.resetContent();
	}

	@Override
	public void onPressFeed() {
		// Case 0 only arms the fade; handleInitAnimationDone shows the first telop and moves the
		// counter to 1. Case 5 leaves the counter at 5, so further presses repeat the
		// camera-button step.
		switch (currentTelopNum) {
		case 0:
			animationState = 1;
			break;
		case 1:
			if (mListener != null) {
				mListener.updateTelop(R.drawable.boc_telop_14_2);
				currentTelopNum++;
			}
			break;
		case 2:
			if (mListener != null) {
				mListener.updateTelop(R.drawable.boc_telop_14_3);
				currentTelopNum++;
			}
			break;
		case 3:
			if (mListener != null) {
				mListener.updateTelop(R.drawable.boc_telop_14_4);
				currentTelopNum++;
			}
			break;
		case 4:
			if (mListener != null) {
				mListener.updateTelop(R.drawable.boc_telop_14_5);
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

	@Override
	public void onPressScreen(MotionEvent event) {
		// Any action other than ACTION_UP, moves included, plays the movie, and lifting the finger
		// pauses it.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (p14Node.isEnabled()) {
				p14WebmTexture.getPlayer().pause();
			}
		} else {
			if (p14Node.isEnabled()) {
				p14WebmTexture.getPlayer().play();
			}
		}
	}

	@Override
	public void setMaxTelopNum() {
		maxTelopNum = 5;
	}

	@Override
	public void didFinishPlaying(Player player) {
		super.didFinishPlaying(player);

		if (scanAnimator != null && player.equals(scanAnimator.getPlayer())) {
			// Scan動画終了後の処理を行います
			triggerTime = System.currentTimeMillis();

			// 1回目のQMDの再生を開始します
			p14QmdNode1.getPlayer().play();
		}

		// The first QMD node uses 0 loops; when it ends it is hidden, and the second node (set to
		// -1 loops) takes over.
		if (player.equals(p14QmdNode1.getPlayer())) {
			// 1回目のQMDの再生の終了時の処理を行います
			p14QmdNode1.getPlayer().pause();
			p14QmdNode1.setEnabled(false);

			// 準安定状態のQMDノードに移っていきます
			p14QmdNode2.setEnabled(true);
			p14QmdNode2.getPlayer().play();
		}
	}

	@Override
	protected void handleInitAnimationDone() {
		super.handleInitAnimationDone();

		if (animationState == 1) {
			// p14Nodeを有効にします
			p14Node.setEnabled(true);

			// 経過時間を求めます
			long currentTimeMillis = System.currentTimeMillis();
			long dTime = currentTimeMillis - triggerTime;
			float timeInMillis = TimeUnit.MILLISECONDS.toMillis(dTime);

			// フェードイン処理を行います
			float time = (float) (timeInMillis * 0.0005);

			// time is half the elapsed seconds, so the 1.5 duration spans 3000 ms. For example,
			// 1500 ms gives time 0.75 and alpha (int)(0.75 / 1.5 * 255) = 127.
			float duration = 1.5f;// second

			// Because triggerTime is taken when the scan ends, a feed press made more than 3000 ms
			// later goes straight to full opacity.
			if (time <= duration) {
				p14Webm.setColor(new Color(
						255,
						255,
						255,
						(int) (time / (double) duration * 255.0)));
			}
			else {
				// フェードイン処理終了後に行う処理
				animationState = 2;

				// テロップ表示を行います
				if (mListener != null) {
					// This runs once, because animationState becomes 2. The counter moves from 0
					// to 1, so the next press lands in case 1.
					mListener.updateTelop(R.drawable.boc_telop_14_1);
					mListener.showFeed();
					currentTelopNum++;
				}

				p14Webm.setColor(new Color(255, 255, 255, 255));
			}
		}
	}
}
