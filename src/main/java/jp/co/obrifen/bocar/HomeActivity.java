/*
 * The home screen hosts two tabs: the menu and info views are inflated once and swapped into a
 * shared frame, and a third tab opens the nickname screen. Each resume walks a fixed sequence. It
 * sets repeating location alarms per event, then sets one-shot notification alarms or opens the
 * photo screen for an event already due, then prompts once for a nickname, and then once for GPS.
 * Launching another screen returns early, so the remaining steps wait for a later resume. Static
 * flags keep the work from repeating while the process lives, and back press resets them.
 */
package jp.co.obrifen.bocar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.obrifen.bocar.ray.SplashRayActivity;

public class HomeActivity extends Activity {

    /**
     * Static maps outlive this activity and are keyed by entry name, so each entry's alarms are
     * set at most once per process until back press or clearNotificationInitialized empties them.
     */
    private static Map<String, Boolean> locationInitialized = new HashMap<String, Boolean>();
    private static Map<String, Boolean> notificationInitialized = new HashMap<String, Boolean>();
    private static boolean nicknameInitialized = false;
    private static boolean gpsInitialized = false;
    private View  menuView = null;
    private View  infoView = null;
    
    /**
     * Called after a photo is saved, so the next resume re-evaluates every entry's notification
     * alarm and photo prompt.
     */
    public static void clearNotificationInitialized() {
        notificationInitialized.clear();
    }
    
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewGroup vg = (ViewGroup)findViewById(android.R.id.content);
            View v = vg.getChildAt(0);
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuView = inflater.inflate(R.layout.fragment_menu, null);
        infoView = inflater.inflate(R.layout.fragment_info, null);
        
        // タブ
        ImageView tabImageView1 = (ImageView)findViewById(R.id.tabImageView1);
        tabImageView1.setClickable(true);
        tabImageView1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTab1Selected();
            }
        });

        ImageView tabImageView2 = (ImageView)findViewById(R.id.tabImageView2);
        tabImageView2.setClickable(true);
        tabImageView2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTab2Selected();
            }
        });
        
        ImageView tabImageView3 = (ImageView)findViewById(R.id.tabImageView3);
        tabImageView3.setClickable(true);
        tabImageView3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, NicknameActivity.class);
                startActivity(intent);
            }
        });
        
        // Starts on the menu tab so its listeners are bound before first use.
        onTab1Selected();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // アラームマネージャ
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        
        // PendingIntent - ACTION_LOCATION
        for (EventEntry entry : MyApplication.getInstance().getEventEntries()) {
            // 「GPS距離判定」のアラームをセットしてなければ
            if (!locationInitialized.containsKey(entry.name)) {
                // The entry is marked even when the day has passed and no alarm is set, so it is
                // not rechecked.
                locationInitialized.put(entry.name, true);
                
                // GPS位置判定の期間
                long from = entry.getSetRepeatingFromTimeInMillis();
                long to   = entry.getSetRepeatingToTimeInMillis();
                long now  = System.currentTimeMillis();
                
                // PendingIntent
                PendingIntent pending = entry.createPendingIntent(this, MyReceiver.ACTION_LOCATION);

                // intervalMillisecondsで定期的に繰り返す
                long intervalMilliseconds = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                
                // オーダー前: 開始時刻から0:00まで（24時間）
                if (System.currentTimeMillis() < from) {
                    Log.d("BOCAR", "HomeActivity ACTION_LOCATION (before) - " +  entry.name);
                    // Before the event day, the 15-minute repetition begins at local midnight of
                    // that day.
                    am.setRepeating(AlarmManager.RTC_WAKEUP, from, intervalMilliseconds, pending);
                    
                // 当日: 現在時刻から0:00まで
                } else if (System.currentTimeMillis() < to) {
                    Log.d("BOCAR", "HomeActivity ACTION_LOCATION (after) - " +  entry.name);
                    am.setRepeating(AlarmManager.RTC_WAKEUP, now, intervalMilliseconds, pending);
                }
            }
        }
        
        // 8/1 イベントの写真撮影済みリマインダ
        Calendar calendar = Calendar.getInstance(Locale.JAPANESE);
        // Calendar months count from zero, hence the +1. Both strings are eight zero-padded
        // digits, so compareTo orders them the way the days are ordered.
        String today = String.format(Locale.JAPANESE, "%04d%02d%02d",
                                     calendar.get(Calendar.YEAR),
                                     (calendar.get(Calendar.MONTH) + 1),
                                     calendar.get(Calendar.DAY_OF_MONTH));
        // Before the hard-coded entry's day, its photo flag is set in advance.
        if (today.compareTo("20140801") < 0) MyApplication.getInstance().setPhotoNotificationFlag("20140801");
        
        // PendingIntent - ACTION_NOTIFICATION
        for (EventEntry entry : MyApplication.getInstance().getEventEntries()) {
            if (!notificationInitialized.containsKey(entry.name)) {
                notificationInitialized.put(entry.name, true);
                
                long millis = entry.getSetTimeInMillis();
                if (entry.name.equals("20140801")) {
                    // Subtracting the 23 h 30 min offset moves this one entry's notification back
                    // to midnight of its day.
                    millis -= AlarmManager.INTERVAL_HOUR * 23 + AlarmManager.INTERVAL_HALF_HOUR;
                }
                
                PendingIntent pending = entry.createPendingIntent(this, MyReceiver.ACTION_NOTIFICATION);

                // A future time gets a one-shot alarm. A past time means the reminder is due, so
                // the photo screen is opened instead.
                if (System.currentTimeMillis() < millis) {
                    // 開始時刻から指定の時間が経つまで
                    Log.d("BOCAR", "HomeActivity ACTION_NOTIFICATION - " +  entry.name);
                    am.set(AlarmManager.RTC_WAKEUP, millis, pending);
                } else {
                    // 撮影済みか調べる
                    if (MyApplication.getInstance().needToShowEventPhoto(entry.name)) {
                        // EventPhoto表示
                        Log.d("BOCAR", "HomeActivity EventPhotoActivity - " +  entry.name);
                        Intent intent = new Intent(this, EventPhotoActivity.class);
                        // NO_HISTORY keeps the photo screen out of the back stack once the user
                        // leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.putExtra(EventPhotoActivity.EXTRA_NAME, entry.name);
                        startActivityDelayed(intent, 100);
                        // The entry stays marked, so it is not reopened on the next resume.
                        // Entries after it in the list, and the nickname and GPS steps, are
                        // handled on a later resume.
                        return;
                    }
                }
            }
        }
        
        // ニックネーム
        if (!nicknameInitialized) {
            // The flag is set before the check, so the nickname screen is offered at most once
            // until back press resets it.
            nicknameInitialized = true;

            // 「ニックネーム入力」
            if (MyApplication.getInstance().getNickname().isEmpty()) {
                Intent intent = new Intent(this, NicknameActivity.class);
                startActivityDelayed(intent, 100);
                return;
            }
        }
        
        // GPS
        SharedPreferences sp = getSharedPreferences("gpsPref", MODE_PRIVATE);
        // The static flag is overwritten from preferences on every resume, so its in-memory value
        // does not carry across resumes.
        gpsInitialized = sp.getBoolean("gpsFlag", false);
        Log.d("BOCAR", "HomeActivity GPSFlag - " +  gpsInitialized);

        if (!gpsInitialized) {
            // 処理済みフラグをセット
            gpsInitialized = true;
            
            // GPS有効化チェック
            final LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            // The stored flag is written only when GPS is off, so the dialog appears once. While
            // GPS is on, nothing is stored and the check runs again on every resume.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // 処理済みフラグをセットして保存
                SharedPreferences.Editor e = sp.edit();
                e.putBoolean("gpsFlag", true);
                e.commit();

                // GPS有効化
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle(getString(R.string.gps_title));
                builder.setMessage(getString(R.string.gps_message));
                builder.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                // A null listener just dismisses the dialog.
                builder.setNegativeButton(getString(R.string.dialog_no), null);
                builder.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first. Clearing the statics afterwards makes the next launch
        // redo alarms, the nickname prompt and the GPS check.
        super.onBackPressed();
        locationInitialized.clear();
        notificationInitialized.clear();
        nicknameInitialized = false;
        gpsInitialized = false;
    }

    private void onTab1Selected() {
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
        ImageView imageView1 = (ImageView)findViewById(R.id.tabImageView1);
        ImageView imageView2 = (ImageView)findViewById(R.id.tabImageView2);
        // A view can have only one parent, so the frame is emptied before the stored view is
        // re-added. Adding it while still attached would throw.
        frameLayout.removeAllViews();
        frameLayout.addView(menuView);
        imageView1.setSelected(true);
        imageView2.setSelected(false);
        
        // ボタンリスナー設定
        initMenuFragment();
    }
    
    private void onTab2Selected() {
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
        ImageView imageView1 = (ImageView)findViewById(R.id.tabImageView1);
        ImageView imageView2 = (ImageView)findViewById(R.id.tabImageView2);
        frameLayout.removeAllViews();
        frameLayout.addView(infoView);
        imageView1.setSelected(false);
        imageView2.setSelected(true);

        // ボタンリスナー設定
        initInfoFragment();
    }
    
    private void startActivityDelayed(final Intent intent, long milliseconds) {
        // A Handler created here binds to the UI thread's looper, so the activity starts on that
        // thread after the delay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
            }
        }, milliseconds);
    }

    private void initMenuFragment() {
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
        
        // 1段目
        ImageView imageView1 = (ImageView)frameLayout.findViewById(R.id.imageView1);
        imageView1.setClickable(true);
        imageView1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 14 a dialog is shown instead of starting the screen.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Gingerbread
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle(getString(R.string.ray_gingerbread_title));
                    builder.setMessage(getString(R.string.ray_gingerbread_message));
                    builder.setPositiveButton("OK", null);
                    builder.show();
                } else {
                    // Ice Cream Sandwitch 以上
                    Intent intent = new Intent();
                    intent.setClass(HomeActivity.this, SplashRayActivity.class);
                    startActivity(intent);
                }
            }
        });
        
        ImageView imageView2 = (ImageView)frameLayout.findViewById(R.id.imageView2);
        imageView2.setClickable(true);
        imageView2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, MyARActivity.class);
                // Each menu image opens its screen with its own sceneId: images 2–4 pass 1–3 to
                // MyARActivity, and image 5 passes 4 to MyARPortraitActivity.
                intent.putExtra("sceneId", 1);
                startActivity(intent);
            }
        });
        
        // 2段目
        ImageView imageView3 = (ImageView)frameLayout.findViewById(R.id.imageView3);
        imageView3.setClickable(true);
        imageView3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, MyARActivity.class);
                intent.putExtra("sceneId", 2);
                startActivity(intent);
            }
        });
        
        ImageView imageView4 = (ImageView)frameLayout.findViewById(R.id.imageView4);
        imageView4.setClickable(true);
        imageView4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, MyARActivity.class);
                intent.putExtra("sceneId", 3);
                startActivity(intent);
            }
        });

        // 3段目
        ImageView imageView5 = (ImageView)frameLayout.findViewById(R.id.imageView5);
        imageView5.setClickable(true);
        imageView5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, MyARPortraitActivity.class);
                intent.putExtra("sceneId", 4);
                startActivity(intent);
            }
        });
        
        ImageView imageView6 = (ImageView)frameLayout.findViewById(R.id.imageView6);
        imageView6.setClickable(true);
        imageView6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, PhotoFrameActivity.class);
                startActivity(intent);
            }
        });
        
    }
    
    private void initInfoFragment() {
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
        View v = null;
        
        // Each link opens its fixed address through openUri.
        v = frameLayout.findViewById(R.id.link1);
        v.setClickable(true);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 外部ブラウザで開く
                openUri("http://www.maker.example/");
            }
        });

        v = frameLayout.findViewById(R.id.link2);
        v.setClickable(true);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 外部ブラウザで開く
                openUri("http://www.band.example/");
            }
        });

        v = frameLayout.findViewById(R.id.link3);
        v.setClickable(true);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 外部ブラウザで開く
                openUri("http://archive.example/");
            }
        });

        v = frameLayout.findViewById(R.id.link4);
        v.setClickable(true);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 外部ブラウザで開く
                openUri("http://www.campaign.example/");
            }
        });
    }
    
    private void openUri(String uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        // NEW_TASK opens the viewer in its own task rather than on this activity's stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
