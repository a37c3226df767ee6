/*
 * Stand-in for Mertech's native driver library (libdriver_jni), built from
 * what MertechPrintScalesDriver calls. The scales are not there: it opens no
 * socket, every listed scale counts as connected, and commands that go to the
 * scales change no data. Parameters, the IP list, the language, error texts
 * and the result list are kept per handle until destroy frees it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <arpa/inet.h>

/* DriverParams ids */
enum { P_IP = 1, P_PORT = 2, P_PASSWORD = 3, P_PROTOCOL = 5, P_COMMAND_RESULTS = 292,
       P_ERROR_CODE = 293, P_LOCALIZATION = 296, P_ERROR_DESCRIPTION = 297 };
/* DriverCommands ids */
enum { C_CONNECT = 0, C_ADD_IP_TO_LIST = 79, C_CLEAR_IP_LIST = 80, C_GET_ERROR_DESCRIPTION = 81,
       C_GET_RESULT_LIST = 82, C_CHANGE_DRIVER_LANG = 90 };
/* error codes */
enum { E_OK, E_PARAM_NOT_SET, E_WRONG_IP, E_IP_LIST_EMPTY, E_NO_CONNECTION, E_UNKNOWN_LANG, E_COUNT };

static const char *eng[] = { "Success", "Parameter not set", "Wrong IP address", "IP list is empty",
                             "No connection", "Unknown language", "Unknown error" };
static const char *rus[] = { "Успешно", "Параметр не задан", "Неверный IP-адрес", "Список IP пуст",
                             "Нет соединения", "Неизвестный язык", "Неизвестная ошибка" };

typedef struct { int id; int isInt; int value; char *bytes; int len; } Param;
typedef struct { char *ip; char *port; char *password; int protocol; int connected; } Scale;
typedef struct {
    Param *params; int paramCount;
    Scale *scales; int scaleCount;
    const char **lang;
    char **results; int resultCount;
} Driver;

#define DRV ((Driver *) (intptr_t) handle)

static Param *findParam(Driver *d, int id) {
    for (int i = 0; i < d->paramCount; i++)
        if (d->params[i].id == id) return &d->params[i];
    return NULL;
}

static Param *putParam(Driver *d, int id) {
    Param *p = findParam(d, id);
    if (p) {
        free(p->bytes);
    } else {
        d->params = realloc(d->params, (d->paramCount + 1) * sizeof(Param));
        p = &d->params[d->paramCount++];
        p->id = id;
    }
    p->bytes = NULL;
    p->len = 0;
    return p;
}

static void putBytes(Driver *d, int id, const char *bytes, int len) {
    Param *p = putParam(d, id);
    p->isInt = 0;
    p->bytes = malloc(len + 1);
    memcpy(p->bytes, bytes, len);
    p->bytes[len] = 0;
    p->len = len;
}

/* the bytes of a parameter set as a string or bytes, NUL-terminated; NULL if not set so */
static const char *getText(Driver *d, int id) {
    Param *p = findParam(d, id);
    return p && !p->isInt ? p->bytes : NULL;
}

static const char *describe(Driver *d, int code) {
    return d->lang[code >= 0 && code < E_COUNT ? code : E_COUNT];
}

static void clearResults(Driver *d) {
    for (int i = 0; i < d->resultCount; i++) free(d->results[i]);
    d->resultCount = 0;
}

/* one result line per connected scale: "IP:PORT: " and the text of success */
static int answerFromScales(Driver *d) {
    const char *text = describe(d, E_OK);
    clearResults(d);
    d->results = realloc(d->results, (d->scaleCount + 1) * sizeof(char *));
    for (int i = 0; i < d->scaleCount; i++) {
        Scale *s = &d->scales[i];
        if (!s->connected) continue;
        char *line = malloc(strlen(s->ip) + strlen(s->port) + strlen(text) + 4);
        sprintf(line, "%s:%s: %s", s->ip, s->port, text);
        d->results[d->resultCount++] = line;
    }
    return d->resultCount ? E_OK : E_NO_CONNECTION;
}

static int setLanguage(Driver *d, const char *value) {
    if (value && strcmp(value, "rus") == 0) d->lang = rus;
    else if (value && strcmp(value, "eng") == 0) d->lang = eng;
    else return E_UNKNOWN_LANG;
    return E_OK;
}

static int addIp(Driver *d) {
    const char *ip = getText(d, P_IP), *port = getText(d, P_PORT), *password = getText(d, P_PASSWORD);
    struct in_addr addr;
    if (!ip || inet_pton(AF_INET, ip, &addr) != 1) return E_WRONG_IP;
    Param *protocol = findParam(d, P_PROTOCOL);
    d->scales = realloc(d->scales, (d->scaleCount + 1) * sizeof(Scale));
    Scale *s = &d->scales[d->scaleCount++];
    s->ip = strdup(ip);
    s->port = strdup(port ? port : "");
    s->password = strdup(password ? password : "");
    s->protocol = protocol && protocol->isInt ? protocol->value : 0;
    s->connected = 0;
    return E_OK;
}

static void clearIpList(Driver *d) {
    for (int i = 0; i < d->scaleCount; i++) {
        free(d->scales[i].ip);
        free(d->scales[i].port);
        free(d->scales[i].password);
    }
    d->scaleCount = 0;
}

static int connectScales(Driver *d) {
    for (int i = 0; i < d->scaleCount; i++) d->scales[i].connected = 1;
    int code = answerFromScales(d);
    return d->scaleCount ? code : E_IP_LIST_EMPTY;
}

static int getErrorDescription(Driver *d) {
    Param *code = findParam(d, P_ERROR_CODE);
    if (!code || !code->isInt) return E_PARAM_NOT_SET;
    const char *text = describe(d, code->value);
    putBytes(d, P_ERROR_DESCRIPTION, text, strlen(text));
    return E_OK;
}

static int getResultList(Driver *d) {
    int len = 0;
    for (int i = 0; i < d->resultCount; i++) len += strlen(d->results[i]) + 1;
    char *joined = calloc(len + 1, 1);
    for (int i = 0; i < d->resultCount; i++) {
        if (i) strcat(joined, "\n");
        strcat(joined, d->results[i]);
    }
    putBytes(d, P_COMMAND_RESULTS, joined, strlen(joined));
    free(joined);
    return E_OK;
}

static jstring toString(JNIEnv *env, const char *bytes, int len) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) bytes);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, cls, init, array, (*env)->NewStringUTF(env, "UTF-8"));
}

static void addToList(JNIEnv *env, jobject list, jobject value) {
    jclass cls = (*env)->GetObjectClass(env, list);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z"), value);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, value);
}

static jobject box(JNIEnv *env, const char *className, const char *signature, jvalue value) {
    jclass cls = (*env)->FindClass(env, className);
    jobject boxed = (*env)->CallStaticObjectMethodA(env, cls, (*env)->GetStaticMethodID(env, cls, "valueOf", signature), &value);
    (*env)->DeleteLocalRef(env, cls);
    return boxed;
}

JNIEXPORT jlong JNICALL Java_driver_MertechPrintScalesDriver_create(JNIEnv *env, jobject self) {
    Driver *d = calloc(1, sizeof(Driver));
    if (!d) return -1;
    d->lang = eng;
    return (jlong) (intptr_t) d;
}

JNIEXPORT jint JNICALL Java_driver_MertechPrintScalesDriver_destroy(JNIEnv *env, jobject self, jlong handle) {
    Driver *d = DRV;
    for (int i = 0; i < d->paramCount; i++) free(d->params[i].bytes);
    clearIpList(d);
    clearResults(d);
    free(d->params);
    free(d->scales);
    free(d->results);
    free(d);
    return E_OK;
}

JNIEXPORT jint JNICALL Java_driver_MertechPrintScalesDriver_executeCommand(JNIEnv *env, jobject self, jlong handle, jint command) {
    switch (command) {
        case C_ADD_IP_TO_LIST: return addIp(DRV);
        case C_CLEAR_IP_LIST: clearIpList(DRV); return E_OK;
        case C_CONNECT: return connectScales(DRV);
        case C_CHANGE_DRIVER_LANG: return setLanguage(DRV, getText(DRV, P_LOCALIZATION));
        case C_GET_ERROR_DESCRIPTION: return getErrorDescription(DRV);
        case C_GET_RESULT_LIST: return getResultList(DRV);
        default: return answerFromScales(DRV);
    }
}

JNIEXPORT jint JNICALL Java_driver_MertechPrintScalesDriver_setIntParam(JNIEnv *env, jobject self, jlong handle, jint id, jint value) {
    Param *p = putParam(DRV, id);
    p->isInt = 1;
    p->value = value;
    return E_OK;
}

JNIEXPORT jint JNICALL Java_driver_MertechPrintScalesDriver_setBytesArrayParam(JNIEnv *env, jobject self, jlong handle, jint id, jbyteArray value) {
    jsize len = (*env)->GetArrayLength(env, value);
    jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
    putBytes(DRV, id, (const char *) bytes, len);
    (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
    return E_OK;
}

JNIEXPORT jint JNICALL Java_driver_MertechPrintScalesDriver_setStringParam(JNIEnv *env, jobject self, jlong handle, jint id, jstring value) {
    jclass cls = (*env)->GetObjectClass(env, value);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, value, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    return Java_driver_MertechPrintScalesDriver_setBytesArrayParam(env, self, handle, id, bytes);
}

JNIEXPORT jint JNICALL Java_driver_MertechPrintScalesDriver_getIntParam(JNIEnv *env, jobject self, jlong handle, jint id, jobject list) {
    Param *p = findParam(DRV, id);
    if (!p || !p->isInt) return E_PARAM_NOT_SET;
    addToList(env, list, box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue) { .i = p->value }));
    return E_OK;
}

JNIEXPORT jint JNICALL Java_driver_MertechPrintScalesDriver_getStringParam(JNIEnv *env, jobject self, jlong handle, jint id, jobject list) {
    Param *p = findParam(DRV, id);
    if (!p || p->isInt) return E_PARAM_NOT_SET;
    addToList(env, list, toString(env, p->bytes, p->len));
    return E_OK;
}

JNIEXPORT jint JNICALL Java_driver_MertechPrintScalesDriver_getBytesArrayParam(JNIEnv *env, jobject self, jlong handle, jint id, jobject list) {
    Param *p = findParam(DRV, id);
    if (!p || p->isInt) return E_PARAM_NOT_SET;
    for (int i = 0; i < p->len; i++)
        addToList(env, list, box(env, "java/lang/Byte", "(B)Ljava/lang/Byte;", (jvalue) { .b = p->bytes[i] }));
    return E_OK;
}

JNIEXPORT jint JNICALL Java_driver_MertechPrintScalesDriver_changeLocale(JNIEnv *env, jobject self, jlong handle, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    int code = setLanguage(DRV, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return code;
}

JNIEXPORT jstring JNICALL Java_driver_MertechPrintScalesDriver_getErrorDescription(JNIEnv *env, jobject self, jlong handle, jint code) {
    const char *text = describe(DRV, code);
    return toString(env, text, strlen(text));
}

JNIEXPORT void JNICALL Java_driver_MertechPrintScalesDriver_getResultList(JNIEnv *env, jobject self, jlong handle, jobject list) {
    for (int i = 0; i < DRV->resultCount; i++)
        addToList(env, list, toString(env, DRV->results[i], strlen(DRV->results[i])));
}
