/*
 * Base for per-page AR content: it builds a scene graph under rootNode, optionally plays an alpha
 * WebM scan movie, then runs an intro animation before handing control to subclass hooks. The
 * constructors run listener setup, node creation, the scan movie (only when a movie name is given)
 * and initObjects in that order, so subclass overrides of setMaxTelopNum and initObjects run
 * before subclass field initializers. Each handleContents call advances a state machine from START
 * through SCAN and RISE to DONE, then renders the tree; didFinishPlaying moves SCAN to RISE when
 * the movie ends. The host Activity must implement OnFeedInteractionListener.
 */
package jp.co.obrifen.bocar.ray.content;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import jp.torrerix.cg.Color;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.Player;
import jp.torrerix.cg.Quad;
import jp.torrerix.cg.RenderUnit;
import jp.torrerix.cg.StandardRenderSetting;
import jp.torrerix.cg.WebM;
import jp.torrerix.cg.WebMTextureAnimator;
import jp.torrerix.math.Matrix4x4;

public abstract class BOCContent implements Player.Delegate {
	
	/**
	 * Callbacks into the host activity for showing feed, telop and camera-button UI; the context
	 * passed to the constructor is cast to this interface.
	 */
	public static interface OnFeedInteractionListener {
		void showFeed();
		void hideFeed();
		void showTelop();
		void hideTelop();
		void updateTelop(int currentTelopNum);
		void showCameraButton();
		void hideCameraButton();
	}	
	
	protected static final int INIT_ANIMATE_STATE_START		= 0;	// At the moment when this content init.
	protected static final int INIT_ANIMATE_STATE_SCAN		= 1;	// During the scan-animation of this content is running.
	protected static final int INIT_ANIMATE_STATE_RISE		= 2;	// During the rise-animation of this content is running.
	protected static final int INIT_ANIMATE_STATE_DONE		= 3;	// The init-animation of this content is finished.
	
	protected Context context = null;
	
	// nodes.
	protected Node rootNode;
	protected Node markerNode;
	protected Node movieNode;
	protected Node modelNode;
	protected Node floorNode;
	protected Node animationNode;
	protected Node scanMovieNode;
	
	// animation parameters.
	protected float animationZOffset;
	/**
	 * Only moves forward, through handleInitAnimationStart, handleInitAnimationRise and
	 * didFinishPlaying.
	 */
	protected int currentInitAnimateState = INIT_ANIMATE_STATE_START;
	/**
	 * Set on every SCAN frame, so when the movie ends it holds roughly the time of the last scan
	 * frame, and the rise timing starts from there.
	 */
	protected long startTime;
	
	// scan movie.
	private String scanMovieName = null;
	private Quad scanMovie;
	protected WebMTextureAnimator scanAnimator = null;
	
	// telop.
	protected int currentTelopNum = 0;
	protected int maxTelopNum = 0;
	
	// communicate interface.
	protected OnFeedInteractionListener mListener;
	
	public BOCContent(Context context) {
	    this.context = context;
	    
	    initFeedListener();
	    
	    initBaseNodes();
	    
	    initObjects();
	}
	
	public BOCContent(Context context, String scanMovieName) {
	    this.context = context;
	    this.scanMovieName = scanMovieName;
	    
	    initFeedListener();
	    
	    initBaseNodes();
	    
	    initScanMovie();
	    
	    initObjects();
	}
	
	/**
	 * The context must be an Activity that implements the listener; otherwise construction fails
	 * with a ClassCastException. setMaxTelopNum is called from here, before any subclass field
	 * initializer has run.
	 */
	private void initFeedListener() {
		// communication to the host activity. Set the listener.
		Activity a = (Activity)context;
        try {
            mListener = (OnFeedInteractionListener) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString() + " must implement OnFeedInteractionListener");
        }
        
        setMaxTelopNum();
	}
	
	/**
	 * Builds the tree: rootNode holds markerNode, which holds movieNode and modelNode.
	 * scanMovieNode and floorNode are attached under these later.
	 */
	private void initBaseNodes() {
		// base nodes.
        rootNode = new Node();
        markerNode = new Node();
        movieNode = new Node();
        modelNode = new Node();
        animationNode = new Node();
        
        rootNode.addChild(markerNode);
        markerNode.addChild(movieNode);
        markerNode.addChild(modelNode);
	}
	
	/**
	 * Needs movieNode from initBaseNodes. The player's delegate is this object, so
	 * didFinishPlaying fires when the scan movie ends.
	 */
	private void initScanMovie() {
		WebM scanWebM = new WebM(getWebMFile(scanMovieName));
        scanAnimator = scanWebM.createTextureAnimator();
        scanAnimator.setSupportingAlpha(true);
        scanAnimator.getPlayer().setDelegate(this);
        scanMovie = new Quad(scanAnimator.getTexture());
        StandardRenderSetting renderSetting = StandardRenderSetting.createStandardSetting();
        renderSetting.setAlphaTestEnabled(false);
        scanMovie.setSetting(renderSetting);       
        scanMovieNode = new Node(scanMovie);
        // Offsets the movie slightly along z, by a smaller amount than the floor gap's -0.005.
        scanMovieNode.translate(0.0, 0.0, -0.001);
        
        movieNode.addChild(scanMovieNode);
	}
	
	/**
	 * Looks for the name among the top-level asset files, copies the match in 1024-byte chunks
	 * into the cache directory under the same name, and returns that file. Any existing cache file
	 * of that name is overwritten. Returns null when no asset matches or the copy throws.
	 */
	protected File getWebMFile(String webMFileName) {
		// copies the asset into the cache dir to get a path to the file.
		AssetManager assetManager = context.getAssets();
		
		String[] list = null;
		try {
			list = assetManager.list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		for (String file : list) {
			if (file.equals(webMFileName)) {
				InputStream in = null;
				OutputStream out = null;
				
				try {
					in = assetManager.open(file);
					File f = new File(context.getCacheDir(), file);
					out = new FileOutputStream(f);

					byte[] buffer = new byte[1024];
					int length = -1;
					while ((length = in.read(buffer)) != -1) {
						out.write(buffer, 0, length);
					}
					// Streams are set to null after a successful close so the finally block does
					// not close them again.
					in.close(); in = null;
					out.flush();
					out.close(); out = null;
					
					return f;

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closes what a failed copy left open.
					try {
						if (in != null) in.close();
						if (out != null) out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Subclasses can override this to add models; the base adds a fully transparent white quad,
	 * scaled by 10, under modelNode.
	 */
	protected void initObjects() {
		// floor gap.
		Quad floorGap = new Quad(new Color(255, 255, 255, 0));
        StandardRenderSetting renderSetting = StandardRenderSetting.createStandardSetting();
        renderSetting.setAlphaTestEnabled(false);
        floorGap.setSetting(renderSetting);
        floorGap.translate(0, 0, -0.005);
        floorGap.scale(10.0);
        floorNode = new Node(floorGap);
        modelNode.addChild(floorNode);
	}
	
	/**
	 * Each call is one frame: first the state handler runs, then for each render unit the scan
	 * texture is refreshed (only in SCAN), the subclass hook runs and the unit is drawn.
	 */
	public void handleContents() {
		// handle animation.
		switch (currentInitAnimateState) {
			case INIT_ANIMATE_STATE_START:
				handleInitAnimationStart();
				break;
			case INIT_ANIMATE_STATE_SCAN:
				handleInitAnimationScan();
				break;
			case INIT_ANIMATE_STATE_RISE:
				handleInitAnimationRise();
				break;
			case INIT_ANIMATE_STATE_DONE:
				handleInitAnimationDone();
				break;
			default:
				break;
		}
		
		for (RenderUnit renderUnit : rootNode.createRenderUnits()) {
			
			if (currentInitAnimateState == INIT_ANIMATE_STATE_SCAN) {
				scanAnimator.updateTexture();
			}
			
			handleDetailedContents();
			renderUnit.render();
		}
	}
	
	// Detail contents will be created at this override method.
	protected void handleDetailedContents() {
	}
	
	/**
	 * Resets animationNode to its start offset. Content without a scan movie skips straight to
	 * RISE.
	 */
	protected void handleInitAnimationStart() {
		animationNode.setTransformation(Matrix4x4.getIdentity());
	    animationNode.translate(0.0, 0.0, animationZOffset);
	    
	    if (scanAnimator != null) {
	    	scanMovieNode.setEnabled(true);
	    	scanAnimator.getPlayer().play();
	    	currentInitAnimateState = INIT_ANIMATE_STATE_SCAN;
	    } else {
	    	currentInitAnimateState = INIT_ANIMATE_STATE_RISE;
	    }
	}
	
	protected void handleInitAnimationScan() {
		// keep position.
		animationNode.setTransformation(Matrix4x4.getIdentity());
	    animationNode.translate(0.0, 0.0, animationZOffset);
	    
		// set start time.
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Eases animationNode from animationZOffset toward 0 over about one second, with factor 3.
	 * Example with animationZOffset -1: after 0.5 s, t = 1 - (e^1.5 - 1)/(e^3 - 1) ≈ 0.818, so
	 * zOffs ≈ -0.182; past 1 s, t exceeds 1 and the min clamp gives 0. Once |zOffs| is under 0.01
	 * the state becomes DONE. A positive animationZOffset is clamped to 0 and finishes at once.
	 */
	protected void handleInitAnimationRise() {
    	// calculate how much passed at a moment.
    	long endTime = System.currentTimeMillis();
    	long ms = endTime - startTime;
    	long deltaTime = TimeUnit.MILLISECONDS.toMillis(ms);
    	float deltaSecond = (float)(deltaTime * 0.001);
		float t = QPMMathRateEaseOut(deltaSecond, 3);
		float zOffs = Math.min(animationZOffset * (1-t), 0.0f);
    	// finalize animation.
    	if (StrictMath.abs(zOffs) < 0.01)
    	{
    		handleInitAnimationDone();
    		currentInitAnimateState = INIT_ANIMATE_STATE_DONE;
    	}
    	// update position.
    	animationNode.setTransformation(Matrix4x4.getIdentity());
    	animationNode.translate(0.0, 0.0, zOffs);
	}
	
	/**
	 * Runs on every DONE frame. While telops exist and currentTelopNum is still 0, it calls
	 * onPressFeed again, so the first telop is triggered automatically.
	 */
	protected void handleInitAnimationDone() {
		if (maxTelopNum > 0 && currentTelopNum == 0) {
			onPressFeed();
		}
	}
		
	/**
	 * Stops and detaches the scan player before dropping node and listener references. After this
	 * rootNode is null, so the content must not be drawn again.
	 */
	public void resetContent() {
		resetScanAnimator();
		if (animationNode != null) {
    		animationNode = null;
    	}
    	if (floorNode != null) {
    		floorNode = null;
    	}
    	if (modelNode != null) {
    		modelNode = null;
    	}
    	if (movieNode != null) {
    		movieNode = null;
    	}
    	if (markerNode != null) {
    		markerNode = null;
    	}
    	if (rootNode != null) {
    		rootNode = null;
    	}
    	context = null;
    	mListener = null;
	}
	
	/**
	 * Rewinds and unhooks the player so it no longer calls back this object, and disables the scan
	 * node. A second call does nothing because scanAnimator is then null.
	 */
	protected void resetScanAnimator() {
		if (scanAnimator != null) {
			scanAnimator.getPlayer().pause();
			scanAnimator.getPlayer().setCurrentTime(0.0);
			scanAnimator.getPlayer().setDelegate(null);
			scanAnimator = null;
			scanMovie.setSetting(null);
			scanMovie = null;
			scanMovieNode.setEnabled(false);
			scanMovieNode = null;
		}
	}
	
	/**
	 * Touches are accepted when there is no scan movie or it is not playing, including after it
	 * has been reset.
	 */
	public boolean shouldHandleEvent() {
		return (scanAnimator == null || !scanAnimator.getPlayer().isPlaying());
	}
	
	/**
	 * Maps t linearly so that x1 gives 0 and x2 gives 1.
	 */
	public float QPMMathRangeRate(float t, float x1, float x2) {
	    return (t-x1)/(x2-x1);
	}
	
	/**
	 * Exponential ease-in: (e^(t·factor) - 1) / (e^factor - 1), which is 0 at t=0 and 1 at t=1.
	 */
	public float QPMMathRateEaseIn(float t, float factor) {
		return(QPMMathRangeRate((float)StrictMath.exp(t*factor),1,(float)StrictMath.exp(factor)));
	}
	
	/**
	 * Mirror of the ease-in: it moves fast at first and slows toward 1 at t=1.
	 */
	public float QPMMathRateEaseOut(float t, float factor) {
	    return (float) (1.0 - QPMMathRateEaseIn((float)(1.0-t), factor));
	}
	
	public abstract void setMaxTelopNum();
	public abstract void onPressFeed();
	public abstract void onPressScreen(MotionEvent e);
	
	/**
	 * Only the scan player counts. Pausing holds the last frame, and the rise step runs right away
	 * with startTime from the last SCAN frame.
	 */
	@Override
	public void didFinishPlaying(Player player) {
		if (scanAnimator != null && player.equals(scanAnimator.getPlayer())) {
			scanAnimator.getPlayer().pause();
			currentInitAnimateState = INIT_ANIMATE_STATE_RISE;
			handleInitAnimationRise();
		}
	}
	
	@Override
	public void didLoop(Player player) {
	}

}
