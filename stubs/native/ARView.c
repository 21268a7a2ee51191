/*
 * Stand-in for libARView, the SDK's AR scene renderer, which is not rebuilt here. It keeps what
 * ARViewActivity, MotionManager and SensorAREngine hand it and draws nothing: the scenes are the
 * engine's.
 */
#include <jni.h>

static struct {
	int created, started, frames, frameLength, touchAction, renders;
	float touchX, touchY, textureMatrix[16], motionMatrix[9], modelingMatrix[16];
} state;

static void copyFloats(JNIEnv *env, jfloatArray a, float *to, jsize n)
{
	jsize length = (*env)->GetArrayLength(env, a);
	(*env)->GetFloatArrayRegion(env, a, 0, length < n ? length : n, to);
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_ARViewActivity_nativeOnCreate(JNIEnv *env, jobject self)
{
	state.created = 1;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_ARViewActivity_nativeOnDestroy(JNIEnv *env, jobject self)
{
	state.created = 0;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_ARViewActivity_nativeStart(JNIEnv *env, jobject self)
{
	state.started = 1;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_ARViewActivity_nativeStop(JNIEnv *env, jobject self)
{
	state.started = 0;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_ARViewActivity_nativeCaptureFrame(JNIEnv *env, jobject self, jbyteArray data)
{
	state.frameLength = (*env)->GetArrayLength(env, data);
	state.frames++;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_ARViewActivity_nativeOnTouch(JNIEnv *env, jobject self, jint action, jfloat x, jfloat y)
{
	state.touchAction = action;
	state.touchX = x;
	state.touchY = y;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_ARViewActivity_nativeGLSetTextureMatrix(JNIEnv *env, jobject self, jfloatArray m)
{
	copyFloats(env, m, state.textureMatrix, 16);
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_ARViewActivity_nativeGLRender(JNIEnv *env, jobject self)
{
	state.renders++;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_MotionManager_pushMatrix(JNIEnv *env, jobject self, jfloatArray values)
{
	copyFloats(env, values, state.motionMatrix, 9);
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_SensorAREngine_nativeSetModelingMatrix(JNIEnv *env, jobject self, jfloatArray mv)
{
	copyFloats(env, mv, state.modelingMatrix, 16);
}
