package jp.torrerix.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The device is held in landscape, camera level: its x axis points up (the accelerometer reads +g on x). */
@RunWith(RobolectricTestRunner.class)
public class SensorAREngineTest {
    /** World x right, y straight ahead, z up, seen in camera axes (x right, y down, z forward). */
    private static final float[] LEVEL = {1, 0, 0, 0, 0, 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1};

    private final Context context = RuntimeEnvironment.getApplication();
    private SensorManager manager;
    private Sensor accelerometer, gyroscope;
    private final float[] mv = new float[16];

    @Before
    public void addSensors() {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gyroscope = addSensor(Sensor.TYPE_GYROSCOPE);
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(manager).addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, long nanos, float... values) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(nanos).setValues(values).build(), sensor);
    }

    @Test
    public void accelerometerGivesThePoseAndAStillGyroscopeKeepsIt() {
        SensorAREngine engine = new SensorAREngine(context);
        engine.start();
        send(accelerometer, 1, 9.81f, 0, 0);
        engine.getModelingMatrix(mv);
        assertArrayEquals(LEVEL, mv, 1e-6f);

        send(gyroscope, 1, 0, 0, 0);
        engine.getModelingMatrix(mv);
        assertArrayEquals(LEVEL, mv, 1e-6f);
    }

    @Test
    public void gyroscopeTurnsTheViewAgainstTheDevice() {
        SensorAREngine engine = new SensorAREngine(context);
        engine.start();
        send(accelerometer, 1, 9.81f, 0, 0);
        engine.getModelingMatrix(mv);
        // 0.5 rad/s about the device's x axis (up) for 1 s: the device turns 0.5 rad to the left
        send(gyroscope, 1, 0, 0, 0);
        send(gyroscope, 1_000_000_001L, 0.5f, 0, 0);
        engine.getModelingMatrix(mv);
        // so what was straight ahead (world y) now lies 0.5 rad to the camera's right
        float[] ahead = {mv[1], mv[5], mv[9]};
        assertArrayEquals(new float[] {(float) Math.sin(0.5), 0, (float) Math.cos(0.5)}, ahead, 1e-5f);
    }

    @Test
    public void rotationDetectorReportsNothingBeforeTheFirstAccelerometerEvent() {
        SensorRotationDetector detector = new SensorRotationDetector(context);
        detector.start();
        assertFalse(detector.isDetecting());
        assertNull(detector.getLatestRotation());

        send(accelerometer, 1, 9.81f, 0, 0);
        assertTrue(detector.isDetecting());
        // GL axes: world up is the screen's up (y), straight ahead goes into the screen (-z)
        float[] gl = detector.getLatestRotation().getGLTransformation();
        assertArrayEquals(new float[] {0, 1, 0, 0, 0, -1}, new float[] {gl[8], gl[9], gl[10], gl[4], gl[5], gl[6]}, 1e-6f);
        detector.stop();
        assertFalse(detector.isDetecting());
    }
}
