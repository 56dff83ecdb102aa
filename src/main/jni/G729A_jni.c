/*
 * JNI for com.syrodex.poc.codecs.G729A on bcg729: each frame is 80 samples (10 ms at 8 kHz)
 * and 10 bytes.
 */
#include <jni.h>
#include <stdint.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>

#define FRAME_SAMPLES 80
#define FRAME_BYTES 10

JNIEXPORT jlong JNICALL Java_com_syrodex_poc_codecs_G729A_initEncoder(JNIEnv *env, jclass cls) {
	return (jlong) (intptr_t) initBcg729EncoderChannel(0);
}

/* Encodes `frames` frames of lin, from offset, into encoded[0..frames * 10]. */
JNIEXPORT void JNICALL Java_com_syrodex_poc_codecs_G729A_encoder(JNIEnv *env, jclass cls,
		jlong h, jshortArray lin, jint offset, jbyteArray encoded, jint frames) {
	bcg729EncoderChannelContextStruct *enc = (bcg729EncoderChannelContextStruct *) (intptr_t) h;
	int16_t in[FRAME_SAMPLES];
	uint8_t out[FRAME_BYTES];
	uint8_t n;
	int i;
	if (!enc || offset < 0 || frames < 0
			|| offset + frames * FRAME_SAMPLES > (*env)->GetArrayLength(env, lin)
			|| frames * FRAME_BYTES > (*env)->GetArrayLength(env, encoded))
		return;
	for (i = 0; i < frames; i++) {
		(*env)->GetShortArrayRegion(env, lin, offset + i * FRAME_SAMPLES, FRAME_SAMPLES, in);
		bcg729Encoder(enc, in, out, &n);
		(*env)->SetByteArrayRegion(env, encoded, i * FRAME_BYTES, FRAME_BYTES, (jbyte *) out);
	}
}

JNIEXPORT void JNICALL Java_com_syrodex_poc_codecs_G729A_freeEncoder(JNIEnv *env, jclass cls, jlong h) {
	if (h)
		closeBcg729EncoderChannel((bcg729EncoderChannelContextStruct *) (intptr_t) h);
}

JNIEXPORT jlong JNICALL Java_com_syrodex_poc_codecs_G729A_initDecoder(JNIEnv *env, jclass cls) {
	return (jlong) (intptr_t) initBcg729DecoderChannel();
}

/* Decodes `frames` frames of encoded[0..frames * 10] into lin[0..frames * 80]. */
JNIEXPORT void JNICALL Java_com_syrodex_poc_codecs_G729A_decoder(JNIEnv *env, jclass cls,
		jlong h, jbyteArray encoded, jshortArray lin, jint frames) {
	bcg729DecoderChannelContextStruct *dec = (bcg729DecoderChannelContextStruct *) (intptr_t) h;
	uint8_t in[FRAME_BYTES];
	int16_t out[FRAME_SAMPLES];
	int i;
	if (!dec || frames < 0
			|| frames * FRAME_BYTES > (*env)->GetArrayLength(env, encoded)
			|| frames * FRAME_SAMPLES > (*env)->GetArrayLength(env, lin))
		return;
	for (i = 0; i < frames; i++) {
		(*env)->GetByteArrayRegion(env, encoded, i * FRAME_BYTES, FRAME_BYTES, (jbyte *) in);
		bcg729Decoder(dec, in, FRAME_BYTES, 0, 0, 0, out);
		(*env)->SetShortArrayRegion(env, lin, i * FRAME_SAMPLES, FRAME_SAMPLES, out);
	}
}

JNIEXPORT void JNICALL Java_com_syrodex_poc_codecs_G729A_freeDecoder(JNIEnv *env, jclass cls, jlong h) {
	if (h)
		closeBcg729DecoderChannel((bcg729DecoderChannelContextStruct *) (intptr_t) h);
}
