/*
 * soundgen.h - shared declarations of the libsoundgen stand-in (see soundgen.c for what it is).
 * Written for this project; not the product's native engine.
 */
#ifndef SOUNDGEN_H
#define SOUNDGEN_H

#include <stdint.h>
#include <stddef.h>
#include <jni.h>

#define SG_RATE     44100
#define SG_MAX_ID   64      /* generator (track) ids 0..63 */
#define SG_NPARAM   32      /* VoiceParams floats per pad */
#define SG_MAXF     64      /* floats kept per parameter slot */
#define SG_MAXS     8       /* strings kept per effect state */
#define SG_MAXI     32      /* ints kept per effect state */
#define SG_MAXLIST  4096    /* sanity bound on any count read from a blob */

/* ---- decoded sample (cache-owned, lives until Create/Destroy) ---- */
typedef struct sample {
    struct sample *next;
    char *path;
    int ok;                 /* 1 = decoded */
    int channels, frames, rate;
    int16_t *pcm;           /* interleaved, channels per frame */
} sample_t;

/* ---- EventHeader (AP/EventHeader.java) ---- */
typedef struct {
    int64_t flags;
    int32_t startTime, position, minKey, maxKey, velocity, maxVelocity, pitch, channel, port;
    char *label, *path;     /* NULL = null string */
    int32_t mode, bankIndex, programIndex, midiIndex, instrumentIndex, effectIndex,
            automationIndex, linkIndex;
} hdr_t;

typedef struct { hdr_t h; sample_t *smp; } note_t;

/* one pad / voice of a sampler module: a SongFile track with its notes and TrackEntry params */
typedef struct {
    hdr_t h;
    int nnotes;
    note_t *notes;
    float params[SG_NPARAM];
    int has_params;         /* a TrackEntry was given for this pad */
} pad_t;

/* a sampler module as carried by a SongFile */
typedef struct {
    int loopStart, loopEnd; /* loopStart = kind: 0 drum kit, 1 soundfont, 2 samples; -1 keep */
    int npads;
    pad_t *pads;
} kit_t;

/* EffectState (AP/EffectState.java), also the per-slot parameter store */
typedef struct {
    int32_t type, id, channel, position;
    int nf; float f[SG_MAXF];
    int ns; char *s[SG_MAXS];
    int ni; int32_t iv[SG_MAXI];
} fx_t;

typedef struct {
    float volume;
    float levels[4];
} mix_t;

/* ---- little-endian reader / growable writer ---- */
typedef struct { const uint8_t *b; size_t pos, end; int err; } rd_t;
typedef struct { uint8_t *b; size_t pos, cap; int err; } wr_t;

int32_t rd_i32(rd_t *r);
int64_t rd_i64(rd_t *r);
float   rd_f32(rd_t *r);
void    rd_skip(rd_t *r, size_t n);
int32_t rd_peek_i32(rd_t *r);
char   *rd_str(rd_t *r);                    /* malloc'd, NULL for length < 0 */
size_t  rd_left(rd_t *r);

void wr_i32(wr_t *w, int32_t v);
void wr_i64(wr_t *w, int64_t v);
void wr_f32(wr_t *w, float v);
void wr_bytes(wr_t *w, const void *p, size_t n);
void wr_str(wr_t *w, const char *s);
void wr_patch_i32(wr_t *w, size_t at, int32_t v);
void wr_free(wr_t *w);

/* ---- structures (blob.c) ---- */
void hdr_init(hdr_t *h);
void hdr_free(hdr_t *h);
void hdr_copy(hdr_t *dst, const hdr_t *src);
void voice_defaults(float *p);
void pad_free(pad_t *p);
void kit_free(kit_t *k);
int  kit_read(rd_t *r, kit_t *k);                     /* SongFile, native or Java made */
void kit_write(wr_t *w, const kit_t *k, int kind);    /* tagged SongFile, len patched */
void kit_write_missing(wr_t *w);                      /* loopStart -100, all counts 0 */
void fx_init(fx_t *f);
void fx_free(fx_t *f);
int  fx_read(rd_t *r, fx_t *f, int tagged);
void fx_write(wr_t *w, const fx_t *f);
int  mix_read(rd_t *r, mix_t *m, int tagged);

/* ---- samples and the WAV file stream (wavio.c) ---- */
sample_t *sample_get(JNIEnv *env, jobject assets, const char *path, int retry);
void      sample_cache_clear(void);
int       stream_open(int format, const char *name, float level);
void      stream_write(const int16_t *lr, int frames);
void      stream_close(void);
int       stream_is_open(void);

#endif
