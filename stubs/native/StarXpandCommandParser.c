/*
 * Stand-in for the native library libStarXpandCommandParser: its JNI functions a (render a command
 * into printer bytes) and b (fill a template with field data) call back into the Kotlin renderer
 * com.starmicronics.stubs.StarXpandCommandRenderer (stubs/java), whose errors pass on as thrown.
 */
#include <jni.h>

static jobject forward(JNIEnv *env, const char *name, const char *signature, jstring x, jstring y, jstring z) {
    jclass renderer = (*env)->FindClass(env, "com/starmicronics/stubs/StarXpandCommandRenderer");
    if (renderer == NULL) return NULL;
    jmethodID method = (*env)->GetStaticMethodID(env, renderer, name, signature);
    if (method == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, renderer, method, x, y, z);
}

JNIEXPORT jbyteArray JNICALL Java_com_starmicronics_stario10_internal_starxpandcommand_StarXpandCommandParser_a(
        JNIEnv *env, jobject self, jstring command, jstring emulation, jstring model) {
    return forward(env, "render", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)[B", command, emulation, model);
}

JNIEXPORT jobject JNICALL Java_com_starmicronics_stario10_internal_starxpandcommand_StarXpandCommandParser_b(
        JNIEnv *env, jobject self, jstring template, jstring fieldData) {
    return forward(env, "fill",
        "(Ljava/lang/String;Ljava/lang/String;)Lcom/starmicronics/stario10/internal/starxpandcommand/CommandResult;",
        template, fieldData, NULL);
}
