/*
 * JNI part of yuku.vorbislib.VorbisEncoder: Ogg Vorbis encoding over libvorbisenc, libvorbis and libogg.
 *
 * Protocol:
 *  - init(sampleRate, channelCount, quality, header, headerSize) returns a jlong. The upper 32 bits hold the
 *    handle (1..MAX_ENCODERS, 0 on failure), the lower 32 bits the result: >= 0 is the number of header bytes
 *    (the Ogg pages of the three Vorbis header packets) written into header, < 0 is an error.
 *  - encode_block(handle, buf, off, len, out, outCapacity): len is the total count of interleaved 16-bit samples.
 *    Returns the number of Ogg page bytes written into out (>= 0). Bytes that do not fit stay pending in the
 *    encoder and come out first on the next call.
 *  - encode_last(handle, out, outCapacity): ends the stream, returns the remaining page bytes (the last page has
 *    the EOS flag) and frees the encoder. Should they not all fit, the encoder stays until further encode_last
 *    calls have drained them.
 */

#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <ogg/ogg.h>
#include <vorbis/codec.h>
#include <vorbis/vorbisenc.h>

#define MAX_ENCODERS 32

#define ERR_NO_SLOT (-1)
#define ERR_HEADER_TOO_BIG (-2)
#define ERR_NO_MEMORY (-3)
#define ERR_BAD_ARGS (-4)

typedef struct {
	int used;
	int channels;
	int ended; /* vorbis_analysis_wrote(0) done */
	ogg_stream_state os;
	vorbis_info vi;
	vorbis_comment vc;
	vorbis_dsp_state vd;
	vorbis_block vb;
	/* page bytes produced but not yet handed to Java */
	unsigned char *pending;
	size_t pending_len;
	size_t pending_cap;
} encoder_t;

static encoder_t encoders[MAX_ENCODERS + 1]; /* index 0 is never used */
static pthread_mutex_t encoders_lock = PTHREAD_MUTEX_INITIALIZER;
static int seeded;

static encoder_t *get_encoder(jint handle) {
	if (handle < 1 || handle > MAX_ENCODERS || !encoders[handle].used) return NULL;
	return &encoders[handle];
}

static int alloc_slot(int *serial) {
	int i, res = 0;
	pthread_mutex_lock(&encoders_lock);
	if (!seeded) {
		srand((unsigned) time(NULL));
		seeded = 1;
	}
	for (i = 1; i <= MAX_ENCODERS; i++) {
		if (!encoders[i].used) {
			memset(&encoders[i], 0, sizeof(encoder_t));
			encoders[i].used = 1;
			res = i;
			break;
		}
	}
	*serial = rand();
	pthread_mutex_unlock(&encoders_lock);
	return res;
}

static void free_slot(encoder_t *e) {
	pthread_mutex_lock(&encoders_lock);
	free(e->pending);
	memset(e, 0, sizeof(encoder_t));
	pthread_mutex_unlock(&encoders_lock);
}

static jlong pack(int handle, int ret) {
	return (jlong) (((unsigned long long) (unsigned int) handle << 32) | (unsigned int) ret);
}

/* appends one page to the pending bytes; returns 0 or ERR_NO_MEMORY */
static int append_page(encoder_t *e, const ogg_page *og) {
	size_t need = e->pending_len + og->header_len + og->body_len;
	if (need > e->pending_cap) {
		size_t cap = e->pending_cap ? e->pending_cap : 65536;
		unsigned char *p;
		while (cap < need) cap *= 2;
		p = realloc(e->pending, cap);
		if (!p) return ERR_NO_MEMORY;
		e->pending = p;
		e->pending_cap = cap;
	}
	memcpy(e->pending + e->pending_len, og->header, og->header_len);
	e->pending_len += og->header_len;
	memcpy(e->pending + e->pending_len, og->body, og->body_len);
	e->pending_len += og->body_len;
	return 0;
}

/* moves as many pending bytes as fit into out; returns their count */
static jint drain(JNIEnv *env, encoder_t *e, jbyteArray out, jint outCapacity) {
	size_t n = e->pending_len;
	jsize outLen;
	if (out == NULL || outCapacity <= 0) return 0;
	outLen = (*env)->GetArrayLength(env, out);
	if (outCapacity > outLen) outCapacity = outLen;
	if (n > (size_t) outCapacity) n = (size_t) outCapacity;
	if (n == 0) return 0;
	(*env)->SetByteArrayRegion(env, out, 0, (jsize) n, (const jbyte *) e->pending);
	memmove(e->pending, e->pending + n, e->pending_len - n);
	e->pending_len -= n;
	return (jint) n;
}

/* runs the analysis on every complete block and collects the finished pages; returns 1 once the EOS page is out */
static int pump(encoder_t *e) {
	ogg_packet op;
	ogg_page og;
	int eos = 0;
	while (vorbis_analysis_blockout(&e->vd, &e->vb) == 1) {
		vorbis_analysis(&e->vb, NULL);
		vorbis_bitrate_addblock(&e->vb);
		while (vorbis_bitrate_flushpacket(&e->vd, &op)) {
			ogg_stream_packetin(&e->os, &op);
			while (!eos && ogg_stream_pageout(&e->os, &og)) {
				append_page(e, &og);
				if (ogg_page_eos(&og)) eos = 1;
			}
		}
	}
	return eos;
}

static void clear_encoder(encoder_t *e) {
	ogg_stream_clear(&e->os);
	vorbis_block_clear(&e->vb);
	vorbis_dsp_clear(&e->vd);
	vorbis_comment_clear(&e->vc);
	vorbis_info_clear(&e->vi);
	free_slot(e);
}

JNIEXPORT jlong JNICALL Java_yuku_vorbislib_VorbisEncoder_init(JNIEnv *env, jobject thiz, jint sampleRate, jint channelCount, jfloat quality, jbyteArray vorbisHeader, jint vorbisHeaderSize) {
	ogg_packet header, header_comm, header_code;
	ogg_page og;
	int serial, ret, written = 0;
	int handle;
	encoder_t *e;

	if (vorbisHeader == NULL || channelCount < 1 || sampleRate < 1) return pack(0, ERR_BAD_ARGS);
	if (vorbisHeaderSize > (*env)->GetArrayLength(env, vorbisHeader)) vorbisHeaderSize = (*env)->GetArrayLength(env, vorbisHeader);

	handle = alloc_slot(&serial);
	if (handle == 0) return pack(0, ERR_NO_SLOT);
	e = &encoders[handle];
	e->channels = channelCount;

	if (quality < -0.1f) quality = -0.1f;
	if (quality > 1.0f) quality = 1.0f;

	vorbis_info_init(&e->vi);
	ret = vorbis_encode_init_vbr(&e->vi, channelCount, sampleRate, quality);
	if (ret != 0) {
		vorbis_info_clear(&e->vi);
		free_slot(e);
		return pack(0, ret < 0 ? ret : ERR_BAD_ARGS);
	}

	vorbis_comment_init(&e->vc);
	vorbis_analysis_init(&e->vd, &e->vi);
	vorbis_block_init(&e->vd, &e->vb);
	ogg_stream_init(&e->os, serial);

	vorbis_analysis_headerout(&e->vd, &e->vc, &header, &header_comm, &header_code);
	ogg_stream_packetin(&e->os, &header);
	ogg_stream_packetin(&e->os, &header_comm);
	ogg_stream_packetin(&e->os, &header_code);

	/* the flush makes the audio data start on a fresh page */
	while (ogg_stream_flush(&e->os, &og)) {
		if (written + og.header_len + og.body_len > vorbisHeaderSize) {
			clear_encoder(e);
			return pack(0, ERR_HEADER_TOO_BIG);
		}
		(*env)->SetByteArrayRegion(env, vorbisHeader, written, (jsize) og.header_len, (const jbyte *) og.header);
		written += og.header_len;
		(*env)->SetByteArrayRegion(env, vorbisHeader, written, (jsize) og.body_len, (const jbyte *) og.body);
		written += og.body_len;
	}

	return pack(handle, written);
}

JNIEXPORT jint JNICALL Java_yuku_vorbislib_VorbisEncoder_encode_1block(JNIEnv *env, jobject thiz, jint handle, jshortArray buf, jint off, jint len, jbyteArray out, jint outCapacity) {
	encoder_t *e = get_encoder(handle);
	jsize bufLen;
	int frames, ch, i, c;
	if (e == NULL) return 0;
	if (e->ended) return drain(env, e, out, outCapacity);

	bufLen = buf ? (*env)->GetArrayLength(env, buf) : 0;
	if (off < 0) off = 0;
	if (len < 0 || off > bufLen) len = 0;
	if (len > bufLen - off) len = bufLen - off;

	ch = e->channels;
	frames = len / ch;
	/* vorbis_analysis_wrote(0) would mean end of stream, so an empty block writes nothing */
	if (frames > 0) {
		float **buffer = vorbis_analysis_buffer(&e->vd, frames);
		jshort *pcm = (*env)->GetPrimitiveArrayCritical(env, buf, NULL);
		if (pcm == NULL) return drain(env, e, out, outCapacity);
		for (i = 0; i < frames; i++) {
			const jshort *s = pcm + off + i * ch;
			for (c = 0; c < ch; c++) {
				buffer[c][i] = s[c] / 32768.f;
			}
		}
		(*env)->ReleasePrimitiveArrayCritical(env, buf, pcm, JNI_ABORT);
		vorbis_analysis_wrote(&e->vd, frames);
		pump(e);
	}

	return drain(env, e, out, outCapacity);
}

JNIEXPORT jint JNICALL Java_yuku_vorbislib_VorbisEncoder_encode_1last(JNIEnv *env, jobject thiz, jint handle, jbyteArray out, jint outCapacity) {
	encoder_t *e = get_encoder(handle);
	ogg_page og;
	jint n;
	if (e == NULL) return 0;

	if (!e->ended) {
		e->ended = 1;
		vorbis_analysis_wrote(&e->vd, 0);
		if (!pump(e)) {
			while (ogg_stream_flush(&e->os, &og)) {
				append_page(e, &og);
				if (ogg_page_eos(&og)) break;
			}
		}
	}

	n = drain(env, e, out, outCapacity);
	if (e->pending_len == 0) clear_encoder(e);
	return n;
}
