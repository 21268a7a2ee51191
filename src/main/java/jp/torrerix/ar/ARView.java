/*
 * Runs a camera-overlay render loop on OpenGL ES 1.x. setVideoStream() hooks the source so each
 * arriving image goes to the delegate for processing on the source's thread, and the image and its
 * result are parked in volatile fields. On the GL thread, onDrawFrame() uploads the newest image
 * as an RGBA texture and draws it full screen. It then lets the delegate draw on top with the
 * newest result and, after capture(), reads the finished frame back into a Bitmap. setDelegate()
 * must come before images or frames arrive, because the delegate is called without a null check.
 */
package jp.torrerix.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaActionSound;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 映像源の画像を背景に描き，画像ごとの処理結果をデリゲートに渡す OpenGL ES 1.x のビュー．
 * 自身がレンダラーで，描画するものが誰であれ (GL スレッドなど) onDrawFrame() からデリゲートに届く．
 *
 * @param <T> 画像ごとの処理結果の型
 */
public class ARView<T> extends GLSurfaceView implements GLSurfaceView.Renderer {
	public interface Delegate<T> {
		/**
		 * 映像源の画像を処理する (映像源のスレッド)
		 */
		T createProcessingResultForImage(ARView<T> view, Image image);
		
		/**
		 * 背景を描いた後に呼ばれる (GL スレッド)．result は最新の処理結果で，まだ無ければ null．
		 */
		void didRenderPreview(ARView<T> view, T result);
		
		/**
		 * capture() の後に描いたフレームを渡す (GL スレッド)
		 */
		void didCaptureImage(ARView<T> view, Bitmap bitmap);
	}
	
	public static abstract class SimpleDelegate<T> implements Delegate<T> {
		@Override
		public void didRenderPreview(final ARView<T> view, final T result) {
		}
		
		@Override
		public void didCaptureImage(final ARView<T> view, final Bitmap bitmap) {
		}
	}
	
	/**
	 * Clip planes for getGLProjection(); the frustum's top edge is scaled from NEAR, so the field
	 * of view does not depend on it.
	 */
	private static final float NEAR = 0.01f, FAR = 100.0f;
	
	private VideoStream videoStream;
	private Delegate<T> delegate;
	private MediaActionSound captureSound;
	
	private volatile Image latestImage;
	private volatile T latestResult;
	/**
	 * Set by capture() on any thread and cleared by the next onDrawFrame().
	 */
	private volatile boolean captureRequested;
	
	private int surfaceWidth, surfaceHeight;
	private int backgroundTextureId;
	/**
	 * The image last copied into the texture, so an unchanged image is not converted and uploaded
	 * again on every frame.
	 */
	private Image uploadedImage;
	private byte[] backgroundPixels;
	/**
	 * A full-viewport quad in normalized device coordinates, in triangle-strip order: bottom-left,
	 * bottom-right, top-left, top-right.
	 */
	private FloatBuffer vertices = createFloatBuffer(-1, -1, 1, -1, -1, 1, 1, 1);
	private FloatBuffer texCoords;
	
	public ARView(final Context context) {
		super(context);
		this.setRenderer(this);
	}
	
	/**
	 * 映像源を設定し，届く画像ごとに処理結果を作る
	 */
	public void setVideoStream(final VideoStream videoStream) {
		this.videoStream = videoStream;
		videoStream.setListener(new VideoStream.Listener() {
			@Override
			public void didReceiveImage(final Image image) {
				// 処理は同期的に行い，結果は次に描くフレームに回す
				ARView.this.latestResult = ARView.this.delegate.createProcessingResultForImage(ARView.this, image);
				ARView.this.latestImage = image;
			}
		});
	}
	
	public VideoStream getVideoStream() {
		return this.videoStream;
	}
	
	/**
	 * capture() でシャッター音を鳴らすかを設定する
	 */
	public void setCaptureSoundEnabled(final boolean enabled) {
		// The platform shutter sound exists from API 16 on.
		this.captureSound = enabled && Build.VERSION.SDK_INT >= 16 ? new MediaActionSound() : null;
	}
	
	public void setDelegate(final Delegate<T> delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * 次に描くフレームを読み出して Delegate.didCaptureImage() に渡す
	 */
	public void capture() {
		if (this.captureSound != null) {
			this.captureSound.play(MediaActionSound.SHUTTER_CLICK);
		}
		// Only a flag: the pixels are read at the end of the next onDrawFrame(), after the
		// delegate has drawn its overlay, so the bitmap includes it.
		this.captureRequested = true;
	}
	
	/**
	 * 映像源の画角と縦横比に合う列優先の射影行列を返す．背景は画面いっぱいに引き伸ばして描く．
	 */
	public float[] getGLProjection() {
		// Requires setVideoStream() first.
		final CameraProperty cameraProperty = this.videoStream.getCameraProperty();
		final float[] projection = new float[16];
		// Example: fovY 45 at 640x480 gives top = 0.01·tan 22.5° ≈ 0.00414 and right ≈
		// 0.00414·640/480 ≈ 0.00552.
		final float top = NEAR * (float)Math.tan(Math.toRadians(cameraProperty.getFovY()) / 2), right = top * cameraProperty.getWidth() / cameraProperty.getHeight();
		Matrix.frustumM(projection, 0, -right, right, -top, top, NEAR, FAR);
		return projection;
	}
	
	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		final int[] textures = new int[1];
		GLES10.glGenTextures(1, textures, 0);
		this.backgroundTextureId = textures[0];
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, this.backgroundTextureId);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		// A new context has an empty texture: allocate and upload again.
		this.backgroundPixels = null;
		this.uploadedImage = null;
	}
	
	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		GLES10.glViewport(0, 0, width, height);
		this.surfaceWidth = width;
		// Kept for readPixels(), which reads back the whole surface.
		this.surfaceHeight = height;
	}
	
	@Override
	public void onDrawFrame(final GL10 gl) {
		GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
		// Read once into a local, so the source thread replacing it mid-frame cannot change the
		// image being drawn.
		final Image image = this.latestImage;
		if (image != null) {
			this.drawBackground(image);
		}
		// Called on every frame, including before the first image, when the result is still null.
		this.delegate.didRenderPreview(this, this.latestResult);
		if (this.captureRequested) {
			// Cleared before the callback, so a capture() made during it is served on the
			// following frame.
			this.captureRequested = false;
			this.delegate.didCaptureImage(this, this.readPixels());
		}
	}
	
	/**
	 * Draws the NV21 image over the whole viewport, with identity matrices left loaded.
	 */
	private void drawBackground(final Image image) {
		final int width = image.getWidth(), height = image.getHeight();
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, this.backgroundTextureId);
		if (image != this.uploadedImage) {
			// Reallocates only when the pixel count changes; the buffer holds 4 RGBA bytes per
			// pixel.
			if (this.backgroundPixels == null || this.backgroundPixels.length != width * height * 4) {
				// ES 1.x textures are powers of two: the image fills the lower-left part.
				final int textureWidth = Integer.highestOneBit(width * 2 - 1), textureHeight = Integer.highestOneBit(height * 2 - 1);
				GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, textureWidth, textureHeight, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, null);
				// Texture coordinates of the image's right and bottom edges, e.g. 640/1024 = 0.625
				// and 480/512 = 0.9375. The bottom screen vertices get t, so the first image row
				// appears at the top.
				final float s = (float)width / textureWidth, t = (float)height / textureHeight;
				this.texCoords = createFloatBuffer(0, t, s, t, 0, 0, s, 0);
				this.backgroundPixels = new byte[width * height * 4];
			}
			final byte[] bytes = image.getBytes();
			for (int y = 0, i = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					final int luminance = bytes[y * width + x] & 0xFF;
					// NV21 has the full Y plane, then one interleaved V,U pair per 2x2 block, so
					// the row is halved and x is rounded down to even. For example, x=5, y=3 at
					// 640x480 gives 307200 + 640 + 4.
					final int uv = width * height + (y >> 1) * width + (x & ~1);
					final int v = (bytes[uv] & 0xFF) - 128, u = (bytes[uv + 1] & 0xFF) - 128;
					// Fixed point with 10 fractional bits: * and + bind tighter than >>, so each
					// product or sum is divided by 1024 before it is added to the luminance, and
					// clamp keeps the result in 0..255.
					this.backgroundPixels[i++] = clamp(luminance + (1436 * v >> 10));
					this.backgroundPixels[i++] = clamp(luminance - (352 * u + 731 * v >> 10));
					this.backgroundPixels[i++] = clamp(luminance + (1815 * u >> 10));
					this.backgroundPixels[i++] = (byte)0xFF;
				}
			}
			GLES10.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(this.backgroundPixels));
			this.uploadedImage = image;
		}
		// Identity matrices make the quad cover the viewport whatever the delegate loaded on the
		// previous frame.
		GLES10.glMatrixMode(GLES10.GL_PROJECTION);
		GLES10.glLoadIdentity();
		GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
		GLES10.glLoadIdentity();
		GLES10.glColor4f(1, 1, 1, 1);
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, this.vertices);
		GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, this.texCoords);
		GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
		// Client state and texturing are turned off again, so the delegate's drawing starts
		// without them.
		GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glDisable(GLES10.GL_TEXTURE_2D);
	}
	
	/**
	 * Reads the drawn frame back: GL rows go bottom-up in RGBA, the bitmap's top-down in ARGB.
	 */
	private Bitmap readPixels() {
		final int width = this.surfaceWidth, height = this.surfaceHeight;
		final ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
		GLES10.glReadPixels(0, 0, width, height, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, buffer);
		final int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Bitmap row y comes from GL row height-1-y; bytes R, G and B move into ARGB bits
				// 16, 8 and 0, with alpha forced opaque.
				final int i = ((height - 1 - y) * width + x) * 4;
				pixels[y * width + x] = 0xFF000000 | (buffer.get(i) & 0xFF) << 16 | (buffer.get(i + 1) & 0xFF) << 8 | buffer.get(i + 2) & 0xFF;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
	
	private static byte clamp(final int value) {
		return (byte)Math.max(0, Math.min(255, value));
	}
	
	private static FloatBuffer createFloatBuffer(final float... values) {
		// GL array pointers need a direct, native-ordered buffer; the position is reset to 0 so GL
		// reads from the first value.
		final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
