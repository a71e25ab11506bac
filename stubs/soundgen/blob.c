/*
 * blob.c - byte layouts of the libsoundgen stand-in (see soundgen.c for what the stand-in is).
 * Written for this project. Reads and writes, little-endian, the structures the Java wrappers in
 * com.sellavo.seqvence.audioprocess parse: SongFile (with EventHeader, VoiceState, ParamState,
 * TrackEntry), EffectState and MixerState. Strings are an int32 byte length and UTF-8 bytes,
 * -1 for null (audioprocess/StringCodec.java). Every read is bounds-checked: a short or
 * inconsistent buffer sets r->err and the caller drops the rest of its block.
 */
#include <stdlib.h>
#include <string.h>
#include "soundgen.h"

/* ------------------------------------------------------------------ reader */

size_t rd_left(rd_t *r) { return r->err || r->pos >= r->end ? 0 : r->end - r->pos; }

static int rd_need(rd_t *r, size_t n)
{
    if (r->err || r->pos > r->end || r->end - r->pos < n) { r->err = 1; return 0; }
    return 1;
}

int32_t rd_i32(rd_t *r)
{
    if (!rd_need(r, 4)) return 0;
    const uint8_t *p = r->b + r->pos;
    r->pos += 4;
    return (int32_t)((uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24);
}

int32_t rd_peek_i32(rd_t *r)
{
    size_t at = r->pos;
    int32_t v = rd_i32(r);
    if (!r->err) r->pos = at;
    return v;
}

int64_t rd_i64(rd_t *r)
{
    uint32_t lo = (uint32_t)rd_i32(r);
    uint32_t hi = (uint32_t)rd_i32(r);
    return (int64_t)((uint64_t)hi << 32 | lo);
}

float rd_f32(rd_t *r)
{
    int32_t v = rd_i32(r);
    float f;
    memcpy(&f, &v, 4);
    return f;
}

void rd_skip(rd_t *r, size_t n)
{
    if (rd_need(r, n)) r->pos += n;
}

char *rd_str(rd_t *r)
{
    int32_t n = rd_i32(r);
    if (r->err || n < 0) return NULL;
    if (!rd_need(r, (size_t)n)) return NULL;
    char *s = malloc((size_t)n + 1);
    if (!s) { r->err = 1; return NULL; }
    memcpy(s, r->b + r->pos, (size_t)n);
    s[n] = 0;
    r->pos += (size_t)n;
    return s;
}

/* a count that must be sane and whose items need at least min_item bytes each */
static int rd_count(rd_t *r, size_t min_item)
{
    int32_t n = rd_i32(r);
    if (r->err) return 0;
    if (n < 0) return 0;            /* Java readers treat <= 0 as empty */
    if (n > SG_MAXLIST || (size_t)n * min_item > rd_left(r)) { r->err = 1; return 0; }
    return n;
}

/* ------------------------------------------------------------------ writer */

static void wr_room(wr_t *w, size_t n)
{
    if (w->err) return;
    if (w->pos + n <= w->cap) return;
    size_t cap = w->cap ? w->cap : 256;
    while (cap < w->pos + n) cap *= 2;
    uint8_t *b = realloc(w->b, cap);
    if (!b) { w->err = 1; return; }
    w->b = b;
    w->cap = cap;
}

void wr_bytes(wr_t *w, const void *p, size_t n)
{
    wr_room(w, n);
    if (w->err) return;
    memcpy(w->b + w->pos, p, n);
    w->pos += n;
}

void wr_i32(wr_t *w, int32_t v)
{
    uint8_t b[4] = { (uint8_t)v, (uint8_t)(v >> 8), (uint8_t)(v >> 16), (uint8_t)(v >> 24) };
    wr_bytes(w, b, 4);
}

void wr_i64(wr_t *w, int64_t v)
{
    wr_i32(w, (int32_t)(uint32_t)((uint64_t)v & 0xffffffffu));
    wr_i32(w, (int32_t)(uint32_t)((uint64_t)v >> 32));
}

void wr_f32(wr_t *w, float f)
{
    int32_t v;
    memcpy(&v, &f, 4);
    wr_i32(w, v);
}

void wr_str(wr_t *w, const char *s)
{
    if (!s) { wr_i32(w, -1); return; }
    size_t n = strlen(s);
    wr_i32(w, (int32_t)n);
    wr_bytes(w, s, n);
}

void wr_patch_i32(wr_t *w, size_t at, int32_t v)
{
    if (w->err || at + 4 > w->pos) return;
    w->b[at] = (uint8_t)v; w->b[at + 1] = (uint8_t)(v >> 8);
    w->b[at + 2] = (uint8_t)(v >> 16); w->b[at + 3] = (uint8_t)(v >> 24);
}

void wr_free(wr_t *w)
{
    free(w->b);
    w->b = NULL;
    w->pos = w->cap = 0;
}

/* ------------------------------------------------------------------ EventHeader */

static char *sdup(const char *s)
{
    if (!s) return NULL;
    size_t n = strlen(s);
    char *d = malloc(n + 1);
    if (d) memcpy(d, s, n + 1);
    return d;
}

void hdr_init(hdr_t *h)
{
    memset(h, 0, sizeof *h);
    h->minKey = h->maxKey = h->pitch = 72;
    h->maxVelocity = 127;
    h->bankIndex = h->programIndex = h->midiIndex = h->instrumentIndex = -1;
    h->effectIndex = h->automationIndex = h->linkIndex = -1;
}

void hdr_free(hdr_t *h)
{
    free(h->label);
    free(h->path);
    h->label = h->path = NULL;
}

void hdr_copy(hdr_t *dst, const hdr_t *src)
{
    *dst = *src;
    dst->label = sdup(src->label);
    dst->path = sdup(src->path);
}

static void hdr_read(rd_t *r, hdr_t *h)
{
    hdr_init(h);
    h->flags = rd_i64(r);
    h->startTime = rd_i32(r); h->position = rd_i32(r);
    h->minKey = rd_i32(r); h->maxKey = rd_i32(r);
    h->velocity = rd_i32(r); h->maxVelocity = rd_i32(r);
    h->pitch = rd_i32(r); h->channel = rd_i32(r); h->port = rd_i32(r);
    h->label = rd_str(r);
    h->path = rd_str(r);
    h->mode = rd_i32(r); h->bankIndex = rd_i32(r); h->programIndex = rd_i32(r);
    h->midiIndex = rd_i32(r); h->instrumentIndex = rd_i32(r); h->effectIndex = rd_i32(r);
    h->automationIndex = rd_i32(r); h->linkIndex = rd_i32(r);
}

static void hdr_write(wr_t *w, const hdr_t *h)
{
    wr_i64(w, h->flags);
    wr_i32(w, h->startTime); wr_i32(w, h->position);
    wr_i32(w, h->minKey); wr_i32(w, h->maxKey);
    wr_i32(w, h->velocity); wr_i32(w, h->maxVelocity);
    wr_i32(w, h->pitch); wr_i32(w, h->channel); wr_i32(w, h->port);
    wr_str(w, h->label);
    wr_str(w, h->path);
    wr_i32(w, h->mode); wr_i32(w, h->bankIndex); wr_i32(w, h->programIndex);
    wr_i32(w, h->midiIndex); wr_i32(w, h->instrumentIndex); wr_i32(w, h->effectIndex);
    wr_i32(w, h->automationIndex); wr_i32(w, h->linkIndex);
}

/* ------------------------------------------------------------------ SongFile */

/* the defaults SequenceBuilder.buildOutput writes into a TrackEntry */
void voice_defaults(float *p)
{
    memset(p, 0, SG_NPARAM * sizeof(float));
    p[0] = 0.01f; p[1] = 5e-5f; p[3] = 0.001f;
    p[4] = 0.01f; p[5] = 5e-5f; p[7] = 0.001f;
    p[22] = 0.9f; p[25] = -1.0f; p[29] = 0.5f;
}

void pad_free(pad_t *p)
{
    hdr_free(&p->h);
    for (int j = 0; j < p->nnotes; j++) hdr_free(&p->notes[j].h);
    free(p->notes);
    p->notes = NULL;
    p->nnotes = 0;
}

void kit_free(kit_t *k)
{
    for (int i = 0; i < k->npads; i++) pad_free(&k->pads[i]);
    free(k->pads);
    k->pads = NULL;
    k->npads = 0;
}

static const char *base_name(const char *path)
{
    if (!path) return "";
    const char *s = strrchr(path, '/');
    return s ? s + 1 : path;
}

static pad_t *kit_add_pad(kit_t *k)
{
    pad_t *p = realloc(k->pads, (size_t)(k->npads + 1) * sizeof *p);
    if (!p) return NULL;
    k->pads = p;
    p = &k->pads[k->npads++];
    memset(p, 0, sizeof *p);
    hdr_init(&p->h);
    voice_defaults(p->params);
    return p;
}

static int pad_add_note(pad_t *p, const hdr_t *h)
{
    note_t *n = realloc(p->notes, (size_t)(p->nnotes + 1) * sizeof *n);
    if (!n) return 0;
    p->notes = n;
    hdr_copy(&p->notes[p->nnotes].h, h);
    p->notes[p->nnotes].smp = NULL;
    p->nnotes++;
    return 1;
}

/*
 * SongFile: tag[8], int len (total bytes; -1 when Java-made), loopStart, loopEnd,
 * n x TrackEntry{int index, float[32]}, n x VoiceState{EventHeader, n, int[n]},
 * n x ParamState{EventHeader}. Tracks become pads holding the notes their voice ids point at;
 * notes no track points at become pads of their own.
 */
int kit_read(rd_t *r, kit_t *k)
{
    memset(k, 0, sizeof *k);
    size_t start = r->pos;
    rd_skip(r, 8);
    int32_t len = rd_i32(r);
    if (len > 0 && (len < 32 || (size_t)len > rd_left(r) + 12)) { r->err = 1; return 0; }
    k->loopStart = rd_i32(r);
    k->loopEnd = rd_i32(r);

    int ne = rd_count(r, 4 + 4 * SG_NPARAM);
    int32_t *eidx = calloc((size_t)ne + 1, sizeof *eidx);
    float *epar = calloc((size_t)ne + 1, SG_NPARAM * sizeof *epar);
    for (int i = 0; i < ne && !r->err; i++) {
        eidx[i] = rd_i32(r);
        for (int j = 0; j < SG_NPARAM; j++) epar[i * SG_NPARAM + j] = rd_f32(r);
    }

    int nt = rd_count(r, 84);
    hdr_t *th = calloc((size_t)nt + 1, sizeof *th);
    int32_t **tv = calloc((size_t)nt + 1, sizeof *tv);
    int *tn = calloc((size_t)nt + 1, sizeof *tn);
    int tread = 0;
    for (int i = 0; i < nt && !r->err; i++, tread++) {
        hdr_read(r, &th[i]);
        tn[i] = rd_count(r, 4);
        tv[i] = calloc((size_t)tn[i] + 1, sizeof **tv);
        for (int j = 0; j < tn[i] && !r->err; j++) tv[i][j] = rd_i32(r);
    }

    int nn = rd_count(r, 84);
    hdr_t *nh = calloc((size_t)nn + 1, sizeof *nh);
    char *used = calloc((size_t)nn + 1, 1);
    int nread = 0;
    for (int i = 0; i < nn && !r->err; i++, nread++) hdr_read(r, &nh[i]);

    if (!r->err && len > 0) {
        if (r->pos - start > (size_t)len) r->err = 1;
        else r->pos = start + (size_t)len;
    }

    if (!r->err) {
        for (int i = 0; i < nt; i++) {
            pad_t *p = kit_add_pad(k);
            if (!p) { r->err = 1; break; }
            hdr_copy(&p->h, &th[i]);
            for (int j = 0; j < tn[i]; j++) {
                int v = tv[i][j];
                if (v >= 0 && v < nn) { pad_add_note(p, &nh[v]); used[v] = 1; }
            }
        }
        for (int i = 0; i < nn && !r->err; i++) {
            if (used[i]) continue;
            pad_t *p = kit_add_pad(k);
            if (!p) { r->err = 1; break; }
            p->h.startTime = p->h.position = nh[i].startTime;
            p->h.flags = 1 | 2 | 0x400;
            const char *b = base_name(nh[i].label);
            const char *dot = strrchr(b, '.');
            size_t bl = dot && dot > b ? (size_t)(dot - b) : strlen(b);
            p->h.path = malloc(bl + 1);
            if (p->h.path) { memcpy(p->h.path, b, bl); p->h.path[bl] = 0; }
            pad_add_note(p, &nh[i]);
        }
        for (int i = 0; i < k->npads; i++)
            for (int e = 0; e < ne; e++)
                if (eidx[e] == k->pads[i].h.startTime) {
                    memcpy(k->pads[i].params, &epar[e * SG_NPARAM], SG_NPARAM * sizeof(float));
                    k->pads[i].has_params = 1;
                }
    }

    for (int i = 0; i < tread; i++) { hdr_free(&th[i]); }
    for (int i = 0; i < nt; i++) free(tv[i]);
    for (int i = 0; i < nread; i++) hdr_free(&nh[i]);
    free(th); free(tv); free(tn); free(nh); free(used); free(eidx); free(epar);
    if (r->err) { kit_free(k); return 0; }
    return 1;
}

static const uint8_t TAG_SONG[8] = { 's', 'm', 'p', 's', '0', '2', 0, 0 };

void kit_write(wr_t *w, const kit_t *k, int kind)
{
    size_t start = w->pos;
    wr_bytes(w, TAG_SONG, 8);
    wr_i32(w, 0);
    wr_i32(w, kind);
    wr_i32(w, k->loopEnd);
    wr_i32(w, k->npads);
    for (int i = 0; i < k->npads; i++) {
        wr_i32(w, k->pads[i].h.startTime);
        for (int j = 0; j < SG_NPARAM; j++) wr_f32(w, k->pads[i].params[j]);
    }
    wr_i32(w, k->npads);
    int vid = 0;
    for (int i = 0; i < k->npads; i++) {
        hdr_t h = k->pads[i].h;
        h.mode = kind;              /* EngineState.syncGenerators checks tracks[0].mode == loopStart */
        h.flags |= 0x800;
        hdr_write(w, &h);
        wr_i32(w, k->pads[i].nnotes);
        for (int j = 0; j < k->pads[i].nnotes; j++) wr_i32(w, vid++);
    }
    wr_i32(w, vid);
    for (int i = 0; i < k->npads; i++)
        for (int j = 0; j < k->pads[i].nnotes; j++) hdr_write(w, &k->pads[i].notes[j].h);
    wr_patch_i32(w, start + 8, (int32_t)(w->pos - start));
}

void kit_write_missing(wr_t *w)
{
    size_t start = w->pos;
    wr_bytes(w, TAG_SONG, 8);
    wr_i32(w, 0);
    wr_i32(w, -100);
    wr_i32(w, -100);
    wr_i32(w, 0);
    wr_i32(w, 0);
    wr_i32(w, 0);
    wr_patch_i32(w, start + 8, (int32_t)(w->pos - start));
}

/* ------------------------------------------------------------------ EffectState */

void fx_init(fx_t *f) { memset(f, 0, sizeof *f); }

void fx_free(fx_t *f)
{
    for (int i = 0; i < f->ns; i++) free(f->s[i]);
    f->ns = 0;
}

/*
 * tagged: tag[8], int len, ...; untagged (Java EffectState.write): int -1, ... .
 * Body: type, id, channel, position, n floats, n strings, n ints. Items past the kept maximum are
 * read and dropped.
 */
int fx_read(rd_t *r, fx_t *f, int tagged)
{
    fx_init(f);
    size_t start = r->pos;
    int32_t len = -1;
    if (tagged) { rd_skip(r, 8); len = rd_i32(r); }
    else rd_i32(r);
    if (len > 0 && (len < 36 || (size_t)len > rd_left(r) + 12)) { r->err = 1; return 0; }
    f->type = rd_i32(r); f->id = rd_i32(r); f->channel = rd_i32(r); f->position = rd_i32(r);
    int n = rd_count(r, 4);
    for (int i = 0; i < n && !r->err; i++) {
        float v = rd_f32(r);
        if (i < SG_MAXF) f->f[f->nf++] = v;
    }
    n = rd_count(r, 4);
    for (int i = 0; i < n && !r->err; i++) {
        char *s = rd_str(r);
        if (i < SG_MAXS) f->s[f->ns++] = s; else free(s);
    }
    n = rd_count(r, 4);
    for (int i = 0; i < n && !r->err; i++) {
        int32_t v = rd_i32(r);
        if (i < SG_MAXI) f->iv[f->ni++] = v;
    }
    if (!r->err && len > 0) {
        if (r->pos - start > (size_t)len) r->err = 1;
        else r->pos = start + (size_t)len;
    }
    if (r->err) { fx_free(f); return 0; }
    return 1;
}

static const uint8_t TAG_FX[8] = { 'e', 'f', 's', 't', '0', '1', 0, 0 };

void fx_write(wr_t *w, const fx_t *f)
{
    size_t start = w->pos;
    wr_bytes(w, TAG_FX, 8);
    wr_i32(w, 0);
    wr_i32(w, f->type); wr_i32(w, f->id); wr_i32(w, f->channel); wr_i32(w, f->position);
    wr_i32(w, f->nf);
    for (int i = 0; i < f->nf; i++) wr_f32(w, f->f[i]);
    wr_i32(w, f->ns);
    for (int i = 0; i < f->ns; i++) wr_str(w, f->s[i]);
    wr_i32(w, f->ni);
    for (int i = 0; i < f->ni; i++) wr_i32(w, f->iv[i]);
    wr_patch_i32(w, start + 8, (int32_t)(w->pos - start));
}

/* ------------------------------------------------------------------ MixerState */

/* volume, levels, channels{track, id, levels, effects}, ids; only volume and levels[0..3] kept */
int mix_read(rd_t *r, mix_t *m, int tagged)
{
    size_t start = r->pos;
    int32_t len = -1;
    if (tagged) { rd_skip(r, 8); len = rd_i32(r); }
    else rd_i32(r);
    if (len > 0 && (len < 24 || (size_t)len > rd_left(r) + 12)) { r->err = 1; return 0; }
    float vol = rd_f32(r);
    float lv[4] = { m->levels[0], m->levels[1], m->levels[2], m->levels[3] };
    int n = rd_count(r, 4);
    for (int i = 0; i < n && !r->err; i++) {
        float v = rd_f32(r);
        if (i < 4) lv[i] = v;
    }
    n = rd_count(r, 16);
    for (int i = 0; i < n && !r->err; i++) {
        rd_i32(r); rd_i32(r);
        int nl = rd_count(r, 4);
        rd_skip(r, (size_t)nl * 4);
        int nfx = rd_count(r, 24);
        for (int j = 0; j < nfx && !r->err; j++) {
            fx_t f;
            if (fx_read(r, &f, tagged)) fx_free(&f);
        }
    }
    n = rd_count(r, 4);
    rd_skip(r, (size_t)n * 4);
    if (!r->err && len > 0) {
        if (r->pos - start > (size_t)len) r->err = 1;
        else r->pos = start + (size_t)len;
    }
    if (r->err) return 0;
    m->volume = vol;
    memcpy(m->levels, lv, sizeof lv);
    return 1;
}
