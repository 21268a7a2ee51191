/*
 * Runs a full-screen rear-camera AR screen that looks for known target pages in each frame and
 * draws over them with OpenGL ES 1 matrices. Each unlocked page it detects goes to ContentManager,
 * which calls back into the telop, feed and camera-button methods here to show or hide overlay
 * images. When a frame gives nothing to process, the shown content is reset after a 3-second
 * buffer unless a later detection cancels it. Location fixes trigger a weather request whose
 * parsed result lands in the static currentWeatherState. onCreate adds the AR view before the
 * overlay so the overlay is drawn on top; onResume and onPause start and stop the camera, rotation
 * sensor and location updates.
 */
package jp.co.obrifen.bocar.ray;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import jp.co.obrifen.bocar.ray.common.BOCUtils;
import jp.co.obrifen.bocar.ray.common.ContentManager;
import jp.co.obrifen.bocar.ray.common.TargetManager;
import jp.co.obrifen.bocar.ray.content.BOCContent;
import jp.torrerix.ar.ARView;
import jp.torrerix.ar.CameraVideoStream;
import jp.torrerix.ar.FeaturePointsEngine;
import jp.torrerix.ar.Image;
import jp.torrerix.ar.RotationDetector;
import jp.torrerix.ar.SensorRotationDetector;
import jp.torrerix.ar.VideoStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ARRayActivity extends Activity implements LocationListener, BOCContent.OnFeedInteractionListener {
  
  /**
   * Delay in milliseconds (3000 = 3 s) between a frame with nothing processed and the reset of the
   * current content; any detection inside that window cancels the reset.
   */
  private static final long CONTENT_RELEASE_BUFFER = 3000;
  /**
   * Set by BOCUtils.getWeatherState from the last successful weather response and stays 0 until
   * one arrives; being static, it is shared by every instance of this activity and readable from
   * other classes.
   */
  public static int currentWeatherState = 0;
  
  private ARView<List<FeaturePointsEngine.Result>> arView;
  /**
   * Started in arResume and stopped in arPause; while the cover content is current and no target
   * is visible, its latest rotation stands in for a target pose.
   */
  protected RotationDetector rotationDetector;
  
  private Button cameraButton;
  private ImageView telopView;
  private ImageView feedView;
  
  private Animation telopFadeIn;
  private Animation telopFadeOut;
  /**
   * The pending delayed telop image change, kept so a newer updateTelop or showCameraButton can
   * cancel it before it runs.
   */
  private Runnable telopRunnable;
  
  private LocationManager locationManager;
  /**
   * Sent as the q parameter of the weather request in "latitude,longitude" form; holds this fixed
   * default until the first location fix.
   */
  private String currentLocationCoordinate = "35.000000,139.000000";
  
  private Handler contentReleaseHandler = new Handler();
  private Runnable contentReleaseRunnable;
  /**
   * True while a reset is posted, so a run of empty frames posts it once instead of pushing it
   * back each frame; cleared by stopContentReleaseBufferHandler.
   */
  private boolean isContentReleaseHandling = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_ar);

    // Must exist before onResume, because arResume starts it.
    rotationDetector = new SensorRotationDetector(this);
    
    //Weather
    fetchCurrentLocationCoordinate();
    
    arInit();
    initUI();
  }
  
  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // Finishing here means pressing Home closes the AR screen instead of leaving it paused in the
    // background.
    finish();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    arResume();
    // Registers the location updates again that onPause removed.
    fetchCurrentLocationCoordinate();
  }
  
  @Override
  protected void onPause() {
    arPause();
    // Resetting content and cancelling the buffered reset together means no delayed reset can fire
    // while the activity is paused.
    ContentManager.getInstance(this).resetCurrentContent();
    stopContentReleaseBufferHandler();
    if (locationManager != null) {
      locationManager.removeUpdates(ARRayActivity.this);
    }
    super.onPause();
  }
  
  /**
   * Inflated with no parent and added to the window's content frame after arInit added the AR
   * view, so these views sit above the camera preview; all three start invisible until
   * ContentManager asks for them.
   */
  private void initUI() {
    View v = getLayoutInflater().inflate(R.layout.activity_ray_component, null);
    
    //Telop View
    telopView = (ImageView) v.findViewById(R.id.image_view_telop);
    telopView.setClickable(true);
    telopView.setSoundEffectsEnabled(false);
    telopView.setVisibility(View.INVISIBLE);
    telopView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ContentManager.getInstance(ARRayActivity.this).handleOnPressTelopImage();
      }
    });
    
    //Feed View
    feedView = (ImageView) v.findViewById(R.id.image_view_feed);
    feedView.setClickable(true);
    feedView.setSoundEffectsEnabled(false);
    feedView.setVisibility(View.INVISIBLE);
    feedView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ContentManager.getInstance(ARRayActivity.this).handleOnPressFeedImage();
      }
    });
    
    //Camera Button
    cameraButton = (Button) v.findViewById(R.id.button_camera);
    cameraButton.setVisibility(View.INVISIBLE);
    
    FrameLayout contentView = (FrameLayout) findViewById(android.R.id.content);
    contentView.addView(v);
    
    telopFadeIn = AnimationUtils.loadAnimation(this, R.anim.telop_fade_in);
    // Fill-after keeps the final alpha once the animation ends; the fade-in listener makes the
    // view visible as it starts, and the fade-out listener hides it when it ends.
    telopFadeIn.setFillAfter(true);
    telopFadeIn.setFillEnabled(true);
    telopFadeIn.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        telopView.setVisibility(View.VISIBLE);
      }
      @Override
      public void onAnimationRepeat(Animation animation) {}
      @Override
      public void onAnimationEnd(Animation animation) {}
    });
    
    telopFadeOut = AnimationUtils.loadAnimation(this, R.anim.telop_fade_out);
    telopFadeOut.setFillAfter(true);
    telopFadeOut.setFillEnabled(true);
    telopFadeOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {}
      @Override
      public void onAnimationRepeat(Animation animation) {}
      @Override
      public void onAnimationEnd(Animation animation) {
        telopView.setVisibility(View.INVISIBLE);
      }
    });
  }
  
  private void arInit() {
    FrameLayout contentView = (FrameLayout) findViewById(android.R.id.content);
    arView = new ARView<List<FeaturePointsEngine.Result>>(this);
    arView.setCaptureSoundEnabled(true);
    
    // Can be null (checked below); then no engine or delegate is set and the AR view is never
    // added to the layout, though arView still exists for arResume and arPause.
    final VideoStream videoStream = CameraVideoStream.createRearCameraVideoStream(this);
    if (videoStream != null) {
      arView.setVideoStream(videoStream);
      
      final FeaturePointsEngine engine = new FeaturePointsEngine(videoStream.getCameraProperty());
      // TargetManager registers on the engine the targets it should look for.
      TargetManager.getInstance(this).setTargets(engine);
      
      final FeaturePointsEngine.Adjuster adjuster = FeaturePointsEngine.Adjuster.createDefaultAdjuster();
      
      arView.setDelegate(new ARView.SimpleDelegate<List<FeaturePointsEngine.Result>>() {
        
        @Override
        public List<FeaturePointsEngine.Result> createProcessingResultForImage(ARView<List<FeaturePointsEngine.Result>> view, Image image) {
          // Runs once per camera image; the adjuster post-processes the raw detections, and the
          // list returned here is what didRenderPreview receives.
          return adjuster.adjustResults(engine.detectTargets(image));
        }
        
        @Override
        public void didRenderPreview(ARView<List<FeaturePointsEngine.Result>> view, List<FeaturePointsEngine.Result> results) {
          // Any result in the list counts as processed, even one whose page is unknown or locked.
          // Example: one result for a locked page handles no content but still sets this flag, so
          // no reset is buffered.
          boolean didProcessContent = false;
          if (results != null) {
            // Load projection matrix for GLES1
            GLES10.glMatrixMode(GLES10.GL_PROJECTION);
            // The projection is loaded once per frame for all results, while the modelview is
            // reloaded per result so content is drawn at that target's pose.
            GLES10.glLoadMatrixf(arView.getGLProjection(), 0);
            
            for (FeaturePointsEngine.Result result : results) {
              
              stopContentReleaseBufferHandler();
              
              // Load transformation matrix for GLES1
              GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
              GLES10.glLoadMatrixf(result.getGLTransformation(), 0);
              
              int targetPage = TargetManager.getInstance(ARRayActivity.this).getTargetPage(result.getTarget());
              // A negative page means the target maps to no page; only unlocked pages record the
              // achievement and reach ContentManager.
              if (targetPage >= 0 && TargetManager.getInstance(ARRayActivity.this).isUnlockedTarget(targetPage)) {
                TargetManager.getInstance(ARRayActivity.this).setAchievementForTarget(targetPage);
                ContentManager.getInstance(ARRayActivity.this).handleCurrentContentForResult(targetPage);
              }
              
              didProcessContent = true;
            }
            // With no target in view and the cover content current, the device rotation supplies
            // the modelview matrix, keeping the cover content alive while the camera has lost the
            // cover.
            if (results.size() == 0) {
              if (ContentManager.getInstance(ARRayActivity.this).isCurrentContent(TargetManager.PAGE_NUM_COVER)) {
                if (rotationDetector.isDetecting()) {
                  GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
                  GLES10.glLoadMatrixf(rotationDetector.getLatestRotation().getGLTransformation(), 0);
                  ContentManager.getInstance(ARRayActivity.this).handleRotation();
                  didProcessContent = true;
                }
              }
            }
          }
          
          // Reached for null results, or an empty list without the cover rotation case; the reset
          // is only buffered if content is showing.
          if (!didProcessContent) {
            startContentReleaseBufferHandler();
          }
        }
        
        @Override
        public void didCaptureImage(ARView<List<FeaturePointsEngine.Result>> view, Bitmap bitmap) {
          saveImage(bitmap);
        }
      });
      
      contentView.addView(arView);
    }
  }
  
  private void arResume() {
    // The view resumes before its stream starts; arPause stops things in the reverse order.
    arView.onResume();
    // Without a rear camera no video stream was set in arInit.
    if (arView.getVideoStream() != null) {
      arView.getVideoStream().start();
    }
    rotationDetector.start();
  }
  
  private void arPause() {
    rotationDetector.stop();
    if (arView.getVideoStream() != null) {
      arView.getVideoStream().stop();
    }
    arView.onPause();
  }
  
  protected void saveImage(Bitmap bitmap) {
    
    // Capture time names the file and is stored as DATE_TAKEN. Example: a capture at hour 14,
    // minute 5, second 9 gives a name ending in -140509.jpg.
    long dateTaken = System.currentTimeMillis();
    String title = DateFormat.format("yyyyMMdd-kkmmss", dateTaken)
        + ".jpg";
    // Saved as a JPEG in a BOCAR folder under external storage, named from the capture time in the
    // form yyyyMMdd-kkmmss.jpg, kk being the hour of the day 00-23.
    File captureFile = new File(new File(Environment.getExternalStorageDirectory(), "BOCAR"), title);
    // Creates the BOCAR folder if missing; its result isn't checked, so a failure shows up as an
    // IOException from the stream constructor below.
    captureFile.getParentFile().mkdirs();
    
    FileOutputStream fos;
    try {
      fos = new FileOutputStream(captureFile);
      try {
        // compress reports a failed write by its result, not by an exception
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
          throw new IOException(captureFile.getPath());
        }
        fos.flush();
      } finally {
        // Closed in finally so the stream is released even when compress fails and throws.
        fos.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
      // Nothing is registered for a file that was not written.
      return;
    }

    // Registers the written file with the MediaStore by its absolute path, so it is listed with
    // the device's other images.
    ContentValues values = new ContentValues();
    ContentResolver resolver = getContentResolver();
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
    values.put(MediaStore.Images.Media.TITLE, title);
    values.put(MediaStore.Images.Media.DATA, captureFile.getAbsolutePath());
    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
  }
  
  /**
   * Acts only while content is showing. The runnable is made once and reused, so removeCallbacks
   * in stopContentReleaseBufferHandler removes the one that was posted. Example: empty frames at
   * 0, 16 and 33 ms post once at 0, and the reset runs at 3000 ms unless a detection comes first.
   */
  private synchronized void startContentReleaseBufferHandler() {
    if (ContentManager.getInstance(this).isContentShowing()) {
      if (contentReleaseRunnable == null) {
        contentReleaseRunnable = new Runnable() {
          @Override
          public void run() {
            ContentManager.getInstance(ARRayActivity.this).resetCurrentContent();
          }
        };
      }
      if (!isContentReleaseHandling) {
        isContentReleaseHandling = true;
        contentReleaseHandler.postDelayed(contentReleaseRunnable, CONTENT_RELEASE_BUFFER);
      }
    }
  }
  
  /**
   * Called for every detected result and from onPause; clearing the flag lets the next empty frame
   * post a fresh 3-second reset.
   */
  private void stopContentReleaseBufferHandler() {
    if (contentReleaseHandler != null) {
      contentReleaseHandler.removeCallbacks(contentReleaseRunnable);
    }
    isContentReleaseHandling = false;
  }
  
  @Override
  public void showTelop() {
    // Callbacks may arrive off the UI thread, so view work is posted there. Both fades are
    // cancelled and the fade-in reset so it always starts from the beginning.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        telopFadeIn.cancel();
        telopFadeOut.cancel();
        telopFadeIn.reset();
        telopView.startAnimation(telopFadeIn);
      }
    });
  }

  @Override
  public void hideTelop() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        telopFadeIn.cancel();
        telopFadeOut.cancel();
        telopFadeOut.reset();
        // Skips the fade-out on an already hidden telop, so it isn't flashed back into view.
        if (telopView.getVisibility() != View.INVISIBLE) {
          telopView.startAnimation(telopFadeOut);
        }
      }
    });
  }

  @Override
  public void updateTelop(final int nextTelop) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (telopRunnable != null) {
          telopView.removeCallbacks(telopRunnable);
        }
        telopRunnable = new Runnable() {
          @Override
          public void run() {
            telopView.setImageResource(nextTelop);
            showTelop();
          }
        };
        
        if (telopView.getVisibility() == View.VISIBLE) {
          hideTelop();
        }
        telopView.postDelayed(telopRunnable, 
            getResources().getInteger(R.integer.telop_duration));
      }
    });
  }
  
  @Override
  public void showFeed() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A fresh animation is loaded on each call. clearAnimation stops any running fade, and the
        // fade-in plays only when the feed isn't already visible.
        Animation feedFadeIn = AnimationUtils.loadAnimation(ARRayActivity.this, R.anim.telop_fade_in);
        feedFadeIn.setFillAfter(true);
        feedFadeIn.setFillEnabled(true);
        feedView.setClickable(true);
        feedView.clearAnimation();
        if (feedView.getVisibility() != View.VISIBLE) {
          feedView.setVisibility(View.VISIBLE);
          feedView.startAnimation(feedFadeIn);
        }
      }
    });
  }

  @Override
  public void hideFeed() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Animation feedFadeOut = AnimationUtils.loadAnimation(ARRayActivity.this, R.anim.telop_fade_out);
        feedFadeOut.setFillAfter(true);
        feedFadeOut.setFillEnabled(true);
        // Clicks are turned off first, and the view is marked invisible right after its fade-out
        // starts, so a fading feed can't be pressed.
        feedView.setClickable(false);
        feedView.clearAnimation();
        if (feedView.getVisibility() != View.INVISIBLE) {
          feedView.startAnimation(feedFadeOut);
          feedView.setVisibility(View.INVISIBLE);
        }
      }
    });
  }
  
  @Override
  public void showCameraButton() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Animation ani = AnimationUtils.loadAnimation(ARRayActivity.this, R.anim.telop_fade_in);
        ani.setFillAfter(true);
        ani.setFillEnabled(true);
        cameraButton.setClickable(true);
        cameraButton.clearAnimation();
        // When the button first appears, any pending telop change is cancelled so the telop image
        // stays as it is.
        if (cameraButton.getVisibility() != View.VISIBLE) {
          // Cancel any pending telop update
          if (telopRunnable != null) {
            telopView.removeCallbacks(telopRunnable);
          }
          
          cameraButton.setVisibility(View.VISIBLE);
          cameraButton.startAnimation(ani);
        }
      }
    });
  }

  @Override
  public void hideCameraButton() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Animation ani = AnimationUtils.loadAnimation(ARRayActivity.this, R.anim.telop_fade_out);
        ani.setFillAfter(true);
        ani.setFillEnabled(true);
        cameraButton.setClickable(false);
        cameraButton.clearAnimation();
        if (cameraButton.getVisibility() != View.INVISIBLE) {
          cameraButton.startAnimation(ani);
          cameraButton.setVisibility(View.INVISIBLE);
        }
      }
    });
  }
  
  private void fetchWeatherState() {
    // Sent only while the network is active. The asynchronous GET takes its URL from the
    // bocar.weather.url system property, or the default shown. A JSONException or a failed request
    // leaves currentWeatherState unchanged.
    if (BOCUtils.isNetworkActive(this)) {
      AsyncHttpClient client = new AsyncHttpClient();
      RequestParams params = new RequestParams();
      params.put("key", "YOUR_WEATHER_API_KEY");
      params.put("feedkey", "YOUR_WEATHER_FEED_KEY");
      params.put("format", "json");
      params.put("q", currentLocationCoordinate);
      client.get(System.getProperty("bocar.weather.url", "https://www.worldweatheronline.com/feed/premium-weather-v2.ashx"), params, new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, JSONObject response) {
          try {
            Log.d("weather", "fetched");
            currentWeatherState = BOCUtils.getWeatherState(response);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          super.onSuccess(statusCode, response);
        }
      });
    }
  }
  
  private void fetchCurrentLocationCoordinate() {
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    if (locationManager != null) {
      Criteria criteria = new Criteria();
      criteria.setBearingRequired(false);
      criteria.setSpeedRequired(false);
      criteria.setAltitudeRequired(false);
      // Removing first avoids a double registration, since this runs from both onCreate and
      // onResume.
      locationManager.removeUpdates(ARRayActivity.this); // remove old updates if any
      // The network provider is preferred over GPS; if neither is enabled nothing is requested,
      // the default coordinate stays and no weather is fetched. With 0 ms and 0 m limits, each fix
      // calls onLocationChanged and so sends a weather request.
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
      }
      else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
      }
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    // Example: latitude 35.6 and longitude 139.7 give "35.6,139.7".
    currentLocationCoordinate = location.getLatitude() + "," + location.getLongitude();
    fetchWeatherState();
  }

  @Override
  public void onProviderDisabled(String provider) {
    // Do nothing
  }

  @Override
  public void onProviderEnabled(String provider) {
    // Do nothing
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    // Do nothing
  }

  // ====== Button Actions ======
  
  public void onPressBackButton(View v) {
    finish();
  }
  
  public void onPressCaptureButton(View v) {
    // The captured bitmap reaches saveImage through the delegate's didCaptureImage, which is only
    // set when a rear camera stream exists.
    arView.capture();
    View captureEffectView = findViewById(R.id.view_capture_effect);
    Animation captureEffectAnimation = AnimationUtils.loadAnimation(this, R.anim.capture_effect);
    captureEffectAnimation.setFillAfter(true);
    captureEffectAnimation.setFillEnabled(true);
    // Plays the flash effect; fill-after keeps its final state once the animation ends.
    captureEffectView.setVisibility(View.VISIBLE);
    captureEffectView.startAnimation(captureEffectAnimation);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every touch goes to ContentManager before the default handling, whose result is returned
    // unchanged.
    ContentManager.getInstance(this).handleOnPressScreen(event);
    return super.onTouchEvent(event);
  }
}
