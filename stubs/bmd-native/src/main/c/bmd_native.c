/* Stand-in for the capture card's driver library "bmd_native", which BmdNative loads through JNI.
 *
 * One board (id 0) with SDI and HDMI inputs and the SD and HD display modes (EDisplayMode ordinals 0..18).
 * A started capture session calls CallBacks.onInputFrameArrived from its own thread at the mode's frame
 * rate: per frame first an audio frame (a 440 Hz tone, signed 16-bit big-endian PCM at the configured rate
 * and channels), then a video frame (a moving YUV420P picture, width * height * 3 / 2 bytes).
 * Only one connector and mode carry a signal; every other configuration delivers nothing:
 *   BMD_SIGNAL_CONNECTOR  sdi or hdmi (default hdmi)
 *   BMD_SIGNAL_MODE       a display mode name, with or without DISP_MODE_ (default HD720p50)
 * Configure fails (-1) for what the board doesn't support: another board, connector or pixel format than
 * YUV420P, a mode past HD720p60, a rate other than 48000 or 44100, a depth other than 16, 1..16 channels. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define JNI_CLASS "com/obmevan/plugins/capture/blackmagic/jni/BmdNative"
#define FN(name) Java_com_obmevan_plugins_capture_blackmagic_jni_BmdNative_##name

enum { CONN_SDI = 1, CONN_HDMI = 2, PIX_FMT_YUV420P = 5, MAX_SESSIONS = 16, MAX_CHANNELS = 16,
       STREAM_VIDEO = 1, STREAM_AUDIO = 2 };

/* Indexed by EDisplayMode ordinal: name, size and frame rate (num / den frames per second) */
static const struct mode { const char *name; int w, h, num, den; } MODES[] = {
	{"NTSC", 720, 486, 30000, 1001}, {"NTSC2398", 720, 486, 24000, 1001}, {"PAL", 720, 576, 25, 1},
	{"NTSCp", 720, 486, 30000, 1001}, {"PALp", 720, 576, 25, 1},
	{"HD1080p2398", 1920, 1080, 24000, 1001}, {"HD1080p24", 1920, 1080, 24, 1},
	{"HD1080p25", 1920, 1080, 25, 1}, {"HD1080p2997", 1920, 1080, 30000, 1001},
	{"HD1080p30", 1920, 1080, 30, 1}, {"HD1080i50", 1920, 1080, 25, 1},
	{"HD1080i5994", 1920, 1080, 30000, 1001}, {"HD1080i6000", 1920, 1080, 30, 1},
	{"HD1080p50", 1920, 1080, 50, 1}, {"HD1080p5994", 1920, 1080, 60000, 1001},
	{"HD1080p6000", 1920, 1080, 60, 1}, {"HD720p50", 1280, 720, 50, 1},
	{"HD720p5994", 1280, 720, 60000, 1001}, {"HD720p60", 1280, 720, 60, 1},
};
#define NUM_MODES ((int) (sizeof MODES / sizeof MODES[0]))

struct session {
	int used, configured, running;
	jobject callback;
	int mode, rate, channels, conn;
	pthread_t thread;
};

static JavaVM *jvm;
static jclass frameClass, boardClass, modeClass;
static jfieldID fType, fData, fSize, fElapsed, fSys, fDuration, fScale;
static int signalConn = CONN_HDMI, signalMode = 16;
static struct session sessions[MAX_SESSIONS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jclass globalClass(JNIEnv *env, const char *name) {
	jclass local = (*env)->FindClass(env, name);
	return local ? (*env)->NewGlobalRef(env, local) : NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	jvm = vm;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	frameClass = globalClass(env, JNI_CLASS "$Frame");
	boardClass = globalClass(env, JNI_CLASS "$BmdBoard");
	modeClass = globalClass(env, JNI_CLASS "$DisplayMode");
	if (!frameClass || !boardClass || !modeClass) return JNI_ERR;
	fType = (*env)->GetFieldID(env, frameClass, "streamType", "I");
	fData = (*env)->GetFieldID(env, frameClass, "data", "[B");
	fSize = (*env)->GetFieldID(env, frameClass, "size", "I");
	fElapsed = (*env)->GetFieldID(env, frameClass, "elapsedTimestampNs", "J");
	fSys = (*env)->GetFieldID(env, frameClass, "sysTimestampNs", "J");
	fDuration = (*env)->GetFieldID(env, frameClass, "duration", "J");
	fScale = (*env)->GetFieldID(env, frameClass, "scale", "J");

	const char *conn = getenv("BMD_SIGNAL_CONNECTOR");
	if (conn && strcasecmp(conn, "sdi") == 0) signalConn = CONN_SDI;
	const char *mode = getenv("BMD_SIGNAL_MODE");
	if (mode) {
		if (strncasecmp(mode, "DISP_MODE_", 10) == 0) mode += 10;
		signalMode = -1; /* an unknown name leaves no mode with a signal */
		for (int i = 0; i < NUM_MODES; i++)
			if (strcasecmp(mode, MODES[i].name) == 0) signalMode = i;
	}
	return JNI_VERSION_1_6;
}

static jobject newObject(JNIEnv *env, jclass cls) {
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static void setInt(JNIEnv *env, jobject o, jclass cls, const char *field, jint value) {
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, cls, field, "I"), value);
}

static void setObject(JNIEnv *env, jobject o, jclass cls, const char *field, const char *sig, jobject value) {
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, cls, field, sig), value);
}

JNIEXPORT jobjectArray JNICALL FN(bmdGetBoards)(JNIEnv *env, jclass cls) {
	jobject board = newObject(env, boardClass);
	setInt(env, board, boardClass, "id", 0);
	setObject(env, board, boardClass, "model", "Ljava/lang/String;", (*env)->NewStringUTF(env, "Stand-in board"));
	setInt(env, board, boardClass, "inputCaps", CONN_SDI | CONN_HDMI);

	jobjectArray modes = (*env)->NewObjectArray(env, NUM_MODES, modeClass, NULL);
	for (int i = 0; i < NUM_MODES; i++) {
		jobject mode = newObject(env, modeClass);
		setInt(env, mode, modeClass, "displayMode", i);
		(*env)->SetObjectArrayElement(env, modes, i, mode);
		(*env)->DeleteLocalRef(env, mode);
	}
	setObject(env, board, boardClass, "displayModes", "[L" JNI_CLASS "$DisplayMode;", modes);
	return (*env)->NewObjectArray(env, 1, boardClass, board);
}

static struct session *find(jint board, jint id) {
	return board == 0 && id >= 0 && id < MAX_SESSIONS && sessions[id].used ? &sessions[id] : NULL;
}

JNIEXPORT jint JNICALL FN(bmdCaptureInit)(JNIEnv *env, jclass cls, jint board) {
	int id = -1;
	pthread_mutex_lock(&lock);
	for (int i = 0; board == 0 && id < 0 && i < MAX_SESSIONS; i++)
		if (!sessions[i].used) {
			memset(&sessions[i], 0, sizeof sessions[i]);
			sessions[i].used = 1;
			id = i;
		}
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT jint JNICALL FN(00024CallBacks_bmdCaptureSetCallback)(JNIEnv *env, jobject callback, jint board, jint id) {
	struct session *s = find(board, id);
	if (!s || s->running) return -1;
	if (s->callback) (*env)->DeleteGlobalRef(env, s->callback);
	s->callback = (*env)->NewGlobalRef(env, callback);
	return 0;
}

JNIEXPORT jint JNICALL FN(bmdCaptureConfigure)(JNIEnv *env, jclass cls, jint board, jint id, jint mode, jint pixFormat,
		jint rate, jint depth, jint channels, jint conn, jint audioConn, jint flags) {
	struct session *s = find(board, id);
	if (!s || s->running || mode < 0 || mode >= NUM_MODES || pixFormat != PIX_FMT_YUV420P
			|| (rate != 48000 && rate != 44100) || depth != 16 || channels < 1 || channels > MAX_CHANNELS
			|| (conn != CONN_SDI && conn != CONN_HDMI) || audioConn < 0 || audioConn > 1 || flags != 0)
		return -1;
	s->mode = mode;
	s->rate = rate;
	s->channels = channels;
	s->conn = conn;
	s->configured = 1;
	return 0;
}

static jlong nowNs(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000000000LL + t.tv_nsec;
}

static void deliver(JNIEnv *env, struct session *s, jmethodID onFrame, int type, const void *bytes, int size,
		jlong elapsedNs, jlong duration, jlong scale) {
	jbyteArray data = (*env)->NewByteArray(env, size);
	jobject frame = data ? newObject(env, frameClass) : NULL;
	if (frame) {
		(*env)->SetByteArrayRegion(env, data, 0, size, bytes);
		(*env)->SetIntField(env, frame, fType, type);
		(*env)->SetObjectField(env, frame, fData, data);
		(*env)->SetIntField(env, frame, fSize, size);
		(*env)->SetLongField(env, frame, fElapsed, elapsedNs);
		(*env)->SetLongField(env, frame, fSys, nowNs());
		(*env)->SetLongField(env, frame, fDuration, duration);
		(*env)->SetLongField(env, frame, fScale, scale);
		(*env)->CallVoidMethod(env, s->callback, onFrame, frame);
	}
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env); /* prints and clears */
	(*env)->DeleteLocalRef(env, frame);
	(*env)->DeleteLocalRef(env, data);
}

static void *capture(void *arg) {
	struct session *s = arg;
	JNIEnv *env;
	JavaVMAttachArgs attach = {JNI_VERSION_1_6, "bmd_native capture", NULL};
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, &attach) != JNI_OK) return NULL;
	const struct mode *m = &MODES[s->mode];
	int signal = s->conn == signalConn && s->mode == signalMode;
	int videoSize = m->w * m->h * 3 / 2, maxSamples = s->rate * m->den / m->num + 1;
	unsigned char *picture = malloc(videoSize), *audio = malloc(maxSamples * s->channels * 2);
	jclass cls = (*env)->GetObjectClass(env, s->callback);
	jmethodID onFrame = (*env)->GetMethodID(env, cls, "onInputFrameArrived", "(L" JNI_CLASS "$Frame;)V");
	jlong start = nowNs(), samplesSent = 0;

	for (jlong n = 0; __atomic_load_n(&s->running, __ATOMIC_ACQUIRE); n++) {
		jlong due = start + n * 1000000000LL * m->den / m->num;
		struct timespec t = {due / 1000000000LL, due % 1000000000LL};
		while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &t, NULL) != 0) {}
		if (!signal || !__atomic_load_n(&s->running, __ATOMIC_ACQUIRE)) continue;

		int samples = (int) ((n + 1) * s->rate * m->den / m->num - samplesSent);
		for (int i = 0; i < samples; i++) {
			int v = (int) (8000 * sin(2 * M_PI * 440 * (double) (samplesSent + i) / s->rate));
			for (int c = 0; c < s->channels; c++) {
				audio[(i * s->channels + c) * 2] = (unsigned char) (v >> 8);
				audio[(i * s->channels + c) * 2 + 1] = (unsigned char) v;
			}
		}
		deliver(env, s, onFrame, STREAM_AUDIO, audio, samples * s->channels * 2,
				samplesSent * 1000000000LL / s->rate, samples, s->rate);
		samplesSent += samples;

		unsigned char *u = picture + m->w * m->h, *v = u + (m->w / 2) * (m->h / 2);
		for (int y = 0; y < m->h; y++)
			for (int x = 0; x < m->w; x++)
				picture[y * m->w + x] = (unsigned char) (x + y + 4 * n);
		for (int y = 0; y < m->h / 2; y++)
			for (int x = 0; x < m->w / 2; x++) {
				u[y * (m->w / 2) + x] = (unsigned char) (2 * x + n);
				v[y * (m->w / 2) + x] = (unsigned char) (2 * y - n);
			}
		deliver(env, s, onFrame, STREAM_VIDEO, picture, videoSize, n * 1000000000LL * m->den / m->num, m->den, m->num);
	}
	(*env)->DeleteLocalRef(env, cls);
	free(picture);
	free(audio);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

JNIEXPORT jint JNICALL FN(bmdCaptureStart)(JNIEnv *env, jclass cls, jint board, jint id) {
	struct session *s = find(board, id);
	if (!s || !s->configured || !s->callback || s->running) return -1;
	s->running = 1;
	if (pthread_create(&s->thread, NULL, capture, s) != 0) {
		s->running = 0;
		return -1;
	}
	return 0;
}

JNIEXPORT jint JNICALL FN(bmdCaptureStop)(JNIEnv *env, jclass cls, jint board, jint id) {
	struct session *s = find(board, id);
	if (!s) return -1;
	if (s->running) {
		__atomic_store_n(&s->running, 0, __ATOMIC_RELEASE);
		if (pthread_equal(s->thread, pthread_self())) pthread_detach(s->thread);
		else pthread_join(s->thread, NULL);
	}
	return 0;
}

JNIEXPORT jint JNICALL FN(bmdCaptureUninit)(JNIEnv *env, jclass cls, jint board, jint id) {
	struct session *s = find(board, id);
	if (!s) return -1;
	FN(bmdCaptureStop)(env, cls, board, id);
	if (s->callback) (*env)->DeleteGlobalRef(env, s->callback);
	pthread_mutex_lock(&lock);
	memset(s, 0, sizeof *s);
	pthread_mutex_unlock(&lock);
	return 0;
}
