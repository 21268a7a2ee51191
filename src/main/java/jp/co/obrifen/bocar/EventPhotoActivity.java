/*
 * Builds a souvenir picture for one event entry and lets the user save it to the gallery. On
 * resume it reads the entry name from the intent and, only when a network is connected, runs a
 * background task. The task downloads a background image, draws the nickname text and a credit
 * drawable over it (except for one hard-coded entry name), and then shows the result. Tapping the
 * second image view saves a JPEG, clears the photo reminder state shared with HomeActivity, and
 * returns home. Offline, a dialog is shown whose button closes the activity.
 */
package jp.co.obrifen.bocar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class EventPhotoActivity extends Activity {

    public static final String EXTRA_NAME = "name";
    
    private NotificationManager mNM = null;
    private String mName = null;
    private Bitmap mComposedBitmap = null;
    private MyAsyncTask mTask = null;

    /**
     * The API-level guard keeps setLayerType, which older releases lack, off those devices. It
     * renders the root content view in software.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_photo);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewGroup vg = (ViewGroup)findViewById(android.R.id.content);
            View v = vg.getChildAt(0);
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        // The save button stays hidden until onPostExecute has a composed bitmap to save.
        ImageView v = (ImageView)findViewById(R.id.imageView2);
        v.setVisibility(View.INVISIBLE);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // NotificationManager
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // name
        Intent intent = getIntent();
        // The name selects both the entry looked up by the task and the notification id cancelled
        // after saving.
        mName = intent.getStringExtra(EXTRA_NAME);
        
        // online
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // The null check keeps repeated resumes from starting a second task. onPause nulls the
        // field, so the next resume starts a fresh one.
        if (info != null && connManager.getActiveNetworkInfo().isConnected()) {
            if (mTask == null) {
                mTask = new MyAsyncTask();
                mTask.execute();
            }
        } else {
            // offline
            AlertDialog.Builder builder = new AlertDialog.Builder(EventPhotoActivity.this);
            builder.setTitle(getString(R.string.event_photo_dialog_title));
            builder.setMessage(getString(R.string.event_photo_dialog_message));
            builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        if (mTask != null) {
            // タスクをキャンセル
            mTask.cancel(true);
            mTask = null;
        }
    }
    
    /**
     * Writes the composed JPEG at quality 100 under the app storage directory, then registers its
     * path with MediaStore so galleries list it. A failed write throws before the registration.
     */
    private void saveComposedBitmap() throws IOException {
        // 保存
        String title = String.format(Locale.JAPANESE, "BOCAR_%s_%d.jpg", mName.substring(4), System.nanoTime());
        // The title, also used as the file name, keeps the entry name after its first four
        // characters and appends System.nanoTime(), so repeated saves of one entry give distinct
        // files.
        File file = new File(MyApplication.getInstance().getStorageDir(), title);
        file.getParentFile().mkdirs();
        
        try {
            FileOutputStream stream = new FileOutputStream(file);
            try {
                // compress reports a failed write by its result, not by an exception
                if (!mComposedBitmap.compress(CompressFormat.JPEG, 100, stream)) {
                    throw new IOException(file.getPath());
                }
                stream.flush();
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        
        // カメラロール
        ContentValues newValues = new ContentValues();
        ContentResolver resolver = getContentResolver();
        newValues.put(Images.Media.MIME_TYPE, "image/jpeg");
        newValues.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
        newValues.put(Images.Media.TITLE, title);
        // The DATA column points the MediaStore row at the file just written, not at a copy.
        newValues.put(Images.Media.DATA, file.getAbsolutePath());
        resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, newValues);
    }
    
    /**
     * Produces mComposedBitmap on a worker thread. Failures are stored in exception and reported
     * through a false result, so onPostExecute can show the message on the UI thread.
     */
    class MyAsyncTask extends AsyncTask<Void, Void, Boolean> {
        
        private Exception exception = null;
        
        private Bitmap getBackgroundBitmap(EventEntry entry) throws IOException {
            try {
                String url = null;
                
                // One hard-coded entry name uses a fixed image address. Every other name builds
                // the address from the characters after its first four.
                if (entry.name.equals("20140801")) {
                    url = "http://images.cdn.example/will.jpg";
                } else {
                    url = String.format("http://www.campaign.example/event/%s/will.jpg", entry.name.substring(4));
                }
                
                Log.d("BOCAR", "MyAsyncTask#GetBackgroundBitmap - " + url);
                URL u = new URL(url);
                InputStream stream = u.openStream();
                try {
                    // decodeStream gives no bitmap for data it cannot decode. The caller's
                    // getWidth then throws, and that RuntimeException lands in doInBackground's
                    // failure branch.
                    return BitmapFactory.decodeStream(stream);
                } finally {
                    stream.close();
                }
            } catch (IOException e) {
                throw e;
            }
        }
        
        private Bitmap getCreditBitmap(EventEntry entry) {
            String name = String.format("credit_%s", entry.name.substring(4));
            // The drawable is found by name at run time. A missing name yields id 0, and any
            // resulting RuntimeException while drawing is caught by doInBackground.
            int id = getResources().getIdentifier(name, "drawable", getPackageName());
            return BitmapFactory.decodeResource(getResources(), id);
        }
        
        private void drawNickname(Canvas canvas) {
            // フォント
            Typeface typeface = Typeface.createFromAsset(getAssets(), "boc.ttf");
            
            // テキスト
            String nickname = MyApplication.getInstance().getNickname();
            // An empty nickname is shown as "i".
            String text = String.format("%s was here", (nickname.isEmpty() ? "i" : nickname));
            
            // ペイント
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTypeface(typeface);
            paint.setTextSize(80);
            
            // 画像のサイズ
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            
            // 描画
            double x = (w - paint.measureText(text)) * 0.5;
            double y = h * 0.10 - paint.getFontMetrics().ascent;
            canvas.drawText(text, (float) x, (float) y, paint);
        }
        
        private void drawCreditBitmap(Canvas canvas, Bitmap bitmap) {
            int cw = canvas.getWidth();
            int ch = canvas.getHeight();
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            
            // リサイズ
            final double scale = 0.9375;
            double scaleX = cw * scale;
            // The height keeps the credit's aspect ratio at 93.75% of the canvas width. With cw =
            // 640, bw = 300 and bh = 100: scaleX = 600 and scaleY = 200.
            double scaleY = (cw * scale) / bw * bh;

            // 中央寄せ
            double l = (cw - scaleX) * 0.5;
            // The top edge is 20% of the width, not the height. With cw = 640: l = 20, t = 128, r
            // = 620, b = 328.
            double t = cw * 0.20;
            double r = l + scaleX;
            double b = t + scaleY;
            
            Rect src = new Rect(0, 0, bw, bh);
            Rect dst = new Rect((int)l, (int)t, (int)r, (int)b);
            canvas.drawBitmap(bitmap, src, dst, null);
        }

        /* (非 Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @SuppressLint("DefaultLocale")
        @Override
        protected Boolean doInBackground(Void... params) {
            // BO!CARイベントエントリ取得
            EventEntry entry = MyApplication.getInstance().getEventEntry(mName);
            // An unknown name gives no entry, and instanceof is false for null, so that case falls
            // through to the failure branch.
            Log.d("BOCAR", "EventPhotoActivity#DoInBackground - " + mName + " - " + (entry != null ? entry.name : null));
            
            if (entry instanceof EventEntry) {
                try {
                    // 背景画像を取得
                    Bitmap bitmap = getBackgroundBitmap(entry);
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    
                    // キャンバス生成
                    mComposedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(mComposedBitmap);
                    // The background is drawn first, so the nickname and credit drawn afterwards
                    // appear on top of it.
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    
                    // 8/1 イベントでなければ
                    if (!mName.equals("20140801")) {
                        // ニックネーム
                        drawNickname(canvas);
                        
                        // クレジット
                        drawCreditBitmap(canvas, getCreditBitmap(entry));
                    }
                    
                    // 終了
                    return true;
                } catch (IOException e)  {
                    exception = e;
                    return false;
                } catch (RuntimeException e) {
                    exception = e;
                    // Runtime failures, such as a missing bitmap from decoding, are reported the
                    // same way as network errors rather than crashing the worker thread.
                    return false;
                }
            }
            
            // 失敗
            exception = new RuntimeException();
            return false;
        }
        
        /* (非 Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            // The composed bitmap was written on the worker thread. It is read here on the UI
            // thread only after the task has finished.
            if (result) {
                // 表示
                ImageView imageView = (ImageView)findViewById(R.id.imageView1);
                imageView.setImageBitmap(mComposedBitmap);
                
                // ボタン設定
                ImageView imageView2 = (ImageView)findViewById(R.id.imageView2);
                imageView2.setClickable(true);
                imageView2.setVisibility(View.VISIBLE);
                imageView2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user is sent home whether the save succeeds, fails or has no
                        // storage.
                        if (MyApplication.isStorageAvailable()) {
                            try {
                                // カメラロールに保存
                                saveComposedBitmap();
                                MyApplication.showToast(EventPhotoActivity.this, getString(R.string.event_photo_success));
                                
                                // 撮影リマインダ表示済みフラグ
                                mNM.cancel(mName.hashCode());
                                MyApplication.getInstance().setPhotoNotificationFlag2(mName);
                                HomeActivity.clearNotificationInitialized();
                            } catch (IOException e) {
                                String message = getString(R.string.event_photo_error3, e.getLocalizedMessage());
                                MyApplication.showToast(EventPhotoActivity.this, message);
                            }
                        } else {
                            // 保存領域なし
                            MyApplication.showToast(EventPhotoActivity.this, getString(R.string.event_photo_error2));
                        }
                        
                        // ホーム画面を表示
                        Intent intent = new Intent(EventPhotoActivity.this, HomeActivity.class);
                        // CLEAR_TOP reuses an existing home screen below this one instead of
                        // stacking a new copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                
                // プログレス非表示
                FrameLayout progressFrameLayout = (FrameLayout)findViewById(R.id.progressFrameLayout);
                progressFrameLayout.setVisibility(View.INVISIBLE);
            } else {
                // On failure the activity closes after a toast.
                String message = getString(R.string.event_photo_error1, exception.getLocalizedMessage());
                MyApplication.getInstance().showToast(message);
                exception.printStackTrace();
                finish();
            }
        }
    }

}
