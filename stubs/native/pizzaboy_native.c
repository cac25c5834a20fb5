/*
 * STAND-IN for the native game core (libpizzaboy_native), which can't be had here: each native
 * method of com.privelio.pizzaboy.PizzaBoyNative prints its name and arguments. No engine work.
 */
#include <jni.h>
#include <stdio.h>

#define CALL(name) JNIEXPORT void JNICALL Java_com_privelio_pizzaboy_PizzaBoyNative_##name

CALL(init)(JNIEnv *env, jclass cls, jint width, jint height) {
    printf("PizzaBoyNative.init(%d, %d)\n", width, height);
    fflush(stdout);
}

CALL(start)(JNIEnv *env, jclass cls) {
    printf("PizzaBoyNative.start()\n");
    fflush(stdout);
}

CALL(stop)(JNIEnv *env, jclass cls) {
    printf("PizzaBoyNative.stop()\n");
    fflush(stdout);
}

CALL(update)(JNIEnv *env, jclass cls) {
    printf("PizzaBoyNative.update()\n");
    fflush(stdout);
}

CALL(touchInput)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint touched) {
    printf("PizzaBoyNative.touchInput(%.1f, %.1f, %d)\n", x, y, touched);
    fflush(stdout);
}

CALL(submitTouchInput)(JNIEnv *env, jclass cls) {
    printf("PizzaBoyNative.submitTouchInput()\n");
    fflush(stdout);
}

CALL(onTextInput)(JNIEnv *env, jclass cls, jstring text) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    printf("PizzaBoyNative.onTextInput(\"%s\")\n", chars);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

CALL(onAlertClosed)(JNIEnv *env, jclass cls, jint value) {
    printf("PizzaBoyNative.onAlertClosed(%d)\n", value);
    fflush(stdout);
}
