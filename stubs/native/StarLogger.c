/*
 * Stand-in for the native library libStarLogger: initFromJni prepares the log file StarIO10.log in
 * the given directory (made if missing), setHeaderFromJni writes the header into it and
 * logFromJni appends a time-stamped line. Plain C file I/O, one lock around each write.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

static char path[4096];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void append(JNIEnv *env, jstring text, int stamped) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    if (chars == NULL) return;
    pthread_mutex_lock(&lock);
    FILE *file = path[0] ? fopen(path, "a") : NULL;
    if (file != NULL) {
        if (stamped) {
            struct timespec now;
            struct tm local;
            char stamp[32];
            clock_gettime(CLOCK_REALTIME, &now);
            strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime_r(&now.tv_sec, &local));
            fprintf(file, "%s.%03ld ", stamp, now.tv_nsec / 1000000);
        }
        fprintf(file, "%s\n", chars);
        fclose(file);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_starmicronics_starlogger_StarLogger_initFromJni(JNIEnv *env, jobject self, jstring directory) {
    const char *chars = (*env)->GetStringUTFChars(env, directory, NULL);
    if (chars == NULL) return;
    pthread_mutex_lock(&lock);
    char dir[sizeof path];
    snprintf(dir, sizeof dir, "%s", chars);
    /* Makes each missing directory of the path in turn. */
    for (char *slash = strchr(dir + 1, '/'); ; slash = strchr(slash + 1, '/')) {
        if (slash != NULL) *slash = '\0';
        if (mkdir(dir, 0777) != 0 && errno != EEXIST) break;
        if (slash == NULL) break;
        *slash = '/';
    }
    snprintf(path, sizeof path, "%s/StarIO10.log", chars);
    FILE *file = fopen(path, "a");
    if (file != NULL) fclose(file);
    else path[0] = '\0';
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, directory, chars);
}

JNIEXPORT void JNICALL Java_com_starmicronics_starlogger_StarLogger_setHeaderFromJni(JNIEnv *env, jobject self, jstring header) {
    append(env, header, 0);
}

JNIEXPORT void JNICALL Java_com_starmicronics_starlogger_StarLogger_logFromJni(JNIEnv *env, jobject self, jstring message) {
    append(env, message, 1);
}
