/*
 * Configures an ES 2.0 surface that renders only on demand and offers GL-thread helpers for the
 * renderer. One wraps an external OES texture in a SurfaceTexture to receive camera frames; the
 * other loads asset images into 2D textures.
 */
package jp.torrerix.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

/**
 * ARViewActivity の OpenGL ES 2.0 ビュー．描画は要求されたときだけ行う．
 */
class GLView extends GLSurfaceView {
	private int surfaceTextureId;
	
	GLView(Context context, Renderer renderer) {
		super(context);
		// 既定の EGL 設定 (RGB888) は深度バッファを持つ
		setEGLContextClientVersion(2);
		setRenderer(renderer);
		// Frames are drawn only after requestRender() or a surface change.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	/**
	 * カメラ映像を受ける外部テクスチャを作る (GL スレッドで呼ぶ)．使えない環境では null．
	 */
	SurfaceTexture createSurfaceTexture() {
		if (Build.VERSION.SDK_INT < 11) {
			return null;
		}
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		// Kept so the renderer can bind the same texture when drawing the camera image.
		surfaceTextureId = textures[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surfaceTextureId);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Both wrap modes clamp, the only mode external textures accept.
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return new SurfaceTexture(surfaceTextureId);
	}
	
	int getSurfaceTextureId() {
		return surfaceTextureId;
	}
	
	/**
	 * アセットの画像を GL_TEXTURE_2D に読み込む (GL スレッドで呼ぶ)．
	 * texRect には {画像の幅, 高さ, テクスチャの幅, 高さ} を入れる．失敗したら 0 を返す．
	 */
	int loadTexture(String path, int[] texRect) {
		Bitmap bitmap;
		try {
			InputStream in = getContext().getAssets().open(path);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			// 0 is never a name glGenTextures returns, so callers can test for it.
			return 0;
		}
		if (bitmap == null) {
			return 0;
		}
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// The bitmap is uploaded at its own size, so the image and texture sizes in texRect are
		// equal.
		texRect[0] = texRect[2] = bitmap.getWidth();
		texRect[1] = texRect[3] = bitmap.getHeight();
		// GL holds its own copy after the upload, so the bitmap's memory can be freed.
		bitmap.recycle();
		return textures[0];
	}
}
