/*
 * wavio.c - sample loading and the WAV file stream of the libsoundgen stand-in (see soundgen.c).
 * Written for this project.
 *
 * Samples: plain RIFF/WAVE PCM, 16-bit, mono or stereo, any rate (WAVE_FORMAT_EXTENSIBLE with
 * 16-bit PCM is accepted too). Asset paths ("files7cffee04b571/...", FileUtils.isAssetPath) are
 * read through the AssetManager handed to Create (AssetManager.open, InputStream.read/close via
 * JNI); when there is none, or it fails, they are looked up on disk under $SOUNDGEN_ASSETS,
 * then under src/main/assets relative to the working directory. Other paths are files.
 * Decoded samples are cached by path until the next Create or Destroy.
 *
 * Stream: Open/Write/CloseAudioFileStream write a 16-bit stereo 44.1 kHz WAV file; the RIFF and
 * data sizes are fixed when the stream is closed. Format 2 (.ogg in the app) gets WAV data too,
 * as no Vorbis encoder is linked.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "soundgen.h"

#define ASSET_PREFIX "files7cffee04b571"
#define MAX_FILE (64u << 20)

static sample_t *cache;

/* ------------------------------------------------------------------ reading bytes */

static uint8_t *read_file(const char *path, size_t *len)
{
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    size_t cap = 65536, n = 0;
    uint8_t *b = malloc(cap);
    while (b) {
        if (n == cap) {
            if (cap >= MAX_FILE) { free(b); b = NULL; break; }
            uint8_t *nb = realloc(b, cap * 2);
            if (!nb) { free(b); b = NULL; break; }
            b = nb;
            cap *= 2;
        }
        size_t got = fread(b + n, 1, cap - n, f);
        if (got == 0) break;
        n += got;
    }
    fclose(f);
    *len = n;
    return b;
}

static int clear_exc(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 1; }
    return 0;
}

static uint8_t *read_asset(JNIEnv *env, jobject am, const char *path, size_t *len)
{
    if (!env || !am) return NULL;
    if ((*env)->PushLocalFrame(env, 16) != 0) { clear_exc(env); return NULL; }
    uint8_t *out = NULL;
    size_t n = 0, cap = 0;
    jobject in = NULL;
    jmethodID mread = NULL, mclose = NULL;
    jclass amc = (*env)->GetObjectClass(env, am);
    jmethodID mopen = (*env)->GetMethodID(env, amc, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    if (clear_exc(env) || !mopen) goto done;
    jstring js = (*env)->NewStringUTF(env, path);
    if (clear_exc(env) || !js) goto done;
    in = (*env)->CallObjectMethod(env, am, mopen, js);
    if (clear_exc(env) || !in) { in = NULL; goto done; }
    jclass isc = (*env)->GetObjectClass(env, in);
    mread = (*env)->GetMethodID(env, isc, "read", "([B)I");
    if (clear_exc(env)) mread = NULL;
    mclose = (*env)->GetMethodID(env, isc, "close", "()V");
    if (clear_exc(env)) mclose = NULL;
    if (!mread) goto done;
    jbyteArray buf = (*env)->NewByteArray(env, 16384);
    if (clear_exc(env) || !buf) goto done;
    int zeros = 0, ok = 1;
    for (;;) {
        jint got = (*env)->CallIntMethod(env, in, mread, buf);
        if (clear_exc(env)) { ok = 0; break; }
        if (got < 0) break;
        if (got == 0) { if (++zeros > 64) break; continue; }
        if (n + (size_t)got > MAX_FILE) { ok = 0; break; }
        if (n + (size_t)got > cap) {
            size_t nc = cap ? cap : 65536;
            while (nc < n + (size_t)got) nc *= 2;
            uint8_t *nb = realloc(out, nc);
            if (!nb) { ok = 0; break; }
            out = nb;
            cap = nc;
        }
        (*env)->GetByteArrayRegion(env, buf, 0, got, (jbyte *)(out + n));
        if (clear_exc(env)) { ok = 0; break; }
        n += (size_t)got;
    }
    if (!ok) { free(out); out = NULL; }
    else if (!out) out = malloc(1);     /* empty asset */
done:
    if (in && mclose) {
        (*env)->CallVoidMethod(env, in, mclose);
        clear_exc(env);
    }
    (*env)->PopLocalFrame(env, NULL);
    *len = n;
    return out;
}

static uint8_t *read_any(JNIEnv *env, jobject am, const char *path, size_t *len)
{
    if (strncmp(path, ASSET_PREFIX, strlen(ASSET_PREFIX)) != 0)
        return read_file(path, len);
    uint8_t *b = read_asset(env, am, path, len);
    if (b) return b;
    char buf[4096];
    const char *root = getenv("SOUNDGEN_ASSETS");
    if (root && *root) {
        snprintf(buf, sizeof buf, "%s/%s", root, path);
        if ((b = read_file(buf, len))) return b;
    }
    snprintf(buf, sizeof buf, "src/main/assets/%s", path);
    if ((b = read_file(buf, len))) return b;
    return read_file(path, len);
}

/* ------------------------------------------------------------------ WAV decoding */

static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static uint16_t le16(const uint8_t *p) { return (uint16_t)(p[0] | p[1] << 8); }

static int decode_wav(sample_t *s, const uint8_t *b, size_t len)
{
    if (len < 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4)) return 0;
    size_t pos = 12;
    int fmt_ok = 0, ch = 0, rate = 0;
    while (pos + 8 <= len) {
        uint32_t csz = le32(b + pos + 4);
        const uint8_t *c = b + pos + 8;
        size_t avail = len - pos - 8;
        if (!memcmp(b + pos, "fmt ", 4) && csz >= 16 && avail >= 16) {
            unsigned tag = le16(c), bits = le16(c + 14);
            ch = le16(c + 2);
            rate = (int)le32(c + 4);
            if (tag == 0xFFFE && csz >= 40 && avail >= 40) tag = le16(c + 24);
            fmt_ok = tag == 1 && bits == 16 && (ch == 1 || ch == 2) && rate > 0;
        } else if (!memcmp(b + pos, "data", 4) && fmt_ok) {
            size_t dsz = csz < avail ? csz : avail;
            int frames = (int)(dsz / (size_t)(2 * ch));
            int16_t *pcm = malloc((size_t)frames * ch * sizeof *pcm + 2);
            if (!pcm) return 0;
            for (size_t i = 0; i < (size_t)frames * ch; i++) pcm[i] = (int16_t)le16(c + 2 * i);
            s->pcm = pcm;
            s->channels = ch;
            s->rate = rate;
            s->frames = frames;
            return 1;
        }
        if (csz > len) break;
        pos += 8 + (size_t)csz + (csz & 1);
    }
    return 0;
}

/* Returns the cache entry for path (never NULL for a non-empty path, unless out of memory).
 * retry: decode again when an earlier attempt failed (used on loads, not on note-ons). */
sample_t *sample_get(JNIEnv *env, jobject assets, const char *path, int retry)
{
    if (!path || !*path) return NULL;
    sample_t *s;
    for (s = cache; s; s = s->next)
        if (!strcmp(s->path, path)) break;
    if (s && (s->ok || !retry)) return s;
    if (!s) {
        s = calloc(1, sizeof *s);
        if (!s) return NULL;
        s->path = strdup(path);
        if (!s->path) { free(s); return NULL; }
        s->next = cache;
        cache = s;
    }
    size_t len = 0;
    uint8_t *b = read_any(env, assets, path, &len);
    if (b) {
        s->ok = decode_wav(s, b, len);
        free(b);
    }
    return s;
}

void sample_cache_clear(void)
{
    while (cache) {
        sample_t *n = cache->next;
        free(cache->pcm);
        free(cache->path);
        free(cache);
        cache = n;
    }
}

/* ------------------------------------------------------------------ WAV stream */

static FILE *out;
static float out_level = 1.0f;
static uint32_t out_bytes;

static void put32(uint8_t *p, uint32_t v) { p[0] = (uint8_t)v; p[1] = (uint8_t)(v >> 8); p[2] = (uint8_t)(v >> 16); p[3] = (uint8_t)(v >> 24); }
static void put16(uint8_t *p, uint16_t v) { p[0] = (uint8_t)v; p[1] = (uint8_t)(v >> 8); }

static void wav_header(uint8_t *h, uint32_t data)
{
    memcpy(h, "RIFF", 4); put32(h + 4, 36 + data); memcpy(h + 8, "WAVE", 4);
    memcpy(h + 12, "fmt ", 4); put32(h + 16, 16); put16(h + 20, 1); put16(h + 22, 2);
    put32(h + 24, SG_RATE); put32(h + 28, SG_RATE * 4); put16(h + 32, 4); put16(h + 34, 16);
    memcpy(h + 36, "data", 4); put32(h + 40, data);
}

int stream_is_open(void) { return out != NULL; }

int stream_open(int format, const char *name, float level)
{
    (void)format;
    if (out) stream_close();
    if (!name || !*name) return 0;
    out = fopen(name, "wb");
    if (!out) return 0;
    out_level = level;
    out_bytes = 0;
    uint8_t h[44];
    wav_header(h, 0);
    fwrite(h, 1, 44, out);
    return 1;
}

void stream_write(const int16_t *lr, int frames)
{
    if (!out || frames <= 0) return;
    uint8_t buf[4096];
    size_t n = 0;
    for (int i = 0; i < frames * 2; i++) {
        float v = lr[i] * out_level;
        int x = (int)(v < 0 ? v - 0.5f : v + 0.5f);
        if (x > 32767) x = 32767;
        if (x < -32768) x = -32768;
        put16(buf + n, (uint16_t)(int16_t)x);
        n += 2;
        if (n == sizeof buf) { fwrite(buf, 1, n, out); out_bytes += (uint32_t)n; n = 0; }
    }
    if (n) { fwrite(buf, 1, n, out); out_bytes += (uint32_t)n; }
}

void stream_close(void)
{
    if (!out) return;
    uint8_t h[44];
    wav_header(h, out_bytes);
    if (fseek(out, 0, SEEK_SET) == 0) fwrite(h, 1, 44, out);
    fclose(out);
    out = NULL;
}
