/*
 * JNI for com.syrodex.poc.codecs.OPUS on libopus: 8 kHz mono. With VBR off every frame of one
 * encoder has the same size, so the two halves of an RTP packet are equal.
 */
#include <jni.h>
#include <stdint.h>
#include <opus/opus.h>

#define RATE 8000
#define RTP_HEADER 12
#define PART_SAMPLES 160
#define MAX_BYTES 1500

JNIEXPORT jlong JNICALL Java_com_syrodex_poc_codecs_OPUS_initEncoder(JNIEnv *env, jclass cls,
		jboolean vbr, jint vbr_rate, jint complexity) {
	int err;
	OpusEncoder *enc = opus_encoder_create(RATE, 1, OPUS_APPLICATION_VOIP, &err);
	if (err != OPUS_OK)
		return 0;
	opus_encoder_ctl(enc, OPUS_SET_VBR(vbr ? 1 : 0));
	if (vbr_rate > 0)
		opus_encoder_ctl(enc, OPUS_SET_BITRATE(vbr_rate));
	if (complexity >= 0 && complexity <= 10)
		opus_encoder_ctl(enc, OPUS_SET_COMPLEXITY(complexity));
	return (jlong) (intptr_t) enc;
}

/* Encodes pcm_sz samples of pcm into frame[0..]; returns the byte count, or a negative error. */
JNIEXPORT jint JNICALL Java_com_syrodex_poc_codecs_OPUS_encoder(JNIEnv *env, jclass cls,
		jlong h, jshortArray pcm, jint pcm_sz, jbyteArray frame, jint bitrate) {
	OpusEncoder *enc = (OpusEncoder *) (intptr_t) h;
	opus_int16 in[960];
	unsigned char out[MAX_BYTES];
	jsize cap = (*env)->GetArrayLength(env, frame);
	int n;
	if (!enc || pcm_sz <= 0 || pcm_sz > 960 || pcm_sz > (*env)->GetArrayLength(env, pcm))
		return OPUS_BAD_ARG;
	if (bitrate > 0)
		opus_encoder_ctl(enc, OPUS_SET_BITRATE(bitrate));
	(*env)->GetShortArrayRegion(env, pcm, 0, pcm_sz, in);
	n = opus_encode(enc, in, pcm_sz, out, cap < MAX_BYTES ? cap : MAX_BYTES);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, frame, 0, n, (jbyte *) out);
	return n;
}

JNIEXPORT void JNICALL Java_com_syrodex_poc_codecs_OPUS_freeEncoder(JNIEnv *env, jclass cls, jlong h) {
	if (h)
		opus_encoder_destroy((OpusEncoder *) (intptr_t) h);
}

JNIEXPORT jlong JNICALL Java_com_syrodex_poc_codecs_OPUS_initDecoder(JNIEnv *env, jclass cls) {
	int err;
	OpusDecoder *dec = opus_decoder_create(RATE, 1, &err);
	return err == OPUS_OK ? (jlong) (intptr_t) dec : 0;
}

/*
 * Decodes part `part` of an RTP packet, the len bytes at 12 + part * len, into lin at
 * part * 160; returns the sample count, or a negative error.
 */
JNIEXPORT jint JNICALL Java_com_syrodex_poc_codecs_OPUS_decoder(JNIEnv *env, jclass cls,
		jlong h, jbyteArray packet, jint len, jshortArray lin, jint part, jboolean fec) {
	OpusDecoder *dec = (OpusDecoder *) (intptr_t) h;
	unsigned char in[MAX_BYTES];
	opus_int16 out[PART_SAMPLES];
	int off = RTP_HEADER + part * len;
	int n;
	if (!dec || len <= 0 || len > MAX_BYTES || part < 0
			|| off + len > (*env)->GetArrayLength(env, packet)
			|| (part + 1) * PART_SAMPLES > (*env)->GetArrayLength(env, lin))
		return OPUS_BAD_ARG;
	(*env)->GetByteArrayRegion(env, packet, off, len, (jbyte *) in);
	n = opus_decode(dec, in, len, out, PART_SAMPLES, fec ? 1 : 0);
	if (n > 0)
		(*env)->SetShortArrayRegion(env, lin, part * PART_SAMPLES, n, out);
	return n;
}

JNIEXPORT void JNICALL Java_com_syrodex_poc_codecs_OPUS_freeDecoder(JNIEnv *env, jclass cls, jlong h) {
	if (h)
		opus_decoder_destroy((OpusDecoder *) (intptr_t) h);
}
