/*
 * Stand-in for libtorrerix, the SDK's recognition engine, WebM player and model renderer, which
 * are not rebuilt here. Plain C that computes from its input: WebM header and a real clock
 * instead of decoding, template matching by normalised cross-correlation instead of feature
 * points, a threshold bounding box for rectangles, and clip lengths for models (nothing drawn).
 */
#define _XOPEN_SOURCE 700
#include <jni.h>
#include <locale.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Each Java object keeps its native struct in its `long pointer` field. */
static void *getPointer(JNIEnv *env, jobject obj)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "pointer", "J");
	return (void *)(intptr_t)(*env)->GetLongField(env, obj, f);
}

static void setPointer(JNIEnv *env, jobject obj, void *p)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "pointer", "J");
	(*env)->SetLongField(env, obj, f, (jlong)(intptr_t)p);
}

static unsigned char *readFile(const char *path, size_t limit, size_t *n)
{
	FILE *fp = fopen(path, "rb");
	unsigned char *b;
	if (!fp) return NULL;
	b = malloc(limit);
	*n = fread(b, 1, limit, fp);
	fclose(fp);
	return b;
}

/*--------------------------------------------------------------------------*
 * Grey images and matching
 *--------------------------------------------------------------------------*/
typedef struct { int w, h; unsigned char *px; } Gray;

/* Pixel layouts: bytes per pixel, then the offsets of red, green and blue (0, 0, 0: a luminance byte). */
static const int LUM[4] = {1, 0, 0, 0}, YUYV[4] = {2, 0, 0, 0}, RGB[4] = {3, 0, 1, 2}, BGRA[4] = {4, 2, 1, 0}, RGBA[4] = {4, 0, 1, 2};

/* The native format numbers as RectEngine maps them; YUV420 shares 0x01, its Y plane comes first. */
static const int *formatLayout(int format)
{
	switch (format) {
	case 0x01: return LUM;
	case 0x02: return YUYV;
	case 0x03: return RGB;
	case 0x04: return BGRA;
	case 0x14: return RGBA;
	}
	return NULL;
}

/* Turns w x h pixels of the given layout grey; false when the bytes are too few. */
static int toGray(Gray *g, const jbyte *src, jsize n, int w, int h, const int *l)
{
	const unsigned char *s = (const unsigned char *)src;
	if (!l || w <= 0 || h <= 0 || n < (jsize)w * h * l[0]) return 0;
	g->w = w;
	g->h = h;
	g->px = malloc((size_t)w * h);
	for (int i = 0; i < w * h; i++, s += l[0]) {
		g->px[i] = (77 * s[l[1]] + 150 * s[l[2]] + 29 * s[l[3]]) >> 8;
	}
	return 1;
}

static int javaGray(JNIEnv *env, Gray *g, jbyteArray bytes, int w, int h, const int *l)
{
	jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
	int ok = toGray(g, b, (*env)->GetArrayLength(env, bytes), w, h, l);
	(*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
	return ok;
}

/* An 8-bit binary PGM (P5): header numbers, comments allowed, one whitespace, then the pixels. */
static int parsePGM(Gray *g, const unsigned char *b, size_t n)
{
	long v[3];
	size_t i = 2;
	if (n < 2 || b[0] != 'P' || b[1] != '5') return 0;
	for (int k = 0; k < 3; k++) {
		while (i < n && (b[i] == ' ' || b[i] == '\t' || b[i] == '\r' || b[i] == '\n' || b[i] == '#')) {
			if (b[i++] == '#') while (i < n && b[i] != '\n') i++;
		}
		if (i >= n || b[i] < '0' || b[i] > '9') return 0;
		for (v[k] = 0; i < n && b[i] >= '0' && b[i] <= '9' && v[k] < 100000; i++) v[k] = v[k] * 10 + b[i] - '0';
	}
	i++;
	if (v[0] <= 0 || v[1] <= 0 || v[2] <= 0 || v[2] > 255 || v[0] >= 100000 || v[1] >= 100000 || n < i + (size_t)(v[0] * v[1])) return 0;
	g->w = v[0];
	g->h = v[1];
	g->px = malloc((size_t)(v[0] * v[1]));
	for (long k = 0; k < v[0] * v[1]; k++) g->px[k] = b[i + k] * 255 / v[2];
	return 1;
}

/*
 * Normalised cross-correlation (-1..1, 0 for a flat image) of the template against the frame box
 * [x0, x1) x [y0, y1), sampled nearest-neighbour on the template's grid.
 */
static double score(const Gray *t, const Gray *f, int x0, int y0, int x1, int y1)
{
	double st = 0, sf = 0, stt = 0, sff = 0, stf = 0, n = (double)t->w * t->h, d;
	for (int j = 0; j < t->h; j++) {
		const unsigned char *row = f->px + (size_t)(y0 + (int)((j + 0.5) * (y1 - y0) / t->h)) * f->w;
		for (int i = 0; i < t->w; i++) {
			double a = t->px[j * t->w + i], b = row[x0 + (int)((i + 0.5) * (x1 - x0) / t->w)];
			st += a; sf += b; stt += a * a; sff += b * b; stf += a * b;
		}
	}
	d = (n * stt - st * st) * (n * sff - sf * sf);
	return d > 0 ? (n * stf - st * sf) / sqrt(d) : 0;
}

/*--------------------------------------------------------------------------*
 * Targets and engines
 *--------------------------------------------------------------------------*/
typedef struct { Gray g; int coreId, minCount, multi; double threshold; char *tag; } Target;
typedef struct { Target *t; int run, id; } Entry;	/* a target's state in one engine */
typedef struct {
	int w, h; const int *layout; double fovY;	/* camera */
	Entry *e; int n, nextId;			/* targets */
	int mode, threshold, boxId, textured;		/* rectangles */
	double rate, gaussian;				/* large-scale recognition */
} Engine;

static int nextCoreId = 1;

static Engine *newEngine(JNIEnv *env, jobject self, int w, int h, int format, double fovY)
{
	Engine *e = calloc(1, sizeof(Engine));
	e->w = w;
	e->h = h;
	e->layout = formatLayout(format);
	e->fovY = fovY;
	e->threshold = 128;
	e->rate = 0.5;
	setPointer(env, self, e);
	return e;
}

static Target *newTarget(JNIEnv *env, jobject self, Gray g)
{
	Target *t = calloc(1, sizeof(Target));
	t->g = g;
	t->coreId = nextCoreId++;
	t->minCount = 1;
	t->threshold = 0.5;
	setPointer(env, self, t);
	return t;
}

static void addEntry(Engine *e, Target *t)
{
	e->e = realloc(e->e, (e->n + 1) * sizeof(Entry));
	e->e[e->n++] = (Entry){t, 0, 0};
}

static void removeEntry(Engine *e, Target *t)
{
	for (int i = 0; i < e->n; i++) {
		if (e->e[i].t == t) {
			memmove(e->e + i, e->e + i + 1, (--e->n - i) * sizeof(Entry));
			return;
		}
	}
}

/* Counts frames in a row that reach the threshold; the tracking id lives while the target stays found. */
static int isFound(Engine *e, Entry *en, double s)
{
	if (s < en->t->threshold) {
		en->run = en->id = 0;
		return 0;
	}
	if (++en->run < en->t->minCount) return 0;
	if (!en->id) en->id = ++e->nextId;
	return 1;
}

static void freeEngine(JNIEnv *env, jobject self, int ownsTargets)
{
	Engine *e = getPointer(env, self);
	if (!e) return;
	for (int i = 0; ownsTargets && i < e->n; i++) {
		free(e->e[i].t->g.px);
		free(e->e[i].t->tag);
		free(e->e[i].t);
	}
	free(e->e);
	free(e);
	setPointer(env, self, NULL);
}

static jobjectArray doubleRows(JNIEnv *env, double (*rows)[22], int n, int width)
{
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[D"), NULL);
	for (int i = 0; i < n; i++) {
		jdoubleArray r = (*env)->NewDoubleArray(env, width);
		(*env)->SetDoubleArrayRegion(env, r, 0, width, rows[i]);
		(*env)->SetObjectArrayElement(env, a, i, r);
		(*env)->DeleteLocalRef(env, r);
	}
	return a;
}

/* Rows 0-2 of [R|t]: a rotation of quarter turns about the optical axis, and translation t. */
static void pose(double *m, int turns, double x, double y, double z)
{
	static const int c[4] = {1, 0, -1, 0}, s[4] = {0, 1, 0, -1};
	int k = ((turns % 4) + 4) % 4;
	double r[12] = {c[k], -s[k], 0, x, s[k], c[k], 0, y, 0, 0, 1, z};
	memcpy(m, r, sizeof(r));
}

/*--------------------------------------------------------------------------*
 * FeaturePointsEngine
 *--------------------------------------------------------------------------*/
JNIEXPORT void JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_create(JNIEnv *env, jobject self, jint w, jint h, jint format, jdouble fovY)
{
	newEngine(env, self, w, h, format, fovY);
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_destroy(JNIEnv *env, jobject self)
{
	freeEngine(env, self, 0);
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_addTarget(JNIEnv *env, jobject self, jlong target)
{
	addEntry(getPointer(env, self), (Target *)(intptr_t)target);
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_removeTarget(JNIEnv *env, jobject self, jlong target)
{
	removeEntry(getPointer(env, self), (Target *)(intptr_t)target);
}

/* Rows [coreId, trackingId, 12 pose values]: the target stands before the camera, a unit high filling the view. */
JNIEXPORT jobjectArray JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_detect(JNIEnv *env, jobject self, jbyteArray bytes)
{
	Engine *e = getPointer(env, self);
	double (*rows)[22] = calloc(e->n + 1, sizeof(*rows));
	int n = 0;
	Gray f;
	jobjectArray result;
	if (javaGray(env, &f, bytes, e->w, e->h, e->layout)) {
		for (int i = 0; i < e->n; i++) {
			Entry *en = &e->e[i];
			if (isFound(e, en, score(&en->t->g, &f, 0, 0, f.w, f.h))) {
				rows[n][0] = en->t->coreId;
				rows[n][1] = en->id;
				pose(rows[n++] + 2, 0, 0, 0, 0.5 / tan(e->fovY * M_PI / 360));
			}
		}
		free(f.px);
	}
	result = doubleRows(env, rows, n, 14);
	free(rows);
	return result;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_00024Target_create(JNIEnv *env, jobject self, jbyteArray data)
{
	jsize n = (*env)->GetArrayLength(env, data);
	unsigned char *b = malloc(n + 1);
	Gray g = {0, 0, NULL};
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)b);
	parsePGM(&g, b, n);
	free(b);
	newTarget(env, self, g);
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_00024Target_setMinDetectionCount(JNIEnv *env, jobject self, jint count)
{
	((Target *)getPointer(env, self))->minCount = count;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_00024Target_setMatchingThreshold(JNIEnv *env, jobject self, jdouble threshold)
{
	((Target *)getPointer(env, self))->threshold = threshold;
}

JNIEXPORT jint JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_00024Target_getCoreId(JNIEnv *env, jobject self)
{
	return ((Target *)getPointer(env, self))->coreId;
}

/*--------------------------------------------------------------------------*
 * LargeScaleVisualRecognizer: each database is one PGM template
 *--------------------------------------------------------------------------*/
JNIEXPORT void JNICALL Java_jp_torrerix_ar_LargeScaleVisualRecognizer_create(JNIEnv *env, jobject self, jint w, jint h, jint format)
{
	newEngine(env, self, w, h, format, 0);
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_LargeScaleVisualRecognizer_destroy(JNIEnv *env, jobject self)
{
	freeEngine(env, self, 1);
}

JNIEXPORT jdouble JNICALL Java_jp_torrerix_ar_LargeScaleVisualRecognizer_getDetectionRate(JNIEnv *env, jobject self)
{
	return ((Engine *)getPointer(env, self))->rate;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_LargeScaleVisualRecognizer_setDetectionRate(JNIEnv *env, jobject self, jdouble rate)
{
	((Engine *)getPointer(env, self))->rate = rate;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_LargeScaleVisualRecognizer_setGaussianSize(JNIEnv *env, jobject self, jdouble size)
{
	((Engine *)getPointer(env, self))->gaussian = size;
}

/* The tag is the file name without directory and extension; the target id is the order of adding. */
JNIEXPORT jboolean JNICALL Java_jp_torrerix_ar_LargeScaleVisualRecognizer_addDatabase(JNIEnv *env, jobject self, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL), *name = strrchr(p, '/') ? strrchr(p, '/') + 1 : p, *dot;
	size_t n;
	unsigned char *b = readFile(p, 1 << 22, &n);
	Gray g;
	int ok = b && parsePGM(&g, b, n);
	if (ok) {
		Target *t = calloc(1, sizeof(Target));
		t->g = g;
		dot = strrchr(name, '.');
		t->tag = strndup(name, dot ? (size_t)(dot - name) : strlen(name));
		addEntry(getPointer(env, self), t);
	}
	free(b);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return ok;
}

/* Rows Object[]{Integer targetId, Double confidence, String tag} for templates scoring at least the rate. */
JNIEXPORT jobjectArray JNICALL Java_jp_torrerix_ar_LargeScaleVisualRecognizer_recognize(JNIEnv *env, jobject self, jbyteArray bytes)
{
	Engine *e = getPointer(env, self);
	jclass object = (*env)->FindClass(env, "java/lang/Object"), integer = (*env)->FindClass(env, "java/lang/Integer"), dbl = (*env)->FindClass(env, "java/lang/Double");
	jmethodID intOf = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), dblOf = (*env)->GetStaticMethodID(env, dbl, "valueOf", "(D)Ljava/lang/Double;");
	double *s = calloc(e->n + 1, sizeof(double));
	int n = 0, k = 0;
	Gray f;
	jobjectArray result;
	if (javaGray(env, &f, bytes, e->w, e->h, e->layout)) {
		for (int i = 0; i < e->n; i++) {
			s[i] = score(&e->e[i].t->g, &f, 0, 0, f.w, f.h);
			n += s[i] >= e->rate;
		}
		free(f.px);
	}
	result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[Ljava/lang/Object;"), NULL);
	for (int i = 0; i < e->n && k < n; i++) {
		if (s[i] >= e->rate) {
			jobjectArray row;
			(*env)->PushLocalFrame(env, 4);
			row = (*env)->NewObjectArray(env, 3, object, NULL);
			(*env)->SetObjectArrayElement(env, row, 0, (*env)->CallStaticObjectMethod(env, integer, intOf, i));
			(*env)->SetObjectArrayElement(env, row, 1, (*env)->CallStaticObjectMethod(env, dbl, dblOf, s[i]));
			(*env)->SetObjectArrayElement(env, row, 2, (*env)->NewStringUTF(env, e->e[i].t->tag));
			(*env)->SetObjectArrayElement(env, result, k++, row);
			(*env)->PopLocalFrame(env, NULL);
		}
	}
	free(s);
	return result;
}

/*--------------------------------------------------------------------------*
 * RectEngine and TexturedRectEngine
 *--------------------------------------------------------------------------*/
#define MODE_CLASS "jp/torrerix/ar/RectEngine$DetectionMode"
enum { BLACK, WHITE, BLACK_EDGE, WHITE_EDGE, EDGE };

JNIEXPORT void JNICALL Java_jp_torrerix_ar_RectEngine_create(JNIEnv *env, jobject self, jint w, jint h, jint format, jdouble fovY)
{
	Engine *e = newEngine(env, self, w, h, format, fovY);
	e->textured = (*env)->IsInstanceOf(env, self, (*env)->FindClass(env, "jp/torrerix/ar/TexturedRectEngine"));
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_RectEngine_destroy(JNIEnv *env, jobject self)
{
	freeEngine(env, self, 0);
}

JNIEXPORT jobject JNICALL Java_jp_torrerix_ar_RectEngine_getDetectionMode(JNIEnv *env, jobject self)
{
	jclass c = (*env)->FindClass(env, MODE_CLASS);
	jobjectArray values = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "values", "()[L" MODE_CLASS ";"));
	return (*env)->GetObjectArrayElement(env, values, ((Engine *)getPointer(env, self))->mode);
}

JNIEXPORT jint JNICALL Java_jp_torrerix_ar_RectEngine_getDetectionThreshold(JNIEnv *env, jobject self)
{
	return ((Engine *)getPointer(env, self))->threshold;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_RectEngine_setDetectionMode(JNIEnv *env, jobject self, jobject mode)
{
	jmethodID ordinal = (*env)->GetMethodID(env, (*env)->FindClass(env, MODE_CLASS), "ordinal", "()I");
	((Engine *)getPointer(env, self))->mode = (*env)->CallIntMethod(env, mode, ordinal);
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_RectEngine_setDetectionThreshold(JNIEnv *env, jobject self, jint threshold)
{
	((Engine *)getPointer(env, self))->threshold = threshold;
}

/* Whether the pixel is darker (or lighter) than the threshold, or in the EDGE modes, the dark (light) side of a strong step. */
static int selected(const Gray *f, int x, int y, int mode, int t)
{
	int p = f->px[y * f->w + x], lo = p, hi = p;
	const int dx[4] = {-1, 1, 0, 0}, dy[4] = {0, 0, -1, 1};
	if (mode == BLACK) return p < t;
	if (mode == WHITE) return p > t;
	for (int k = 0; k < 4; k++) {
		int u = x + dx[k], v = y + dy[k], q;
		if (u < 0 || v < 0 || u >= f->w || v >= f->h) continue;
		q = f->px[v * f->w + u];
		if (q < lo) lo = q;
		if (q > hi) hi = q;
	}
	return (mode != WHITE_EDGE && hi - p >= t) || (mode != BLACK_EDGE && p - lo >= t);
}

static jint imageInt(JNIEnv *env, jobject image, const char *name)
{
	return (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, image), name, "()I"));
}

/*
 * Rows [rectClass, rectId, 12 pose values, x0, y0 .. x3, y3] for the bounding box of the selected
 * pixels. The pose sets a rectangle a unit wide at the box, seen with the vertical fov.
 */
JNIEXPORT jobjectArray JNICALL Java_jp_torrerix_ar_RectEngine_track(JNIEnv *env, jobject self, jobject image)
{
	Engine *e = getPointer(env, self);
	jbyteArray bytes = (*env)->CallObjectMethod(env, image, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, image), "getBytes", "()[B"));
	int w = imageInt(env, image, "getWidth"), h = imageInt(env, image, "getHeight");
	int x0 = w, y0 = h, x1 = -1, y1 = -1, n = 0;
	double (*rows)[22] = calloc(e->n + 1, sizeof(*rows)), box[8], f, z;
	Gray g;
	jobjectArray result;
	if (bytes && javaGray(env, &g, bytes, w, h, e->layout)) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (selected(&g, x, y, e->mode, e->threshold)) {
					if (x < x0) x0 = x;
					if (x > x1) x1 = x;
					if (y < y0) y0 = y;
					if (y > y1) y1 = y;
				}
			}
		}
		x1++;
		y1++;
		f = h / 2.0 / tan(e->fovY * M_PI / 360);
		z = f / (x1 - x0);
		box[0] = x0; box[1] = y0; box[2] = x1; box[3] = y0;
		box[4] = x1; box[5] = y1; box[6] = x0; box[7] = y1;
		if (x1 <= 0) {
			e->boxId = 0;
			for (int i = 0; i < e->n; i++) e->e[i].run = e->e[i].id = 0;
		} else if (e->textured) {
			for (int i = 0; i < e->n; i++) {
				if (isFound(e, &e->e[i], score(&e->e[i].t->g, &g, x0, y0, x1, y1))) {
					rows[n][0] = e->e[i].t->coreId;
					rows[n][1] = e->e[i].id;
					pose(rows[n] + 2, 0, ((x0 + x1) / 2.0 - w / 2.0) * z / f, ((y0 + y1) / 2.0 - h / 2.0) * z / f, z);
					memcpy(rows[n++] + 14, box, sizeof(box));
				}
			}
		} else {
			jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "callClassifyRect", "(Ljp/torrerix/ar/Image;DDDDDDDD)[D");
			jdoubleArray c = (*env)->CallObjectMethod(env, self, m, image, box[0], box[1], box[2], box[3], box[4], box[5], box[6], box[7]);
			if (c) {
				double k[15];
				(*env)->GetDoubleArrayRegion(env, c, 0, 15, k);
				if (!e->boxId) e->boxId = ++e->nextId;
				rows[0][0] = k[0];
				rows[0][1] = e->boxId;
				pose(rows[0] + 2, (int)k[2], ((x0 + x1) / 2.0 - w / 2.0) * z / f, ((y0 + y1) / 2.0 - h / 2.0) * z / f, z);
				memcpy(rows[n++] + 14, box, sizeof(box));
			}
		}
		free(g.px);
	}
	result = (*env)->ExceptionCheck(env) ? NULL : doubleRows(env, rows, n, 22);
	free(rows);
	return result;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_TexturedRectEngine_addTarget(JNIEnv *env, jobject self, jlong target)
{
	addEntry(getPointer(env, self), (Target *)(intptr_t)target);
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_TexturedRectEngine_removeTarget(JNIEnv *env, jobject self, jlong target)
{
	removeEntry(getPointer(env, self), (Target *)(intptr_t)target);
}

/* The target's pixels are turned grey by their channel count (4: RGBA). */
JNIEXPORT void JNICALL Java_jp_torrerix_ar_TexturedRectEngine_00024Target_create(JNIEnv *env, jobject self, jint w, jint h, jint channels, jbyteArray rgba)
{
	static const int *layouts[5] = {NULL, LUM, YUYV, RGB, RGBA};
	Gray g = {0, 0, NULL};
	if (channels >= 1 && channels <= 4) javaGray(env, &g, rgba, w, h, layouts[channels]);
	newTarget(env, self, g);
}

JNIEXPORT jdouble JNICALL Java_jp_torrerix_ar_TexturedRectEngine_00024Target_getMatchingThreshold(JNIEnv *env, jobject self)
{
	return ((Target *)getPointer(env, self))->threshold;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_TexturedRectEngine_00024Target_setMatchingThreshold(JNIEnv *env, jobject self, jdouble threshold)
{
	((Target *)getPointer(env, self))->threshold = threshold;
}

JNIEXPORT jboolean JNICALL Java_jp_torrerix_ar_TexturedRectEngine_00024Target_isMultiDetectionAllowed(JNIEnv *env, jobject self)
{
	return ((Target *)getPointer(env, self))->multi;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_TexturedRectEngine_00024Target_setMultiDetectionAllowed(JNIEnv *env, jobject self, jboolean allowed)
{
	((Target *)getPointer(env, self))->multi = allowed;
}

JNIEXPORT jint JNICALL Java_jp_torrerix_ar_TexturedRectEngine_00024Target_getCoreId(JNIEnv *env, jobject self)
{
	return ((Target *)getPointer(env, self))->coreId;
}

/*--------------------------------------------------------------------------*
 * WebMPlayer: the clip's header and a clock; frames stay blank
 *--------------------------------------------------------------------------*/
typedef struct {
	int width, height, alpha, playing;
	double duration, position, since;	/* position at `since`, a monotonic time */
} Player;

static double now(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

static double clampTime(const Player *p, double t)
{
	return t < 0 ? 0 : t > p->duration ? p->duration : t;
}

static double currentTime(const Player *p)
{
	return clampTime(p, p->position + (p->playing ? now() - p->since : 0));
}

/* Reads an EBML variable-size integer; ids keep their length marker, an all-ones size is unknown (UINT64_MAX). */
static int readVint(const unsigned char *b, size_t n, size_t *i, int isId, uint64_t *v)
{
	int len = 1, ones;
	uint64_t x;
	if (*i >= n || !b[*i]) return 0;
	while (!(b[*i] & (0x80 >> (len - 1)))) len++;
	if (*i + len > n) return 0;
	x = isId ? b[*i] : b[*i] & (0xFF >> len);
	ones = x == (0xFFu >> len);
	for (int k = 1; k < len; k++) {
		x = x << 8 | b[*i + k];
		ones &= b[*i + k] == 0xFF;
	}
	*i += len;
	*v = ones && !isId ? UINT64_MAX : x;
	return 1;
}

/* Walks Segment, Info, Tracks, TrackEntry and Video for PixelWidth, PixelHeight, TimecodeScale and Duration. */
static void readEBML(const unsigned char *b, size_t n, Player *p, double *scale)
{
	size_t i = 0;
	uint64_t id, size, x;
	while (readVint(b, n, &i, 1, &id) && readVint(b, n, &i, 0, &size)) {
		size_t len = size > n - i ? n - i : size;
		x = 0;
		for (size_t k = 0; k < len && k < 8; k++) x = x << 8 | b[i + k];
		switch (id) {
		case 0x18538067: case 0x1549A966: case 0x1654AE6B: case 0xAE: case 0xE0:
			readEBML(b + i, len, p, scale);
			break;
		case 0xB0: p->width = x; break;
		case 0xBA: p->height = x; break;
		case 0x2AD7B1: *scale = x; break;
		case 0x4489:
			if (len == 4) { uint32_t y = x; float d; memcpy(&d, &y, 4); p->duration = d; }
			if (len == 8) { double d; memcpy(&d, &x, 8); p->duration = d; }
			break;
		}
		i += len;
	}
}

/* A little-endian number of k bytes. */
static uint32_t readLE(const unsigned char *b, int k)
{
	uint32_t x = 0;
	while (k--) x = x << 8 | b[k];
	return x;
}

/* The bytes of the zip entry `name` when it is stored, not deflated; NULL when it is missing or deflated. */
static unsigned char *readStoredEntry(const char *zip, const char *name, size_t *n)
{
	FILE *fp = fopen(zip, "rb");
	unsigned char end[22] = {0}, h[46], *b = NULL;
	char entry[1024];
	long at = -22;
	uint32_t count, len;
	if (!fp) return NULL;
	/* The end record is the last one with its signature; an archive comment may follow it. */
	while (fseek(fp, at, SEEK_END) == 0 && fread(end, 1, 22, fp) == 22 && readLE(end, 4) != 0x06054b50 && at > -22 - 65535) at--;
	count = readLE(end, 4) == 0x06054b50 ? readLE(end + 10, 2) : 0;
	fseek(fp, readLE(end + 16, 4), SEEK_SET);
	/* Central directory entries: method at 10, size at 20, name, extra and comment lengths at 28, 30, 32, local header at 42. */
	while (count-- && fread(h, 1, 46, fp) == 46 && readLE(h, 4) == 0x02014b50) {
		len = readLE(h + 28, 2);
		if (len < sizeof entry && fread(entry, 1, len, fp) == len) {
			entry[len] = 0;
			if (!strcmp(entry, name)) {
				unsigned char local[30];
				fseek(fp, readLE(h + 42, 4), SEEK_SET);
				if (readLE(h + 10, 2) == 0 && fread(local, 1, 30, fp) == 30 && fseek(fp, readLE(local + 26, 2) + readLE(local + 28, 2), SEEK_CUR) == 0) {
					b = malloc(readLE(h + 20, 4));
					*n = fread(b, 1, readLE(h + 20, 4), fp);
				}
				break;
			}
		} else fseek(fp, len, SEEK_CUR);
		fseek(fp, readLE(h + 30, 2) + readLE(h + 32, 2), SEEK_CUR);
	}
	fclose(fp);
	return b;
}

/*
 * A file path when packagePath is null, else the entry assets/<fileName> of the package zip, read
 * when it is stored; a missing, deflated or unreadable clip gives an empty 0 s clip.
 */
JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_create(JNIEnv *env, jobject self, jstring fileName, jstring packagePath)
{
	Player *p = calloc(1, sizeof(Player));
	double scale = 1000000;
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	size_t n;
	unsigned char *b;
	if (!packagePath) {
		b = readFile(path, 1 << 20, &n);
	} else {
		const char *zip = (*env)->GetStringUTFChars(env, packagePath, NULL);
		char entry[1024];
		snprintf(entry, sizeof entry, "assets/%s", path);
		b = readStoredEntry(zip, entry, &n);
		(*env)->ReleaseStringUTFChars(env, packagePath, zip);
	}
	if (b) readEBML(b, n, p, &scale);
	p->duration *= scale / 1e9;
	free(b);
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	setPointer(env, self, p);
}

JNIEXPORT jboolean JNICALL Java_jp_torrerix_cg_WebMPlayer_isPrepared(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_destroy(JNIEnv *env, jobject self)
{
	free(getPointer(env, self));
	setPointer(env, self, NULL);
}

JNIEXPORT jint JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeGetWidth(JNIEnv *env, jobject self)
{
	return ((Player *)getPointer(env, self))->width;
}

JNIEXPORT jint JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeGetHeight(JNIEnv *env, jobject self)
{
	return ((Player *)getPointer(env, self))->height;
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeSetSupportingAlpha(JNIEnv *env, jobject self, jboolean enabled)
{
	((Player *)getPointer(env, self))->alpha = enabled;
}

/* A blank frame of the clip's size, GL_RGBA (0x1908) with alpha, else GL_RGB (0x1907); an empty clip has none. */
JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeUpdateTexture(JNIEnv *env, jobject self, jobject texture)
{
	Player *p = getPointer(env, self);
	jclass c = (*env)->GetObjectClass(env, self);
	jfieldID f = (*env)->GetFieldID(env, c, "bytes", "[B");
	jbyteArray bytes = (*env)->GetObjectField(env, self, f);
	jsize size = p->width * p->height * (p->alpha ? 4 : 3);
	if (size == 0) return;
	if (!bytes || (*env)->GetArrayLength(env, bytes) != size) {
		bytes = (*env)->NewByteArray(env, size);
		(*env)->SetObjectField(env, self, f, bytes);
	}
	(*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, c, "updateTexture", "(Ljp/torrerix/cg/Texture;III)V"), texture, p->width, p->height, p->alpha ? 0x1908 : 0x1907);
}

JNIEXPORT jdouble JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeGetDuration(JNIEnv *env, jobject self)
{
	return ((Player *)getPointer(env, self))->duration;
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_nativePlay(JNIEnv *env, jobject self)
{
	Player *p = getPointer(env, self);
	if (!p->playing) {
		p->since = now();
		p->playing = 1;
	}
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_nativePause(JNIEnv *env, jobject self)
{
	Player *p = getPointer(env, self);
	p->position = currentTime(p);
	p->playing = 0;
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeRewind(JNIEnv *env, jobject self)
{
	Player *p = getPointer(env, self);
	p->position = 0;
	p->since = now();
}

JNIEXPORT jdouble JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeGetCurrentTime(JNIEnv *env, jobject self)
{
	return currentTime(getPointer(env, self));
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeSeek(JNIEnv *env, jobject self, jdouble time)
{
	Player *p = getPointer(env, self);
	p->position = clampTime(p, time);
	p->since = now();
}

/*--------------------------------------------------------------------------*
 * QMD: one clip length in seconds per line; nothing is drawn
 *--------------------------------------------------------------------------*/
typedef struct { int n; double *lengths; } Model;

JNIEXPORT void JNICALL Java_jp_torrerix_cg_QMD_create(JNIEnv *env, jobject self, jbyteArray data)
{
	jsize n = (*env)->GetArrayLength(env, data);
	char *text = malloc(n + 1), *line = text, *end, *parsed;
	Model *m = calloc(1, sizeof(Model));
	locale_t c = newlocale(LC_NUMERIC_MASK, "C", (locale_t)0), old = uselocale(c);	/* a '.' decimal point whatever the JVM's locale */
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)text);
	text[n] = '\0';
	for (; *line; line = *end ? end + 1 : end) {
		end = line + strcspn(line, "\n");
		m->lengths = realloc(m->lengths, (m->n + 1) * sizeof(double));
		m->lengths[m->n] = strtod(line, &parsed);
		if (parsed > end) m->lengths[m->n] = 0;	/* strtod skipped past the line's end */
		m->n++;
	}
	uselocale(old);
	freelocale(c);
	free(text);
	setPointer(env, self, m);
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_QMD_destroy(JNIEnv *env, jobject self)
{
	Model *m = getPointer(env, self);
	if (!m) return;
	free(m->lengths);
	free(m);
	setPointer(env, self, NULL);
}

JNIEXPORT jdouble JNICALL Java_jp_torrerix_cg_QMD_getClipLength(JNIEnv *env, jobject self, jint index)
{
	Model *m = getPointer(env, self);
	return index >= 0 && index < m->n ? m->lengths[index] : 0;
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_QMD_draw(JNIEnv *env, jobject self, jint index, jdouble time)
{
}
