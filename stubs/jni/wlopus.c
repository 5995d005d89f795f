/*
 * Stand-in for the native library libwlopus.so: a small JNI shim that gives
 * com.quanemex.jack.opus.OpusCodec its native methods over Debian's libopus (libopus-dev).
 * Built into target/native/ by the Maven build; the tests find it through java.library.path.
 */
#include <jni.h>
#include <opus/opus.h>
#include <stdint.h>

#define FN(name) Java_com_quanemex_jack_opus_OpusCodec_##name

/* A ctl request with one int argument (the SET requests); others are not supported. */
static int int_arg(JNIEnv *env, jobjectArray args, opus_int32 *out) {
    if (args == NULL || (*env)->GetArrayLength(env, args) < 1) return 0;
    jobject o = (*env)->GetObjectArrayElement(env, args, 0);
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    if (o == NULL || !(*env)->IsInstanceOf(env, o, integer)) return 0;
    *out = (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, integer, "intValue", "()I"));
    return 1;
}

JNIEXPORT jlong JNICALL FN(opusEncoderCreate)(JNIEnv *env, jobject self, jint rate, jint channels, jint app) {
    int err;
    OpusEncoder *st = opus_encoder_create(rate, channels, app, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) st : 0;
}

JNIEXPORT jint JNICALL FN(opusEncode)(JNIEnv *env, jobject self, jlong st, jshortArray pcm, jint frameSize,
                                      jbyteArray out, jint outLen) {
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *data = (*env)->GetByteArrayElements(env, out, NULL);
    int n = opus_encode((OpusEncoder *) (intptr_t) st, in, frameSize, (unsigned char *) data, outLen);
    (*env)->ReleaseByteArrayElements(env, out, data, 0);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL FN(opusEncoderCtl)(JNIEnv *env, jobject self, jlong st, jint req, jobjectArray args) {
    opus_int32 v;
    if (!int_arg(env, args, &v)) return OPUS_UNIMPLEMENTED;
    return opus_encoder_ctl((OpusEncoder *) (intptr_t) st, req, v);
}

JNIEXPORT void JNICALL FN(opusEncoderDestroy)(JNIEnv *env, jobject self, jlong st) {
    opus_encoder_destroy((OpusEncoder *) (intptr_t) st);
}

JNIEXPORT jlong JNICALL FN(opusDecoderCreate)(JNIEnv *env, jobject self, jint rate, jint channels) {
    int err;
    OpusDecoder *st = opus_decoder_create(rate, channels, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) st : 0;
}

JNIEXPORT jint JNICALL FN(opusDecode)(JNIEnv *env, jobject self, jlong st, jbyteArray in, jint inLen,
                                      jshortArray pcm, jint frameSize, jint fec) {
    jbyte *data = in == NULL ? NULL : (*env)->GetByteArrayElements(env, in, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    int n = opus_decode((OpusDecoder *) (intptr_t) st, (const unsigned char *) data, data ? inLen : 0,
                        out, frameSize, fec);
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    if (data != NULL) (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL FN(opusDecoderCtl)(JNIEnv *env, jobject self, jlong st, jint req, jobjectArray args) {
    opus_int32 v;
    if (!int_arg(env, args, &v)) return OPUS_UNIMPLEMENTED;
    return opus_decoder_ctl((OpusDecoder *) (intptr_t) st, req, v);
}

JNIEXPORT void JNICALL FN(opusDecoderDestroy)(JNIEnv *env, jobject self, jlong st) {
    opus_decoder_destroy((OpusDecoder *) (intptr_t) st);
}
