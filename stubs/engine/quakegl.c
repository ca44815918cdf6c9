/*
 * Stand-in for the engine's native library, libquakegl (the Quake engine that
 * quake.jni.Natives binds to). No game logic: each call prints one line to
 * stdout for what it received and answers through the Java callbacks of
 * quake.jni.Natives as the engine does:
 * - QuakeMain reports video set-up (size from -width W -height H) and audio set-up;
 * - sendCommand echoes the command through OnMessage, as the engine console does;
 *   the lines for the command line, keys and mouse deltas go to OnMessage too, so that the app's
 *   log and tests see what the engine received;
 * - SysQuit answers with OnSysQuit;
 * - PaintAudio hands back silence, paced at the rate it plays.
 * Callbacks run on the calling thread.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define AUDIO_SPEED    22050
#define AUDIO_CHANNELS 2
#define AUDIO_BITS     16
#define AUDIO_SAMPLES  1024

static int audio_reported = 0;

static void callback(JNIEnv *env, jclass cls, const char *name, const char *sig, ...)
{
	va_list ap;
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, name, sig);

	if (mid == NULL)
		return;
	va_start(ap, sig);
	(*env)->CallStaticVoidMethodV(env, cls, mid, ap);
	va_end(ap);
}

/* prints one line and hands it to OnMessage */
static void report(JNIEnv *env, jclass cls, const char *fmt, ...)
{
	char line[1024];
	va_list ap;
	jstring js;

	va_start(ap, fmt);
	vsnprintf(line, sizeof(line), fmt, ap);
	va_end(ap);
	printf("%s\n", line);
	fflush(stdout);
	js = (*env)->NewStringUTF(env, line);
	callback(env, cls, "OnMessage", "(Ljava/lang/String;)V", js);
	(*env)->DeleteLocalRef(env, js);
}

JNIEXPORT void JNICALL Java_quake_jni_Natives_QuakeMain(JNIEnv *env, jclass cls, jobjectArray argv)
{
	jsize i, n = (*env)->GetArrayLength(env, argv);
	int width = 640, height = 480;
	char prev[32] = "";
	char line[1000] = "";
	size_t used = 0;

	for (i = 0; i < n; i++) {
		jstring js = (jstring) (*env)->GetObjectArrayElement(env, argv, i);
		const char *arg = (*env)->GetStringUTFChars(env, js, NULL);

		if (used < sizeof(line))
			used += snprintf(line + used, sizeof(line) - used, " %s", arg);
		if (strcmp(prev, "-width") == 0)
			width = atoi(arg);
		else if (strcmp(prev, "-height") == 0)
			height = atoi(arg);
		snprintf(prev, sizeof(prev), "%s", arg);
		(*env)->ReleaseStringUTFChars(env, js, arg);
		(*env)->DeleteLocalRef(env, js);
	}
	report(env, cls, "QuakeMain:%s", line);

	callback(env, cls, "OnInitVideo", "(II)V", width, height);
	if ((*env)->ExceptionCheck(env))
		return;
	callback(env, cls, "OnInitAudio", "(IIII)V", AUDIO_SPEED, AUDIO_CHANNELS, AUDIO_BITS, AUDIO_SAMPLES);
}

JNIEXPORT void JNICALL Java_quake_jni_Natives_RenderFrame(JNIEnv *env, jclass cls)
{
	printf("RenderFrame\n");
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_quake_jni_Natives_keyPress(JNIEnv *env, jclass cls, jint key)
{
	report(env, cls, "keyPress: %d", key);
}

JNIEXPORT void JNICALL Java_quake_jni_Natives_keyRelease(JNIEnv *env, jclass cls, jint key)
{
	report(env, cls, "keyRelease: %d", key);
}

JNIEXPORT void JNICALL Java_quake_jni_Natives_mouseLook(JNIEnv *env, jclass cls, jint dx, jint dy)
{
	report(env, cls, "mouseLook: %d %d", dx, dy);
}

JNIEXPORT void JNICALL Java_quake_jni_Natives_mouseMove(JNIEnv *env, jclass cls, jint dx, jint dy)
{
	report(env, cls, "mouseMove: %d %d", dx, dy);
}

JNIEXPORT void JNICALL Java_quake_jni_Natives_sendCommand(JNIEnv *env, jclass cls, jstring command)
{
	const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);

	printf("sendCommand: %s\n", cmd);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, command, cmd);
	callback(env, cls, "OnMessage", "(Ljava/lang/String;)V", command);
}

JNIEXPORT void JNICALL Java_quake_jni_Natives_SysQuit(JNIEnv *env, jclass cls)
{
	printf("SysQuit\n");
	fflush(stdout);
	callback(env, cls, "OnSysQuit", "()V");
}

JNIEXPORT jint JNICALL Java_quake_jni_Natives_PaintAudio(JNIEnv *env, jclass cls, jbyteArray buf)
{
	jsize len = (*env)->GetArrayLength(env, buf);
	jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);

	/* 16-bit signed samples: silence is zero */
	memset(data, 0, len);
	(*env)->ReleaseByteArrayElements(env, buf, data, 0);
	if (!audio_reported) {
		audio_reported = 1;
		printf("PaintAudio: %d bytes of silence\n", (int) len);
		fflush(stdout);
	}
	/* take as long as the buffer plays */
	usleep((useconds_t) ((long long) len * 1000000 / (AUDIO_SPEED * AUDIO_CHANNELS * (AUDIO_BITS / 8))));
	return len;
}
