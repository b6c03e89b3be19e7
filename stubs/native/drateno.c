// Stand-in for the native analytics engine of Yodo1AnalyticsAdapterDrateno (and yoping Tools' GL screenshot): keeps each call in Yodo1AnalyticsPlatform's data.
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PLATFORM "com/drateno/common/analytics/Yodo1AnalyticsPlatform"
#define ADAPTER(name) Java_com_drateno_common_analytics_Yodo1AnalyticsAdapterDrateno_##name
/* The key under which the engine keeps its log, one call a line: name(arg, arg, ...). */
#define LOG_KEY "events"

typedef struct {
	char *text;
	size_t len;
	int args;
} Line;

static void append(Line *line, const char *s) {
	size_t n = strlen(s);
	line->text = realloc(line->text, line->len + n + 1);
	memcpy(line->text + line->len, s, n + 1);
	line->len += n;
}

static void arg(JNIEnv *env, Line *line, jstring s) {
	if (line->args++ > 0) {
		append(line, ", ");
	}
	if (s == NULL) {
		append(line, "null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	append(line, chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static jstring number(JNIEnv *env, long value) {
	char text[24];
	snprintf(text, sizeof text, "%ld", value);
	return (*env)->NewStringUTF(env, text);
}

/* Ends the line and adds it to the log through Yodo1AnalyticsPlatform's log, loadAnalyticsData and saveAnalyticsData. */
static void save(JNIEnv *env, Line *line) {
	append(line, ")");
	jstring text = (*env)->NewStringUTF(env, line->text);
	free(line->text);
	jclass platform = (*env)->FindClass(env, PLATFORM);
	jstring key = (*env)->NewStringUTF(env, LOG_KEY);
	jmethodID log = (*env)->GetStaticMethodID(env, platform, "log", "(Ljava/lang/String;)V");
	jmethodID load = (*env)->GetStaticMethodID(env, platform, "loadAnalyticsData", "(Ljava/lang/String;)Ljava/lang/String;");
	jmethodID store = (*env)->GetStaticMethodID(env, platform, "saveAnalyticsData", "(Ljava/lang/String;Ljava/lang/String;)Z");
	(*env)->CallStaticVoidMethod(env, platform, log, text);
	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	jstring old = (*env)->CallStaticObjectMethod(env, platform, load, key);
	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	if (old != NULL) {
		jclass string = (*env)->FindClass(env, "java/lang/String");
		jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
		old = (*env)->CallObjectMethod(env, old, concat, (*env)->NewStringUTF(env, "\n"));
		text = (*env)->CallObjectMethod(env, old, concat, text);
	}
	(*env)->CallStaticBooleanMethod(env, platform, store, key, text);
}

/* Logs name(args), the count args given as jstrings (NULL is logged as null). */
static void record(JNIEnv *env, const char *name, int count, ...) {
	Line line = {NULL, 0, 0};
	va_list args;
	append(&line, name);
	append(&line, "(");
	va_start(args, count);
	for (int i = 0; i < count; ++i) {
		arg(env, &line, va_arg(args, jstring));
	}
	va_end(args);
	save(env, &line);
}

static void call(JNIEnv *env, const char *callback) {
	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	jclass platform = (*env)->FindClass(env, PLATFORM);
	(*env)->CallStaticVoidMethod(env, platform, (*env)->GetStaticMethodID(env, platform, callback, "()V"));
}

JNIEXPORT void JNICALL ADAPTER(logEvent__Landroid_content_Context_2Ljava_lang_String_2)(JNIEnv *env, jobject self,
		jobject context, jstring key) {
	record(env, "logEvent", 1, key);
}

JNIEXPORT void JNICALL ADAPTER(logEvent__Landroid_content_Context_2Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env,
		jobject self, jobject context, jstring key, jstring label) {
	record(env, "logEvent", 2, key, label);
}

JNIEXPORT void JNICALL ADAPTER(logMultiTagsEvent)(JNIEnv *env, jobject self, jstring key, jobjectArray kv) {
	Line line = {NULL, 0, 0};
	append(&line, "logMultiTagsEvent(");
	arg(env, &line, key);
	jsize n = kv == NULL ? 0 : (*env)->GetArrayLength(env, kv);
	for (jsize i = 0; i < n; ++i) {
		arg(env, &line, (*env)->GetObjectArrayElement(env, kv, i));
	}
	save(env, &line);
}

JNIEXPORT void JNICALL ADAPTER(beginEvent__Landroid_content_Context_2Ljava_lang_String_2)(JNIEnv *env, jobject self,
		jobject context, jstring key) {
	record(env, "beginEvent", 1, key);
}

JNIEXPORT void JNICALL ADAPTER(beginEvent__Landroid_content_Context_2Ljava_lang_String_2Ljava_lang_String_2)(
		JNIEnv *env, jobject self, jobject context, jstring key, jstring label) {
	record(env, "beginEvent", 2, key, label);
}

JNIEXPORT void JNICALL ADAPTER(endEvent__Landroid_content_Context_2Ljava_lang_String_2)(JNIEnv *env, jobject self,
		jobject context, jstring key) {
	record(env, "endEvent", 1, key);
}

JNIEXPORT void JNICALL ADAPTER(endEvent__Landroid_content_Context_2Ljava_lang_String_2Ljava_lang_String_2)(
		JNIEnv *env, jobject self, jobject context, jstring key, jstring label) {
	record(env, "endEvent", 2, key, label);
}

JNIEXPORT void JNICALL ADAPTER(setProxy)(JNIEnv *env, jobject self, jstring proxy) {
	record(env, "setProxy", 1, proxy);
}

JNIEXPORT void JNICALL ADAPTER(nativeSetChannel)(JNIEnv *env, jobject self, jstring channel) {
	record(env, "setChannel", 1, channel);
}

JNIEXPORT void JNICALL ADAPTER(nativeStartWithAppKey)(JNIEnv *env, jobject self, jobject context, jstring appkey,
		jint reportPolicy) {
	record(env, "startWithAppKey", 2, appkey, number(env, reportPolicy));
	call(env, "yodo1AnalyticsDidInitilize");
}

JNIEXPORT void JNICALL ADAPTER(onStartSession)(JNIEnv *env, jobject self, jstring appkey, jint reportPolicy) {
	record(env, "onStartSession", 2, appkey, number(env, reportPolicy));
}

JNIEXPORT void JNICALL ADAPTER(onEndSession)(JNIEnv *env, jobject self, jobject context) {
	record(env, "onEndSession", 0);
	call(env, "yodo1AnalyticsWillEnd");
}

JNIEXPORT void JNICALL ADAPTER(setDebugMode)(JNIEnv *env, jobject self, jboolean enabled) {
	record(env, "setDebugMode", 1, (*env)->NewStringUTF(env, enabled ? "true" : "false"));
}

JNIEXPORT void JNICALL ADAPTER(setAPIEnvironment)(JNIEnv *env, jobject self, jint environment) {
	record(env, "setAPIEnvironment", 1, number(env, environment));
}

JNIEXPORT void JNICALL ADAPTER(setAPIRegion)(JNIEnv *env, jobject self, jint region) {
	record(env, "setAPIRegion", 1, number(env, region));
}

/* There is no GL screen here: the caller then takes the window's drawing cache. */
JNIEXPORT jbyteArray JNICALL Java_com_drateno_sdk_yoping_tools_Tools_getGLScreenshot(JNIEnv *env, jclass tools,
		jint width, jint height) {
	return NULL;
}
