/*
 * Estimates device orientation from the accelerometer, magnetometer and gyroscope alone and hands
 * it to native code as a 4x4 matrix. Three sensor listeners, each synchronized on the engine,
 * store a unit gravity vector, a smoothed north vector and a rotation accumulated since the last
 * frame. getModelingMatrix runs every 33 ms on the main looper once initialize has been called; it
 * fuses these readings into viewingRotationMatrix and then swaps that with
 * lastViewingRotationMatrix. It waits for a first accelerometer reading, then advances by the
 * gyroscope once one has arrived, and otherwise blends accelerometer and compass estimates. The
 * compass reference capture and the gyroscope integration both read lastViewingRotationMatrix, so
 * they only act after the first frame.
 */
package jp.torrerix.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import jp.torrerix.bocar.math.Matrix3x3;
import jp.torrerix.bocar.math.Vector3;
import jp.torrerix.util.Log;

/**
 * This is a most simple engine to realize AR to use only sensor data.
 * <p>This engine uses accelerometer, compass and gyroscope.</p>
 */
public class SensorAREngine {
    private static final String TAG = SensorAREngine.class.getName();
    
    /**
     * Set by initialize and cleared by release; the posted frame task reschedules itself only
     * while it is true.
     */
    private boolean started = false;
    
    private SensorManager sensorManager;
    
    /**
     * Tolerance passed to the Vector3 normalization and length helpers; each such call is either
     * inside a catch of ArithmeticException or followed by a positive-length check.
     */
    private static final double TOLERANCE = 1e-10;
    
    private static final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_GAME;
    
    /**
     * Each base is raised to the elapsed seconds, giving a weight that is 1 at dt = 0 and falls
     * toward 0 as dt grows. The accelerometer and compass use it as the share of the new estimate:
     * 0.3^20 at dt = 0.033 s gives 0.3^0.66, about 0.45. The gyroscope path instead rotates by (1
     * - weight) of the tilt error: 0.05^0.033 is about 0.91, so about 9% of the error is corrected
     * per frame.
     */
    private static final double
    ACCELEROMETER_WEIGHT_VS_LAST = Math.pow(0.3, 20.0),
    GYROSCOPE_WEIGHT_VS_ACCELEROMETER = 0.05,
    COMPASS_WEIGHT_VS_LAST = Math.pow(0.3, 20.0);
    
    private SensorEventListener accelerometerListener;
    
    /**
     * Wall-clock time of the previous getModelingMatrix call, in seconds; the compass and
     * gyroscope listeners declare their own same-named fields on sensor timestamps, which shadow
     * this one inside them.
     */
    private double lastTimeInSeconds;
    
    /**
     * The first matrix maps a device vector (x, y, z) to (-y, -x, -z), swapping the two screen
     * axes and negating all three; for example (1, 0, 0) becomes (0, -1, 0).
     */
    private static final double[]
    // スマートフォンの画面が上を向いた状態のときの画面座標系のxy軸が右手直交系になるように測っているため (+ mirror X) の変換行列が必要
    DEVICE_COORDS_TO_CAMERA_COORDS = new double[]{0, -1, 0, -1, 0, 0, 0, 0, -1},
    // カメラ方向を示すベクトル (カメラ座標系)
    SIGHT_LINE_VECTOR = new double[]{0, 0, 1};
    
    /**
     * Scratch buffers shared by the listeners and getModelingMatrix; every user holds the engine
     * lock, so the uses never overlap, but a value in one is only valid until the next helper call
     * that writes the same buffer.
     */
    private transient double[] temporaryVector1, temporaryVector2, temporaryVector3, temporaryVector4, temporaryMatrix1, temporaryMatrix2;
    
    /**
     * Unit gravity direction in camera coordinates, allocated on the first accelerometer event;
     * while it is null getModelingMatrix produces nothing.
     */
    private double[] accelerometerVector;
    
    private SensorEventListener compassListener;
    
    /**
     * Unit, time-smoothed magnetic field direction in camera coordinates, double-buffered by the
     * compass listener with its own nextCompassVector.
     */
    private double[] compassVector;
    
    private SensorEventListener gyroscopeListener;
    
    /**
     * Rotation in world coordinates accumulated from gyroscope samples since getModelingMatrix
     * last consumed it, which resets it to identity after each use. Once any gyroscope event has
     * arrived it is non-null, and getModelingMatrix uses the gyroscope path from then on.
     */
    private double[] gyroscopeRotationMatrix;
    
    /**
     * Double buffer of the camera rotation: getModelingMatrix writes viewingRotationMatrix and
     * then swaps the two, so lastViewingRotationMatrix holds the latest result; its transpose
     * converts camera to world coordinates.
     */
    private double[] viewingRotationMatrix, lastViewingRotationMatrix;
    
    /**
     * Horizontal unit north in world coordinates, captured once from the first usable compass
     * reading after the first frame; the accelerometer path measures compass drift against it.
     */
    private double[] initialNorthVectorInWorldCoords;
    
    /**
     * Becomes true on the first call that finds an accelerometer reading; before that
     * getModelingMatrix returns without touching its output.
     */
    private boolean initialized;
    
    /**
     * Creates an instance of SensorAREngine.
     * @param context An application context.
     */
    public SensorAREngine(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        
        temporaryVector1 = Vector3.createVector();
        temporaryVector2 = Vector3.createVector();
        temporaryVector3 = Vector3.createVector();
        temporaryVector4 = Vector3.createVector();
        temporaryMatrix1 = Matrix3x3.createMatrix();
        temporaryMatrix2 = Matrix3x3.createMatrix();
    }
    
    /**
     * Registers one listener per sensor at the game delay; each handler takes the engine lock
     * before touching shared state, so readings never interleave with getModelingMatrix.
     */
    public void start() {
        {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            accelerometerListener = new SensorEventListener() {
                public void saveAccelerometer(SensorEvent event) {
                    if (accelerometerVector == null) {
                        accelerometerVector = Vector3.createVector();
                    }
                    // If normalizing a zero reading throws, accelerometerVector keeps its previous
                    // value, which is the zero vector when this is the first event.
                    double[] accelerometerVectorInDeviceCoords = Vector3.getVector(event.values[0], event.values[1], event.values[2], temporaryVector1);
                    try {
                        Vector3.getUnitVector(accelerometerVectorInDeviceCoords, temporaryVector2); // 内部でNaNが出ないかチェック
                        Vector3.multiply(temporaryVector2, -1, temporaryVector3); // -1 をかけて、重力加速度の向きに反転
                        Matrix3x3.multiplyByVector(DEVICE_COORDS_TO_CAMERA_COORDS, temporaryVector3, accelerometerVector); // デバイス座標系からカメラ座標系に変換
                    } catch (ArithmeticException e) {}
                    if (Log.isEnabled()) {
                        Log.i(TAG, "Accelerometer:" + Vector3.toString(accelerometerVector));
                    }
                }
                public void onSensorChanged(SensorEvent event) {
                    synchronized (SensorAREngine.this) {
                        saveAccelerometer(event);
                    }
                }
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            sensorManager.registerListener(accelerometerListener, accelerometer, SENSOR_DELAY);
        }
        {
            Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            compassListener = new SensorEventListener() {
                // Per-listener timestamp of the last compass event and the spare buffer used to
                // double-buffer compassVector.
                private double lastTimeInSeconds, nextCompassVector[];
                public void saveCompass(SensorEvent event) {
                    // The first event seeds the time so that dt = 0 and the weight is 1: the zero
                    // compassVector contributes nothing, and the mean equals the first normalized
                    // reading.
                    double currentTimeInSeconds = event.timestamp / 1e9;
                    if (compassVector == null) {
                        compassVector = Vector3.createVector();
                        nextCompassVector = Vector3.createVector();
                        lastTimeInSeconds = currentTimeInSeconds;
                    }
                    nextCompassVector[0] = event.values[0];
                    nextCompassVector[1] = event.values[1];
                    nextCompassVector[2] = event.values[2];
                    try {
                        Vector3.getUnitVector(nextCompassVector, nextCompassVector);
                        Matrix3x3.multiplyByVector(DEVICE_COORDS_TO_CAMERA_COORDS, nextCompassVector, nextCompassVector);
                        // The weight on the new reading decays with the time since the previous
                        // compass event; at dt = 0.033 s it is about 0.45, leaving 0.55 on the old
                        // vector, and the mean is renormalized.
                        double weight = Math.pow(COMPASS_WEIGHT_VS_LAST, currentTimeInSeconds - lastTimeInSeconds);
                        double[] meanCompassVector = Vector3.add(Vector3.multiply(compassVector, 1 - weight, temporaryVector1), Vector3.multiply(nextCompassVector, weight, temporaryVector2), temporaryVector3);
                        Vector3.getUnitVector(meanCompassVector, TOLERANCE, nextCompassVector);
                    } catch (ArithmeticException e) {}
                    // Swap instead of copy: the buffer just computed becomes compassVector, and
                    // the old one is reused for the next event.
                    double[] temp = nextCompassVector;
                    nextCompassVector = compassVector;
                    compassVector = temp;
                    if (Log.isEnabled()) {
                        Log.i(TAG, "Compass:" + Vector3.toString(compassVector));
                    }
                    // Captures the reference north once a frame exists: the compass vector is
                    // taken to world coordinates, its vertical part is dropped and the rest is
                    // normalized; when it is nearly vertical, normalization throws and the capture
                    // is retried on a later event.
                    if (initialNorthVectorInWorldCoords == null && lastViewingRotationMatrix != null) {
                        double[] cameraCoordsToWorldCoords = Matrix3x3.transpose(lastViewingRotationMatrix, temporaryMatrix1);
                        initialNorthVectorInWorldCoords = Matrix3x3.multiplyByVector(cameraCoordsToWorldCoords, compassVector);
                        initialNorthVectorInWorldCoords[2] = 0;
                        try {
                            Vector3.getUnitVector(initialNorthVectorInWorldCoords, TOLERANCE, initialNorthVectorInWorldCoords);
                        } catch (ArithmeticException e) {
                            initialNorthVectorInWorldCoords = null;
                        }
                    }
                    lastTimeInSeconds = currentTimeInSeconds;
                }
                public void onSensorChanged(SensorEvent event) {
                    synchronized (SensorAREngine.this) {
                        saveCompass(event);
                    }
                }
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            sensorManager.registerListener(compassListener, compass, SENSOR_DELAY);
        }
        {
            Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            gyroscopeListener = new SensorEventListener() {
                
                // Timestamp of the previous gyroscope event and the spare matrix used to
                // double-buffer gyroscopeRotationMatrix.
                private double lastTimeInSeconds, nextGyroscopeRotationMatrix[];
                
                public void saveGyroscope(SensorEvent event) {
                    double currentTimeInSeconds = event.timestamp / 1e9; // convert nano seconds to seconds
                    // The first event only seeds an identity accumulator and the timestamp.
                    // Integration also waits until a frame has set lastViewingRotationMatrix, and
                    // a non-positive dt from a repeated timestamp is skipped.
                    if (gyroscopeRotationMatrix == null) {
                        gyroscopeRotationMatrix = Matrix3x3.getIdentityMatrix();
                        nextGyroscopeRotationMatrix = Matrix3x3.createMatrix();
                    } else if (lastViewingRotationMatrix != null) {
                        double dt = currentTimeInSeconds - lastTimeInSeconds;
                        if (dt > 0) {
                            double[] cameraCoordsToWorldCoords = Matrix3x3.transpose(lastViewingRotationMatrix, temporaryMatrix1);
                            Vector3.getVector(-event.values[0], -event.values[1], -event.values[2], temporaryVector1); // 端末座標系の角速度。符号を反転して回転の向きに
                            Matrix3x3.multiplyByVector(DEVICE_COORDS_TO_CAMERA_COORDS, temporaryVector1, temporaryVector4); // カメラ座標系に変換
                            // Angular velocity is taken to world coordinates using the last
                            // frame's rotation, so each step is in the same frame as
                            // gyroscopeRotationMatrix. Its length times dt gives the step angle: 1
                            // rad/s over 0.02 s gives 0.02 rad about its unit direction.
                            double[] angularVelocity = Matrix3x3.multiplyByVector(cameraCoordsToWorldCoords, temporaryVector4, temporaryVector1);
                            double rotationAngle = Vector3.getLength(Vector3.multiply(angularVelocity, dt, temporaryVector2), TOLERANCE);
                            if (rotationAngle > 0) {
                                double[] rotationAxis;
                                try {
                                    rotationAxis = Vector3.getUnitVector(angularVelocity, temporaryVector3);
                                } catch (ArithmeticException e) {
                                    rotationAxis = Vector3.getVector(1, 0, 0); // TODO: X 軸だとは確定できないはず。過去のデータから推定するか。
                                }
                                double[] deltaRotationMatrix = Matrix3x3.getRotationMatrix(rotationAngle, rotationAxis, temporaryMatrix2);
                                if (Log.isEnabled()) {
                                    Log.i(TAG, String.format("Gyroscope rotationAngle: %f, dt: %f", rotationAngle / Math.PI * 180, dt));
                                    Log.i(TAG, Vector3.toString(rotationAxis));
                                    Log.i(TAG, Matrix3x3.toString(deltaRotationMatrix));
                                }
                                // Each step premultiplies the accumulator, then the buffers are
                                // swapped so the product becomes gyroscopeRotationMatrix.
                                Matrix3x3.multiply(deltaRotationMatrix, gyroscopeRotationMatrix, nextGyroscopeRotationMatrix);
                                double[] temp = nextGyroscopeRotationMatrix;
                                nextGyroscopeRotationMatrix = gyroscopeRotationMatrix;
                                gyroscopeRotationMatrix = temp;
                            }
                        }
                    }
                    // Updated on every event, including skipped ones, so the next dt spans a
                    // single sample interval.
                    lastTimeInSeconds = currentTimeInSeconds;
                    if (Log.isEnabled()) {
                        temporaryVector1[0] = event.values[0];
                        temporaryVector1[1] = event.values[1];
                        temporaryVector1[2] = event.values[2];
                        Log.i(TAG, "Gyroscope:" + Vector3.toString(temporaryVector1));
                    }
                }
                
                public void onSensorChanged(SensorEvent event) {
                    synchronized (SensorAREngine.this) {
                        saveGyroscope(event);
                    }
                }
                
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
                
            };
            sensorManager.registerListener(gyroscopeListener, gyroscope, SENSOR_DELAY);
        }
    }
    
    /**
     * Unregisters the three listeners created by start; stored readings and matrices are not
     * cleared, so a later start continues from them.
     */
    public void stop() {
        sensorManager.unregisterListener(accelerometerListener);
        sensorManager.unregisterListener(compassListener);
        sensorManager.unregisterListener(gyroscopeListener);
    }
    
    /**
     * Writes the current camera rotation into the 16-element mv, or leaves mv untouched until an
     * accelerometer reading exists.
     */
    public synchronized void getModelingMatrix(float mv[]) {
        long currentTimeInMilliseconds = System.currentTimeMillis();
        if (!initialized) {
            if (accelerometerVector == null) {
                return;
            }
            initialized = true;
        }
        double currentTimeInSeconds = currentTimeInMilliseconds / 1e3;
        // First frame: both buffers are allocated and the rotation comes from gravity alone.
        if (lastViewingRotationMatrix == null) {
            viewingRotationMatrix = Matrix3x3.createMatrix();
            lastViewingRotationMatrix = Matrix3x3.createMatrix();
            getViewingRotationMatrixByAccelerometer(accelerometerVector, viewingRotationMatrix);
        } else if (gyroscopeRotationMatrix != null) {
            // Gyroscope path: the last rotation composed with the accumulated world rotation
            // predicts the new one. The negated third column is the gravity that prediction
            // implies, and it is compared with the measured accelerometerVector; if the angle
            // cannot be computed, it stays 0 and the prediction is used as is.
            double[] rotationMatrixByGyroscope = Matrix3x3.multiply(lastViewingRotationMatrix, gyroscopeRotationMatrix, viewingRotationMatrix);
            double[] gravityVectorByGyroscope = Vector3.getVector(-rotationMatrixByGyroscope[2], -rotationMatrixByGyroscope[5], -rotationMatrixByGyroscope[8], temporaryVector1);
            double rotationAngleGyroscopeToAccelerometer = 0;
            try {
                rotationAngleGyroscopeToAccelerometer = Vector3.getAngleBetween(gravityVectorByGyroscope, accelerometerVector);
            } catch (ArithmeticException e) {}
            // The correction happens only when the angles differ; otherwise the gyroscope's
            // prediction is taken as is.
            if (rotationAngleGyroscopeToAccelerometer > 0) {
                double[] rotationAxisGyroscopeToAccelerometer = Vector3.getCrossProduct(gravityVectorByGyroscope, accelerometerVector, temporaryVector2);
                // The prediction is rotated about the cross product by the fraction 1 - 0.05^dt of
                // the gap, about 9% at dt = 0.033 s, which pulls tilt toward the accelerometer
                // without jumps.
                double weight = Math.pow(GYROSCOPE_WEIGHT_VS_ACCELEROMETER, currentTimeInSeconds - lastTimeInSeconds);
                double adjustingRotationMatrix[] = Matrix3x3.getRotationMatrix((1 - weight) * rotationAngleGyroscopeToAccelerometer, rotationAxisGyroscopeToAccelerometer, temporaryMatrix2);
                Matrix3x3.multiply(adjustingRotationMatrix, rotationMatrixByGyroscope, viewingRotationMatrix);
            }
            // Reset so that the next frame integrates only the rotation since this one.
            Matrix3x3.getIdentityMatrix(gyroscopeRotationMatrix);
        } else {
            // 以下、加速度センサに基づく補正
            double[] currentViewingRotationMatrix = getViewingRotationMatrixByAccelerometer(accelerometerVector, temporaryMatrix1);
            // Without gyroscope data, the gravity-based rotation is blended with the last one,
            // with weight 0.3^(20·dt) on the new estimate, about 0.45 at dt = 0.033 s.
            double weight = Math.pow(ACCELEROMETER_WEIGHT_VS_LAST, currentTimeInSeconds - lastTimeInSeconds);
            Matrix3x3.getWeightedMeanOfRotationMatrices(currentViewingRotationMatrix, weight, lastViewingRotationMatrix, 1 - weight, viewingRotationMatrix);
            // 以下、コンパスに基づく補正
            if (initialNorthVectorInWorldCoords != null) {
                // Compass drift correction: the current north is taken to world coordinates and
                // flattened, then both it and the stored initial north are brought back to camera
                // coordinates, and the rotation from initial to current is applied on the left.
                // Any ArithmeticException in these steps is printed, and the blended rotation is
                // kept.
                double[] cameraCoordsToWorldCoords = Matrix3x3.transpose(viewingRotationMatrix, temporaryMatrix1);
                double[] northVectorInWorldCoords = Matrix3x3.multiplyByVector(cameraCoordsToWorldCoords, compassVector, temporaryVector1);
                northVectorInWorldCoords[2] = 0;
                try {
                    Vector3.getUnitVector(northVectorInWorldCoords, TOLERANCE, northVectorInWorldCoords);
                    double[] initialNorthVector = Matrix3x3.multiplyByVector(viewingRotationMatrix, initialNorthVectorInWorldCoords, temporaryVector2);
                    double[] northVector = Matrix3x3.multiplyByVector(viewingRotationMatrix, northVectorInWorldCoords, temporaryVector3);
                    double rotationAngle = Vector3.getAngleBetween(initialNorthVector, northVector);
                    double[] rotationAxis = Vector3.getCrossProduct(initialNorthVector, northVector, temporaryVector4);
                    double[] adjustingRotationMatrix = Matrix3x3.getRotationMatrix(rotationAngle, rotationAxis, temporaryMatrix2);
                    Matrix3x3.multiply(adjustingRotationMatrix, viewingRotationMatrix, viewingRotationMatrix);
                } catch (ArithmeticException e) {
                    e.printStackTrace();
                }
            }
        }
        // 内部で持っている回転行列を OpenGL 用の変換行列にコピー
        double[] viewingMatrix = viewingRotationMatrix;
        // Row i of the 3x3 goes to mv[4i] through mv[4i+2]; the fourth slot of each group and the
        // translation slots are zeroed and mv[15] is 1, giving a pure rotation.
        mv[0] = (float)viewingMatrix[0];
        mv[1] = (float)viewingMatrix[1];
        mv[2] = (float)viewingMatrix[2];
        mv[4] = (float)viewingMatrix[3];
        mv[5] = (float)viewingMatrix[4];
        mv[6] = (float)viewingMatrix[5];
        mv[8] = (float)viewingMatrix[6];
        mv[9] = (float)viewingMatrix[7];
        mv[10] = (float)viewingMatrix[8];
        mv[14] = mv[13] = mv[12] = mv[11] = mv[7] = mv[3] = 0;
        mv[15] = 1;
        if (Log.isEnabled()) {
            Log.i(TAG, "Viewing Matrix:");
            Log.i(TAG, Matrix3x3.toString(viewingRotationMatrix));
        }
        // The timestamp update and the buffer swap come last, so the next call blends and
        // integrates against this frame's result.
        lastTimeInSeconds = currentTimeInSeconds;
        double[] temp = viewingRotationMatrix;
        viewingRotationMatrix = lastViewingRotationMatrix;
        lastViewingRotationMatrix = temp;
    }
    
    /**
     * Builds a rotation whose third column is the negated gravity and whose other columns are
     * orthogonal to it. For example, accelerometer (0, -1, 0) gives z = (0, 1, 0), x = sight × z =
     * (-1, 0, 0) and y = z × x = (0, 0, 1). Only x is normalized with TOLERANCE, so a z along the
     * sight line reaches the identity fallback below.
     */
    private double[] getViewingRotationMatrixByAccelerometer(double[] accelerometerVector, double dst[]) {
        // 重力加速度の逆からカメラの回転行列を生成 (Z軸合わせ)
        try {
            // 実はカメラ座標系での重力加速度ベクトルが重要。カメラの姿勢を知るには、これを地面から見た重力加速度ベクトル[0,0,1]にしたい
            // 次元を落とすプロジェクションをすると情報が失われるから、それ用のカメラの回転行列が必要。以下、重力加速度に垂直なカメラ座標系のX、Y軸を求める
            
            double[] zVector = Vector3.multiply(accelerometerVector, -1, temporaryVector1); // 加速度センサは地球が引っ張る向き。符号を反転して-1G に正規化
            
            double[] xVector = Vector3.getUnitVector(Vector3.getCrossProduct(SIGHT_LINE_VECTOR, zVector, temporaryVector4), TOLERANCE, temporaryVector2);
            double[] yVector = Vector3.getUnitVector(Vector3.getCrossProduct(zVector, xVector, temporaryVector4), temporaryVector3); // 絶対に直交するようにクロス積で計算
            
            dst[2] = zVector[0];
            dst[5] = zVector[1];
            dst[8] = zVector[2];
            dst[0] = xVector[0];
            dst[3] = xVector[1];
            dst[6] = xVector[2];
            dst[1] = yVector[0];
            dst[4] = yVector[1];
            dst[7] = yVector[2];
            
        } catch (ArithmeticException e) {
            // ベクトルが正規化できない場合。加速度センサのベクトルが [0,0,0] または [0,0,1]。前者は例外的な場合で、後者はカメラが真下向きの場合。部分失敗として恒等行列を返す
            // 
            //  0,  1, 2
            //  3,  4, 5
            //  6,  7, 8
            
            dst[2] = 0;
            dst[5] = 0;
            dst[8] = 1;
            dst[0] = 1;
            dst[3] = 0;
            dst[6] = 0;
            dst[1] = 0;
            dst[4] = 1;
            dst[7] = 0;
        }
        return dst;
    }
    
    /**
     * Makes the engine to be in good condition for the native code.
     */
    public void initialize() {
        // Marks the loop active and registers the listeners, then posts a main-looper task that,
        // under the engine lock, computes mv, passes it to native code and reschedules itself 33
        // ms later. Until the first accelerometer reading, mv stays all zero and is still passed
        // on.
        started = true;
        start();
        final float[] mv = new float[16];
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (started) {
                    synchronized (SensorAREngine.this) {
                        getModelingMatrix(mv);
                        nativeSetModelingMatrix(mv);
                    }
                    handler.postDelayed(this, 33);
                }
            }
        });
    }
    
    /**
     * Releases resources which this engine have.
     */
    public void release() {
        // Unregisters the sensors and clears started; the already-posted task sees the flag on its
        // next run and neither computes nor reschedules.
        stop();
        started = false;
    }
    
    /**
     * Receives each frame's 4x4 matrix while the engine lock is held.
     */
    private native void nativeSetModelingMatrix(float mv[]);
}
