/*
 * Interface for a video source that reports its camera property and passes each delivered image to
 * the listener given to setListener.
 */
package jp.torrerix.ar;

/**
 * 画像を次々に届ける映像源
 */
public interface VideoStream {
	/**
	 * 届いた画像を受け取る
	 */
	public interface Listener {
		void didReceiveImage(Image image);
	}
	
	/**
	 * 映像の性質を返す．start() の前から分かっている．
	 */
	CameraProperty getCameraProperty();
	
	/**
	 * 映像の配信を始める
	 */
	void start();
	
	/**
	 * 映像の配信を止める
	 */
	void stop();
	
	void setListener(Listener listener);
}
