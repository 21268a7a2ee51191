package jp.torrerix.ar;

/**
 * 端末の向きを検出する
 */
public interface RotationDetector {
	public static class Rotation {
		private float[] glTransformation;
		
		public Rotation(final float[] glTransformation) {
			this.glTransformation = glTransformation;
		}
		
		/**
		 * GL_MODELVIEW に読み込める列優先の回転行列を返す
		 */
		public float[] getGLTransformation() {
			return this.glTransformation;
		}
	}
	
	void start();
	
	void stop();
	
	/**
	 * 検出中で，向きが得られているとき true
	 */
	boolean isDetecting();
	
	/**
	 * 最新の向きを返す．isDetecting() が true なら null ではない．
	 */
	Rotation getLatestRotation();
}
