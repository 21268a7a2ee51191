package jp.torrerix.ar;

import android.content.Context;

import jp.torrerix.math.Matrix4x4;

/**
 * SensorAREngine で端末の向きを検出する．isDetecting() のたびにエンジンから新しい行列を取り
 * (エンジンのフィルタが進む)，getLatestRotation() はそれを返す．
 */
public class SensorRotationDetector implements RotationDetector {
	private SensorAREngine engine;
	
	private boolean started = false;
	
	private float[] modelingMatrix = new float[16];
	
	private Rotation latestRotation;
	
	public SensorRotationDetector(Context context) {
		engine = new SensorAREngine(context);
	}
	
	public synchronized void start() {
		engine.start();
		started = true;
	}
	
	public synchronized void stop() {
		engine.stop();
		started = false;
	}
	
	public synchronized boolean isDetecting() {
		if (!started) {
			return false;
		}
		// The engine leaves the matrix unwritten until its first accelerometer sample.
		modelingMatrix[15] = 0;
		engine.getModelingMatrix(modelingMatrix);
		if (modelingMatrix[15] == 1) {
			// GL reads the engine's array as the transpose of its world-to-camera rotation, so
			// the rows are read back as rows, then turned to GL axes as Engine.Result does.
			float[] m = modelingMatrix;
			Matrix4x4 rotation = new Matrix4x4(m[0], m[1], m[2], 0, m[4], m[5], m[6], 0, m[8], m[9], m[10], 0, 0, 0, 0, 1);
			latestRotation = new Rotation(Engine.Result.VISION_TO_GL.multiply(rotation).getGLMatrix());
		}
		return latestRotation != null;
	}
	
	public synchronized Rotation getLatestRotation() {
		return latestRotation;
	}
}
