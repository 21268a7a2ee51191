/*
 * Plays two movies in turn for one scenario. When the base class's scan movie ends, the first
 * movie is shown and played. Feed presses or screen taps then step through four telops, and the
 * third step swaps in the second movie. The feed button is hidden while the first movie is still
 * running, and didFinishPlaying shows it again when either movie ends. currentTelopNum is the only
 * state that onPressFeed branches on.
 */
package jp.co.obrifen.bocar.ray.content;

import android.content.Context;
import android.view.MotionEvent;

import jp.co.obrifen.bocar.ray.R;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.Player;
import jp.torrerix.cg.Quad;
import jp.torrerix.cg.WebM;
import jp.torrerix.cg.WebMTextureAnimator;

/**
 * P17を含むシナリオのスコープを有するクラス
 * P17を含むシナリオはScan->P17_1->P17_2のパターンのみなので、コンテント自体も単純なものとなる
 *
 */
public class BOCContentP17 extends BOCContent {
	/**
	 * 動的テクスチャのスコープ
	 */
	private WebMTextureAnimator p17_1Animator;
	private WebMTextureAnimator p17_2Animator;

	/**
	 * オブジェクトのスコープ
	 */
	private Quad p17_1Movie;
	private Quad p17_2Movie;
	private Node p17_1MovieNode, p17_2MovieNode;

	public BOCContentP17(Context context) {
		super(context);
	}

	public BOCContentP17(Context context, String scanMovieName) {
		super(context, scanMovieName);
	}

	@Override
	protected void initObjects() {
		super.initObjects();

		// p17_1をWebM作成します
		WebM webM = new WebM(getWebMFile("p17_1.webm"));
		// GL用にテクスチャを作成します
		p17_1Animator = webM.createTextureAnimator();
		// Animatorを再生準備状態にします
		p17_1Animator.getPlayer().setNumberOfLoops(0);
		p17_1Animator.getPlayer().setDelegate(this);

		// quadを作成します
		p17_1Movie = new Quad(p17_1Animator.getTexture());

		// 設定したquadをアクセスできるようNodeに設定します
		p17_1MovieNode = new Node(p17_1Movie);
		p17_1MovieNode.translate(0, 0, 0);
		// This node stays hidden until didFinishPlaying sees the scan movie end.
		p17_1MovieNode.setEnabled(false);

		// NodeをmovieNodeに追加します
		movieNode.addChild(p17_1MovieNode);

		// p17_2をWebM作成します
		WebM webM2 = new WebM(getWebMFile("p17_2.webm"));
		// GL用にテクスチャを作成します
		p17_2Animator = webM2.createTextureAnimator();
		// Animatorを再生準備状態にします
		p17_2Animator.getPlayer().setNumberOfLoops(0);
		p17_2Animator.getPlayer().setDelegate(this);

		// quadを作成します
		p17_2Movie = new Quad(p17_2Animator.getTexture());

		// 設定したquadをアクセスできるようNodeに設定します
		p17_2MovieNode = new Node(p17_2Movie);
		p17_2MovieNode.translate(0, 0, 0);
		// The second movie stays hidden until the third feed step swaps it in for the first.
		p17_2MovieNode.setEnabled(false);

		// NodeをmovieNodeに追加します
		movieNode.addChild(p17_2MovieNode);

	}

	@Override
	protected void handleDetailedContents() {
		super.handleDetailedContents();
		// Both textures are refreshed on every call, whether or not their node is visible.
		p17_1Animator.updateTexture();
		p17_2Animator.updateTexture();
	}

	@Override
	public void resetContent() {
		// for WebMTexute
		p17_1Animator.getPlayer().pause();
		p17_1Animator.getPlayer().setCurrentTime(0);

		// for WebMTexute
		p17_2Animator.getPlayer().pause();
		p17_2Animator.getPlayer().setCurrentTime(0);

		// for hide rePlay nodes
		p17_1MovieNode.setEnabled(false);
		p17_2MovieNode.setEnabled(false);

		if (mListener != null) {
			mListener.hideTelop();
			mListener.hideFeed();
			mListener.hideCameraButton();
		}

		super.resetContent();
	}

	@Override
	public void onPressFeed() {
		if (mListener != null) {
			// A step advances the counter only inside its listener branch. Case 4 keeps the
			// counter at 4, so later presses repeat the camera-button step.
			switch (currentTelopNum) {
			case 0:
				if (mListener != null) {
					mListener.updateTelop(R.drawable.boc_telop_17_1_1);
					mListener.showFeed();
					currentTelopNum++;
				}
				break;
			case 1:
				if (mListener != null) {
					mListener.updateTelop(R.drawable.boc_telop_17_1_2);
					currentTelopNum++;
				}

				// p17_1再生中(終了していない)時、FeedButtonを一時的に隠す
				if (p17_1Animator.getPlayer().getCurrentTime() < p17_1Animator.getPlayer().getDuration()) {
					// The feed button is hidden only while the first movie is short of its
					// duration. Its end reshows the button in didFinishPlaying.
					if (mListener != null) {
						mListener.hideFeed();
					}
				}
				break;
			case 2:
				// p17_1再生完了時
				if (!p17_1Animator.getPlayer().isPlaying()) {
					// This step runs only after the first movie has stopped; a press or tap while
					// it plays changes nothing.
					mListener.updateTelop(R.drawable.boc_telop_17_2_1);
					currentTelopNum++;

					// 1個目のmovieを切る
					p17_1Animator.getPlayer().pause();
					p17_1MovieNode.setEnabled(false);

					// The first movie is paused and hidden before the second is shown, so one quad
					// is visible at a time.
					p17_2MovieNode.setEnabled(true);
					p17_2Animator.getPlayer().play();
				}
				break;
			case 3:
				if (mListener != null) {
					mListener.updateTelop(R.drawable.boc_telop_17_2_2);
					currentTelopNum++;
				}
				break;
			case 4:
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
			// A finger lift anywhere goes through the same steps and guards as the feed button.
			onPressFeed();
		}
	}

	@Override
	public void setMaxTelopNum() {
		maxTelopNum = 4;
	}

	@Override
	public void didFinishPlaying(Player player) {
		super.didFinishPlaying(player);

		// 大元のNodeの終了時の処理を行います
		if (scanAnimator != null && player.equals(scanAnimator.getPlayer())) {
			// p17_1の処理準備を行います。
			p17_1MovieNode.setEnabled(true);
			// scanAnimator may be null, so the first movie starts only when a scan player exists
			// and has finished.
			p17_1Animator.getPlayer().play();
		}

		if (player.equals(p17_1Animator.getPlayer())) {
			// p17-1 Movie再生終了時
			if (mListener != null) {
				mListener.showFeed();
			}
		}
		else if (player.equals(p17_2Animator.getPlayer())) {
			// p17-2 Movie再生終了時
			if (mListener != null) {
				mListener.showFeed();
			}

		}

	}
}
