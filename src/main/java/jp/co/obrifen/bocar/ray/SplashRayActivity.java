/*
 * A start screen that shows the ray splash layout and launches ARRayActivity with a plain Intent
 * whenever the start image is tapped.
 */
package jp.co.obrifen.bocar.ray;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

public class SplashRayActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash_ray);

    // Stays on the back stack, so leaving ARRayActivity comes back here.
    findViewById(R.id.image_view_start_ray).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(SplashRayActivity.this, ARRayActivity.class));
      }
    });
  }
}
