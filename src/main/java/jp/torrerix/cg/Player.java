package jp.torrerix.cg;

/**
 * Plays a clip over time; times are in seconds. With 0 loops the clip plays once and the delegate
 * is told didFinishPlaying; a negative count loops forever and a positive one is decremented on
 * each wrap, each wrap telling the delegate didLoop. At the end the player is not playing and
 * play() does nothing until rewind() or setCurrentTime().
 */
public interface Player {
	Player.Delegate getDelegate();
	
	void setDelegate(Player.Delegate delegate);
	
	int getNumberOfLoops();
	
	void setNumberOfLoops(int numberOfLoops);
	
	boolean isPlaying();
	
	double getDuration();
	
	void play();
	
	void pause();
	
	/**
	 * Goes back to the start; a playing clip keeps playing.
	 */
	void rewind();
	
	double getCurrentTime();
	
	/**
	 * A time of 0 or less rewinds.
	 */
	void setCurrentTime(double currentTime);
	
	
	public static interface Delegate {
		void didFinishPlaying(Player player);
		
		void didLoop(Player player);
	}
}
