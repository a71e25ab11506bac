/*
 * soundgen.c - a plain stand-in for "soundgen", the native sound engine of the Seqvence sequencer
 * (loaded by com.sellavo.seqvence.audioprocess.NativeApi through System.loadLibrary("soundgen")).
 * The real engine is not part of this tree; this library was written for this project from the
 * Java side's contract (the readers and writers in com.sellavo.seqvence.audioprocess and
 * app.event) so that the app can run, play, save, load and export on a desktop JVM or under
 * Robolectric.
 *
 * What it does:
 *  - keeps sampler modules (tracks, genType 5: drum kits, soundfonts, sample sets) built from
 *    project loads (SampleEvent to slot 250 carrying an engine.dat blob) and sample/kit loads
 *    (AudioClipEvent carrying a SongFile; loopStart -100 drops the track); keeps synth/effect
 *    states (AudioEvent; slots 4..63 become genType 3 tracks) and per-slot parameters
 *    (FloatEvent), the master volume and the levels of tracks 0..3 (slot 1000);
 *  - reports its track list (ProcessorPacket / TidTable) whenever it changes and a
 *    SamplerChangedPacket for each changed module, in Process's packet buffer;
 *  - renders note on/off events into the stereo waveform, sample-accurate within the block:
 *    decoded 16-bit WAV samples (drum kits: note 36+n plays pad n, one-shot; samplers: the note
 *    whose key range covers the note, pitched from its root key, released on note-off), or a
 *    plain decaying sine tone where a track has no sample; each voice is scaled by velocity,
 *    the pad's amp and pan, the track level and the master volume;
 *  - keeps real-time pace when no file stream is open (about frames/44100 s per Process call);
 *  - answers the Get* calls from that state in the exact layouts their Java readers parse,
 *    never writing past the given size; GetEngineState's blob, sent back as a project load,
 *    restores the same tracks, parameters and mixer;
 *  - writes a 16-bit stereo 44.1 kHz WAV file through Open/Write/CloseAudioFileStream.
 * What it does not do: no synthesis beyond the sine tone, no effects (reverb, delay, EQ, sends
 * are stored and reported, not applied), no envelopes beyond a release, no OGG encoding
 * (format 2 writes WAV data), no SFZ/soundfont decoding, no sample formats other than 16-bit
 * PCM WAV.
 *
 * engine.dat format (GetEngineStateInternal; all little-endian, strings int32 length + UTF-8):
 *   tag "sgen01\0\0", int total length,
 *   int nV, nV x SongFile (tag "smps02\0\0", own length, loopStart = kind, ...),
 *   int nE, nE x EffectState (tag "efst01\0\0", own length, ...),
 *   MixerState (tag "mixr01\0\0", own length, volume, 4 levels, 0 channels, 0 ids),
 *   int nIds, ids = nV module ids, then nE parameter slots, then the ids of genType 3 tracks.
 * This is the layout AP/EngineState.read parses. A 12-byte blob (tag + length 12) is an empty
 * engine. Java-written EngineState (untagged inner states, leading int -1) is read as well.
 *
 * Threads: one mutex guards all state; Process sleeps for pacing outside it.
 */
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "soundgen.h"

#define MAXV        64
#define SLOT_MASTER 1000
#define SLOT_PROJECT 250
#define NSTRIP      64

typedef struct {
    int used, kind;
    int64_t stamp;
    kit_t kit;
    int chg;                /* 0 none, 1 subset, 2 full: SamplerChangedPacket due */
    int nsub;
    int sub[32];
} module_t;

typedef struct {
    int slot;
    int gen;                /* genType 3 track */
    int64_t stamp;
    fx_t fx;
} slot_t;

typedef struct {
    int on, slot, note, oneshot, released;
    sample_t *smp;          /* NULL: sine tone */
    double pos, step, end;
    double phase, dphase;
    float gl, gr, env, decay, rel;
    unsigned age;
} voice_t;

static struct {
    int init;
    jobject assets;
    int block;
    module_t mod[SG_MAX_ID];
    slot_t *slots;
    int nslots;
    mix_t mix;
    voice_t v[MAXV];
    unsigned age;
    int table_dirty;
    double deadline;
} E;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int64_t stamp_counter;

static const uint8_t TAG_ENGINE[8] = { 's', 'g', 'e', 'n', '0', '1', 0, 0 };
static const uint8_t TAG_MIX[8] = { 'm', 'i', 'x', 'r', '0', '1', 0, 0 };

/* ================================================================== state */

static double now_s(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec * 1e-9;
}

/* lastUpdateTime values: strictly increasing for the life of the process */
static int64_t next_stamp(void)
{
    if (stamp_counter == 0) {
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        stamp_counter = (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
    }
    return ++stamp_counter;
}

static void mix_defaults(mix_t *m)
{
    m->volume = 1.0f;
    for (int i = 0; i < 4; i++) m->levels[i] = 0.8f;
}

static void free_tracks(void)
{
    for (int i = 0; i < SG_MAX_ID; i++) {
        kit_free(&E.mod[i].kit);
        memset(&E.mod[i], 0, sizeof E.mod[i]);
    }
    for (int i = 0; i < E.nslots; i++) fx_free(&E.slots[i].fx);
    free(E.slots);
    E.slots = NULL;
    E.nslots = 0;
    memset(E.v, 0, sizeof E.v);
    mix_defaults(&E.mix);
    E.table_dirty = 1;
}

static void ensure_init(void)
{
    if (E.init) return;
    memset(&E, 0, sizeof E);
    mix_defaults(&E.mix);
    E.table_dirty = 1;
    E.init = 1;
}

static int is_strip(int slot) { return slot >= 1100 && slot < 1100 + 100 * NSTRIP && (slot - 1100) % 100 == 0; }
static int is_eq(int slot) { return slot >= 1110 && slot < 1110 + 100 * NSTRIP && (slot - 1110) % 100 == 0; }

static void slot_defaults(int slot, fx_t *f)
{
    if (is_strip(slot)) {
        float d[5] = { 0.8f, 0.5f, 0, 0, 0 };
        memcpy(f->f, d, sizeof d);
        f->nf = 5;
    } else if (is_eq(slot)) {
        f->f[0] = f->f[1] = f->f[2] = 1.0f;
        f->nf = 3;
    }
}

static slot_t *slot_find(int slot, int create)
{
    for (int i = 0; i < E.nslots; i++)
        if (E.slots[i].slot == slot) return &E.slots[i];
    if (!create) return NULL;
    slot_t *s = realloc(E.slots, (size_t)(E.nslots + 1) * sizeof *s);
    if (!s) return NULL;
    E.slots = s;
    s = &E.slots[E.nslots++];
    memset(s, 0, sizeof *s);
    s->slot = slot;
    slot_defaults(slot, &s->fx);
    return s;
}

static module_t *module_at(int slot)
{
    if (slot < 0 || slot >= SG_MAX_ID || !E.mod[slot].used) return NULL;
    return &E.mod[slot];
}

static pad_t *pad_by_voice(module_t *m, int voice)
{
    if (!m) return NULL;
    for (int i = 0; i < m->kit.npads; i++)
        if (m->kit.pads[i].h.startTime == voice) return &m->kit.pads[i];
    if (voice >= 0 && voice < m->kit.npads) return &m->kit.pads[voice];
    return NULL;
}

static void mark_changed(module_t *m, int full, int pad)
{
    if (full || m->chg == 2 || m->nsub >= 32) { m->chg = 2; return; }
    for (int i = 0; i < m->nsub; i++) if (m->sub[i] == pad) { m->chg = m->chg ? m->chg : 1; return; }
    m->sub[m->nsub++] = pad;
    m->chg = 1;
}

static void resolve_samples(JNIEnv *env, kit_t *k)
{
    for (int i = 0; i < k->npads; i++)
        for (int j = 0; j < k->pads[i].nnotes; j++)
            k->pads[i].notes[j].smp = sample_get(env, E.assets, k->pads[i].notes[j].h.label, 1);
}

/* ================================================================== voices */

static float level_of(int slot)
{
    float l = 1.0f;
    if (slot >= 0 && slot < 4) l = E.mix.levels[slot];
    else if (slot >= 4 && slot < SG_MAX_ID) {
        slot_t *s = slot_find(1100 + 100 * (slot + 44), 0);
        l = s && s->fx.nf > 0 ? s->fx.f[0] : 0.8f;
    }
    return l * E.mix.volume;
}

static voice_t *voice_alloc(void)
{
    voice_t *best = &E.v[0];
    for (int i = 0; i < MAXV; i++) {
        if (!E.v[i].on) { best = &E.v[i]; break; }
        if (E.v[i].age < best->age) best = &E.v[i];
    }
    memset(best, 0, sizeof *best);
    best->age = ++E.age;
    return best;
}

static float coef(double seconds) { return (float)exp(-1.0 / (seconds * SG_RATE)); }

static void release_matching(int slot, int note, float rel)
{
    for (int i = 0; i < MAXV; i++) {
        voice_t *v = &E.v[i];
        if (v->on && v->slot == slot && (note == -2 || v->note == note)) {
            v->released = 1;
            if (v->rel == 0 || rel < v->rel) v->rel = rel;
        }
    }
}

static void start_sample(voice_t *v, sample_t *s, const float *p, double ratio, float gain)
{
    float amp = p ? p[22] : 0.9f, pan = p ? p[29] : 0.5f;
    if (!(pan >= 0 && pan <= 1)) pan = 0.5f;
    double start = p && p[24] > 0 ? p[24] : 0, end = p && p[25] >= 0 ? p[25] : s->frames;
    if (end > s->frames) end = s->frames;
    v->smp = s;
    v->pos = start;
    v->end = end;
    v->step = ratio * s->rate / (double)SG_RATE;
    v->gl = gain * amp * (pan <= 0.5f ? 1.0f : 2.0f * (1.0f - pan));
    v->gr = gain * amp * (pan >= 0.5f ? 1.0f : 2.0f * pan);
    v->env = 1.0f;
    v->decay = 1.0f;
    v->on = v->pos < v->end;
}

static void start_tone(voice_t *v, int note, float gain)
{
    v->smp = NULL;
    v->dphase = 2.0 * M_PI * 440.0 * pow(2.0, (note - 69) / 12.0) / SG_RATE;
    v->gl = v->gr = gain * 0.5f;
    v->env = 1.0f;
    v->decay = coef(0.35);
    v->on = 1;
}

static void note_on(int slot, int note, int vel)
{
    float gain = vel / 127.0f;
    release_matching(slot, note, coef(0.005));
    module_t *m = module_at(slot);
    note_t *hit = NULL;
    pad_t *hitpad = NULL;
    double ratio = 1.0;
    if (m) {
        if (m->kind == 0) {
            for (int i = 0; i < m->kit.npads && !hit; i++)
                if (m->kit.pads[i].h.startTime == note - 36 && m->kit.pads[i].nnotes > 0) {
                    hitpad = &m->kit.pads[i];
                    hit = &hitpad->notes[0];
                }
        }
        for (int i = 0; i < m->kit.npads && !hit; i++)
            for (int j = 0; j < m->kit.pads[i].nnotes && !hit; j++) {
                note_t *n = &m->kit.pads[i].notes[j];
                if (n->h.minKey <= note && note <= n->h.maxKey) {
                    hit = n;
                    hitpad = &m->kit.pads[i];
                    if (m->kind != 0) ratio = pow(2.0, (note - n->h.pitch) / 12.0);
                }
            }
    }
    voice_t *v = voice_alloc();
    v->slot = slot;
    v->note = note;
    v->oneshot = m && m->kind == 0;
    if (hit && hit->smp && hit->smp->ok && hit->smp->frames > 0)
        start_sample(v, hit->smp, hitpad->params, ratio, gain);
    else
        start_tone(v, note, gain);
}

static void note_off(int slot, int note)
{
    for (int i = 0; i < MAXV; i++) {
        voice_t *v = &E.v[i];
        if (v->on && v->slot == slot && v->note == note && !v->oneshot && !v->released) {
            v->released = 1;
            v->rel = coef(0.015);
        }
    }
}

static void audition(int slot, kit_t *k)
{
    for (int i = 0; i < k->npads; i++)
        for (int j = 0; j < k->pads[i].nnotes; j++) {
            sample_t *s = k->pads[i].notes[j].smp;
            if (s && s->ok && s->frames > 0) {
                voice_t *v = voice_alloc();
                v->slot = slot;
                v->note = -1;
                v->oneshot = 1;
                start_sample(v, s, k->pads[i].params, 1.0, 0.8f);
                return;
            }
        }
}

static void render(float *mix, int from, int to)
{
    if (to <= from) return;
    for (int i = 0; i < MAXV; i++) {
        voice_t *v = &E.v[i];
        if (!v->on) continue;
        float lvl = level_of(v->slot);
        float gl = v->gl * lvl, gr = v->gr * lvl;
        for (int f = from; f < to && v->on; f++) {
            float l, r;
            if (v->smp) {
                long k = (long)v->pos;
                double fr = v->pos - k;
                const sample_t *s = v->smp;
                int ch = s->channels;
                const int16_t *a = s->pcm + (size_t)k * ch;
                int has_next = k + 1 < (long)v->end;
                float l0 = a[0], r0 = ch == 2 ? a[1] : a[0];
                float l1 = has_next ? a[ch] : 0, r1 = has_next ? (ch == 2 ? a[ch + 1] : a[ch]) : 0;
                l = (float)((l0 + (l1 - l0) * fr) / 32768.0);
                r = (float)((r0 + (r1 - r0) * fr) / 32768.0);
                v->pos += v->step;
                if (v->pos >= v->end) v->on = 0;
            } else {
                l = r = (float)sin(v->phase);
                v->phase += v->dphase;
                if (v->phase > 2 * M_PI) v->phase -= 2 * M_PI;
            }
            mix[2 * f] += l * gl * v->env;
            mix[2 * f + 1] += r * gr * v->env;
            v->env *= v->released ? v->rel : v->decay;
            if (v->env < 1e-4f) v->on = 0;
        }
    }
}

/* ================================================================== events */

static void float_event(int slot, int id, float value)
{
    if (slot == SLOT_MASTER) {
        if (id == 0) E.mix.volume = value;
        else if (id >= 1 && id <= 4) E.mix.levels[id - 1] = value;
        return;
    }
    module_t *m = module_at(slot);
    if (m) {
        if (id >= 0 && id % 100 < SG_NPARAM) {
            pad_t *p = pad_by_voice(m, id / 100);
            if (p) p->params[id % 100] = value;
        }
        return;
    }
    if (id < 0 || id >= SG_MAXF) return;
    slot_t *s = slot_find(slot, 1);
    if (!s) return;
    while (s->fx.nf <= id) s->fx.f[s->fx.nf++] = 0;
    s->fx.f[id] = value;
}

static int kit_kind(const kit_t *k, module_t *m, int slot)
{
    if (k->loopStart >= 0 && k->loopStart <= 2) return k->loopStart;
    if (m && m->used) return m->kind;
    if (k->npads > 0 && (k->pads[0].h.flags & 0x800) && k->pads[0].h.mode >= 0 && k->pads[0].h.mode <= 2)
        return k->pads[0].h.mode;
    return slot < 4 ? 0 : 2;
}

/* AudioClipEvent: loopStart -100 = drop the track at slot; startOffset 1 = audition and merge the
 * pads given; length 1 = preview only; otherwise the module at slot is replaced (and created when
 * slot is a track id, 0..63; an empty SongFile with a kind makes an empty module). */
static void clip_event(JNIEnv *env, int slot, int start_offset, int length, kit_t *k)
{
    if (k->loopStart == -100) {                 /* EventUtils.releaseTrack: drop the track */
        kit_free(k);
        if (slot < 0 || slot >= SG_MAX_ID) return;
        module_t *m = &E.mod[slot];
        slot_t *g = slot_find(slot, 0);
        if (m->used || (g && g->gen)) E.table_dirty = 1;
        kit_free(&m->kit);
        memset(m, 0, sizeof *m);
        if (g) g->gen = 0;
        release_matching(slot, -2, coef(0.005));
        return;
    }
    resolve_samples(env, k);
    if (start_offset == 1 || length == 1) audition(slot, k);
    if (length == 1 || slot < 0 || slot >= SG_MAX_ID) { kit_free(k); return; }

    module_t *m = &E.mod[slot];
    int kind = kit_kind(k, m, slot);
    slot_t *gen = slot_find(slot, 0);
    if (gen) gen->gen = 0;                      /* a sampler replaces a synth track here */
    if (m->used && start_offset == 1) {
        for (int i = 0; i < k->npads; i++) {
            pad_t *in = &k->pads[i], *old = NULL;
            int pid = in->h.startTime;
            for (int j = 0; j < m->kit.npads; j++)
                if (m->kit.pads[j].h.startTime == pid) old = &m->kit.pads[j];
            if (old) {
                if (!in->has_params) memcpy(in->params, old->params, sizeof in->params);
                pad_free(old);
                *old = *in;
            } else {
                pad_t *np = realloc(m->kit.pads, (size_t)(m->kit.npads + 1) * sizeof *np);
                if (!np) { pad_free(in); continue; }
                m->kit.pads = np;
                m->kit.pads[m->kit.npads++] = *in;
            }
            memset(in, 0, sizeof *in);
            mark_changed(m, 0, pid);
        }
        free(k->pads);
        k->pads = NULL;
        k->npads = 0;
    } else {
        kit_free(&m->kit);
        m->kit = *k;
        memset(k, 0, sizeof *k);
        mark_changed(m, 1, 0);
    }
    if (!m->used) E.table_dirty = 1;
    m->used = 1;
    if (m->kind != kind) m->chg = 2;
    m->kind = kind;
    m->stamp = next_stamp();
    E.table_dirty = 1;
}

/* ChordEvent: reset the kit at slot (keep the module and its kind, drop its pads) */
static void reset_kit(int slot)
{
    module_t *m = module_at(slot);
    if (!m) return;
    release_matching(slot, -2, coef(0.005));
    kit_free(&m->kit);
    mark_changed(m, 1, 0);
    m->stamp = next_stamp();
    E.table_dirty = 1;
}

/* AudioEvent: effect/synth state for slot; slots 4..63 without a sampler become synth tracks
 * (EventUtils.initTrack sends an empty state for that) */
static void fx_event(int slot, fx_t *f)
{
    slot_t *s = slot_find(slot, 1);
    if (!s) { fx_free(f); return; }
    fx_free(&s->fx);
    s->fx = *f;
    memset(f, 0, sizeof *f);
    if (slot >= 4 && slot < SG_MAX_ID && !module_at(slot)) {
        s->gen = 1;
        s->stamp = next_stamp();
        E.table_dirty = 1;
    }
}

/* SampleEvent to slot 250: a whole engine state (see the format at the top). Replaces all
 * tracks, parameters and the mixer; on a parse error nothing changes. */
static int engine_load(JNIEnv *env, rd_t *r)
{
    int tagged = rd_peek_i32(r) != -1;
    size_t start = r->pos;
    int32_t len = -1;
    if (tagged) { rd_skip(r, 8); len = rd_i32(r); }
    else rd_i32(r);
    if (r->err) return 0;
    if (len > 0 && (len < 12 || (size_t)len > rd_left(r) + 12)) { r->err = 1; return 0; }
    rd_t b = *r;
    if (len > 0) b.end = start + (size_t)len;

    int nv = 0, ne = 0, nids = 0;
    kit_t *kits = NULL;
    fx_t *fxs = NULL;
    int32_t *ids = NULL;
    mix_t mix;
    mix_defaults(&mix);
    if (rd_left(&b) > 0) {                          /* a bare header is an empty engine */
        int n = rd_i32(&b);
        if (n < 0 || n > SG_MAX_ID * 4) b.err = 1;
        kits = calloc((size_t)(b.err ? 0 : n) + 1, sizeof *kits);
        if (!kits) b.err = 1;
        for (; !b.err && nv < n; nv++)             /* nv counts the kits read */
            if (!kit_read(&b, &kits[nv])) break;
        if (!b.err) {
            n = rd_i32(&b);
            if (n < 0 || n > SG_MAXLIST) b.err = 1;
        }
        fxs = calloc((size_t)(b.err ? 0 : n) + 1, sizeof *fxs);
        if (!fxs) b.err = 1;
        for (; !b.err && ne < n; ne++)
            if (!fx_read(&b, &fxs[ne], tagged)) break;
        if (!b.err) mix_read(&b, &mix, tagged);
        if (!b.err) {
            nids = rd_i32(&b);
            if (nids < 0) nids = 0;
            if ((size_t)nids * 4 > rd_left(&b)) b.err = 1;
        }
        if (!b.err) {
            ids = calloc((size_t)nids + 1, sizeof *ids);
            if (!ids) b.err = 1;
            for (int i = 0; !b.err && i < nids; i++) ids[i] = rd_i32(&b);
        }
    }
    if (b.err) {
        for (int i = 0; i < nv; i++) kit_free(&kits[i]);
        for (int i = 0; i < ne; i++) fx_free(&fxs[i]);
        free(kits); free(fxs); free(ids);
        r->err = 1;
        return 0;
    }
    r->pos = len > 0 ? start + (size_t)len : b.pos;

    free_tracks();
    E.mix = mix;
    for (int i = 0; i < nv; i++) {
        int id = i < nids ? ids[i] : i;
        if (id < 0 || id >= SG_MAX_ID || E.mod[id].used) { kit_free(&kits[i]); continue; }
        module_t *m = &E.mod[id];
        m->used = 1;
        m->kind = kit_kind(&kits[i], NULL, id);
        m->kit = kits[i];
        resolve_samples(env, &m->kit);
        m->stamp = next_stamp();
        m->chg = 2;
    }
    for (int i = 0; i < ne; i++) {
        int slot = nv + i < nids ? ids[nv + i] : fxs[i].id;
        slot_t *s = slot_find(slot, 1);
        if (!s) { fx_free(&fxs[i]); continue; }
        fx_free(&s->fx);
        s->fx = fxs[i];
    }
    for (int i = nv + ne; i < nids; i++) {
        if (ids[i] < 0 || ids[i] >= SG_MAX_ID || E.mod[ids[i]].used) continue;
        slot_t *s = slot_find(ids[i], 1);
        if (s) { s->gen = 1; s->stamp = next_stamp(); }
    }
    free(kits); free(fxs); free(ids);
    E.table_dirty = 1;
    return 1;
}

static void engine_write(wr_t *w, int max_mods)
{
    size_t start = w->pos;
    wr_bytes(w, TAG_ENGINE, 8);
    wr_i32(w, 0);
    int ids[SG_MAX_ID], nv = 0;
    for (int i = 0; i < SG_MAX_ID && nv < max_mods; i++) if (E.mod[i].used) ids[nv++] = i;
    wr_i32(w, nv);
    for (int i = 0; i < nv; i++) kit_write(w, &E.mod[ids[i]].kit, E.mod[ids[i]].kind);
    wr_i32(w, E.nslots);
    for (int i = 0; i < E.nslots; i++) fx_write(w, &E.slots[i].fx);
    size_t ms = w->pos;
    wr_bytes(w, TAG_MIX, 8);
    wr_i32(w, 0);
    wr_f32(w, E.mix.volume);
    wr_i32(w, 4);
    for (int i = 0; i < 4; i++) wr_f32(w, E.mix.levels[i]);
    wr_i32(w, 0);
    wr_i32(w, 0);
    wr_patch_i32(w, ms + 8, (int32_t)(w->pos - ms));
    int ng = 0;
    for (int i = 0; i < E.nslots; i++) if (E.slots[i].gen && !module_at(E.slots[i].slot)) ng++;
    wr_i32(w, nv + E.nslots + ng);
    for (int i = 0; i < nv; i++) wr_i32(w, ids[i]);
    for (int i = 0; i < E.nslots; i++) wr_i32(w, E.slots[i].slot);
    for (int i = 0; i < E.nslots; i++) if (E.slots[i].gen && !module_at(E.slots[i].slot)) wr_i32(w, E.slots[i].slot);
    wr_patch_i32(w, start + 8, (int32_t)(w->pos - start));
}

/* One block of events (EventCodec.writeEvents): int count, then 36-byte headers and bodies.
 * Renders between events; on a parse error the rest of the block is dropped. */
static void run_events(JNIEnv *env, const uint8_t *buf, size_t size, int64_t block_start,
                       int frames, float *mix)
{
    rd_t r = { buf, 0, size, 0 };
    int cur = 0;
    int count = size >= 4 ? rd_i32(&r) : 0;
    for (int i = 0; i < count && !r.err; i++) {
        int32_t type = rd_i32(&r), slot = rd_i32(&r);
        int64_t frame = rd_i64(&r);
        int64_t duration = rd_i64(&r);              /* not a note length; 1 = preset preview */
        rd_i32(&r);                                 /* ppq */
        rd_i32(&r);                                 /* track */
        rd_i32(&r);                                 /* flags */
        if (r.err) break;
        int64_t off = frame - block_start;
        if (off < cur) off = cur;
        if (off > frames) off = frames;
        render(mix, cur, (int)off);
        cur = (int)off;
        switch (type) {
        case 1: {
            int32_t param = rd_i32(&r), note = rd_i32(&r), vel = rd_i32(&r);
            rd_skip(&r, 20);
            if (r.err) break;
            int st = param & 0xF0;
            if (st == 0x90 && vel > 0) note_on(slot, note, vel > 127 ? 127 : vel);
            else if (st == 0x80 || st == 0x90) note_off(slot, note);
            else if (st == 0xB0 && (note == 123 || note == 120 || note == 122))
                release_matching(slot, -2, coef(0.01));
            break;
        }
        case 4: {
            int32_t id = rd_i32(&r);
            float value = rd_f32(&r);
            rd_skip(&r, 24);
            if (!r.err) float_event(slot, id, value);
            break;
        }
        case 16: case 32: case 256: case 8192: case 16384:
            rd_skip(&r, 32);
            break;
        case 4096: {
            rd_skip(&r, 32);
            int32_t so = rd_i32(&r), len = rd_i32(&r);
            kit_t k;
            if (!r.err && kit_read(&r, &k)) clip_event(env, slot, so, len, &k);
            break;
        }
        case 32768: {
            rd_skip(&r, 32);
            rd_i32(&r);
            int32_t n = rd_i32(&r);
            if (n < 0 || (size_t)n * 4 > rd_left(&r)) { r.err = 1; break; }
            rd_skip(&r, (size_t)n * 4);
            if (!r.err) reset_kit(slot);
            break;
        }
        case 65536:
            rd_skip(&r, 32);
            if (r.err) break;
            if (slot == SLOT_PROJECT) {
                if (engine_load(env, &r)) memset(E.v, 0, sizeof E.v);
            } else {
                r.err = 1;                          /* unknown payload: no way to find its end */
            }
            break;
        case 131072: {
            rd_skip(&r, 32);
            if (r.err) break;
            fx_t f;
            if (fx_read(&r, &f, rd_peek_i32(&r) != -1)) {
                if (duration == 1) fx_free(&f);     /* PresetLoader preview: no synth to audition */
                else fx_event(slot, &f);
            }
            break;
        }
        default:
            r.err = 1;
        }
    }
    render(mix, cur, frames);
}

static size_t write_packets(uint8_t *out, size_t cap)
{
    if (cap < 4) return 0;
    wr_t w = { 0 };
    int count = 0;
    wr_i32(&w, 0);
    for (int i = 0; i < SG_MAX_ID; i++) {
        module_t *m = &E.mod[i];
        if (!m->used || !m->chg) continue;
        int n = m->chg == 2 ? 0 : m->nsub;
        if (w.pos + 20 + 4 * (size_t)n > cap) break;
        wr_i32(&w, 2);
        wr_i32(&w, i);
        wr_i32(&w, 0);
        wr_i32(&w, m->chg == 2 ? 0 : 1);
        wr_i32(&w, n);
        for (int j = 0; j < n; j++) wr_i32(&w, m->sub[j]);
        m->chg = 0;
        m->nsub = 0;
        count++;
    }
    if (E.table_dirty) {
        int n = 0;
        for (int i = 0; i < SG_MAX_ID; i++) {
            slot_t *s = slot_find(i, 0);
            if (E.mod[i].used || (s && s->gen)) n++;
        }
        if (w.pos + 8 + 16 * (size_t)n <= cap) {
            wr_i32(&w, 3);
            wr_i32(&w, n);
            for (int i = 0; i < SG_MAX_ID; i++) {
                slot_t *s = slot_find(i, 0);
                if (E.mod[i].used) { wr_i32(&w, 5); wr_i32(&w, i); wr_i64(&w, E.mod[i].stamp); }
                else if (s && s->gen) { wr_i32(&w, 3); wr_i32(&w, i); wr_i64(&w, s->stamp); }
            }
            E.table_dirty = 0;
            count++;
        }
    }
    wr_patch_i32(&w, 0, count);
    size_t n = 0;
    if (!w.err && w.pos <= cap) { memcpy(out, w.b, w.pos); n = w.pos; }
    else { memset(out, 0, 4); n = 4; }
    wr_free(&w);
    return n;
}

/* ================================================================== JNI helpers */

static void put_array(JNIEnv *env, jbyteArray arr, jint size, const uint8_t *b, size_t n)
{
    if (!arr) return;
    jsize alen = (*env)->GetArrayLength(env, arr);
    size_t lim = size < 0 ? 0 : (size_t)size;
    if ((size_t)alen < lim) lim = (size_t)alen;
    if (n > lim) n = lim;
    if (n > 0) (*env)->SetByteArrayRegion(env, arr, 0, (jsize)n, (const jbyte *)b);
}

static size_t limit_of(JNIEnv *env, jbyteArray arr, jint size)
{
    if (!arr || size <= 0) return 0;
    jsize alen = (*env)->GetArrayLength(env, arr);
    return (size_t)(size < alen ? size : alen);
}

/* a zero-filled answer: every count reads as 0 (used when a full answer does not fit) */
static void put_zeros(JNIEnv *env, jbyteArray arr, jint size, size_t n)
{
    size_t lim = limit_of(env, arr, size);
    if (n > lim) n = lim;
    uint8_t *z = calloc(n + 1, 1);
    if (z) { put_array(env, arr, size, z, n); free(z); }
}

#define FN(name) Java_com_sellavo_seqvence_audioprocess_NativeApi_##name

/* ================================================================== JNI entry points */

JNIEXPORT jint JNICALL FN(Create)(JNIEnv *env, jclass cls, jstring path, jint size, jobject obj)
{
    (void)cls; (void)path;
    pthread_mutex_lock(&lock);
    ensure_init();
    stream_close();
    free_tracks();
    sample_cache_clear();
    if (E.assets) { (*env)->DeleteGlobalRef(env, E.assets); E.assets = NULL; }
    if (obj) {
        jclass c = (*env)->GetObjectClass(env, obj);
        jmethodID m = (*env)->GetMethodID(env, c, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); m = NULL; }
        if (m) E.assets = (*env)->NewGlobalRef(env, obj);
        (*env)->DeleteLocalRef(env, c);
    }
    E.block = size;
    E.deadline = 0;
    E.table_dirty = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(Destroy)(JNIEnv *env, jclass cls)
{
    (void)cls;
    pthread_mutex_lock(&lock);
    ensure_init();
    stream_close();
    free_tracks();
    sample_cache_clear();
    if (E.assets) { (*env)->DeleteGlobalRef(env, E.assets); E.assets = NULL; }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL FN(Process)(JNIEnv *env, jclass cls, jlong samples, jint frames,
                                   jbyteArray events, jint size, jbyteArray packets, jshortArray waveform)
{
    (void)cls;
    double sleep_until = 0;
    pthread_mutex_lock(&lock);
    ensure_init();
    int nfr = frames < 0 ? 0 : frames;
    jsize wl = waveform ? (*env)->GetArrayLength(env, waveform) : 0;
    if (nfr > wl / 2) nfr = wl / 2;
    float *mix = calloc((size_t)nfr * 2 + 2, sizeof *mix);
    size_t elen = events ? (size_t)(*env)->GetArrayLength(env, events) : 0;
    size_t esz = size < 0 ? 0 : (size_t)size;
    if (esz > elen) esz = elen;
    uint8_t *ebuf = malloc(esz + 1);
    if (mix && ebuf) {
        if (esz) (*env)->GetByteArrayRegion(env, events, 0, (jsize)esz, (jbyte *)ebuf);
        run_events(env, ebuf, esz, samples, nfr, mix);
        int16_t *pcm = malloc((size_t)nfr * 2 * sizeof *pcm + 2);
        if (pcm) {
            for (int i = 0; i < nfr * 2; i++) {
                float v = mix[i] * 32767.0f;
                pcm[i] = (int16_t)(v > 32767 ? 32767 : v < -32768 ? -32768 : lrintf(v));
            }
            if (nfr) (*env)->SetShortArrayRegion(env, waveform, 0, nfr * 2, pcm);
            free(pcm);
        }
    }
    free(mix);
    free(ebuf);
    if (packets) {
        size_t cap = (size_t)(*env)->GetArrayLength(env, packets);
        uint8_t *pb = malloc(cap + 4);
        if (pb) {
            size_t n;
            if (stream_is_open()) {     /* export: RenderEngine never reads replies, keep them */
                n = cap >= 4 ? 4 : 0;
                memset(pb, 0, 4);
            } else {
                n = write_packets(pb, cap);
            }
            if (n) (*env)->SetByteArrayRegion(env, packets, 0, (jsize)n, (const jbyte *)pb);
            free(pb);
        }
    }
    if (!stream_is_open() && nfr > 0) {
        double t = now_s();
        if (E.deadline == 0 || t - E.deadline > 0.25) E.deadline = t;
        E.deadline += nfr / (double)SG_RATE;
        sleep_until = E.deadline;
    }
    pthread_mutex_unlock(&lock);
    double t = now_s();
    if (sleep_until > t) {
        double d = sleep_until - t;
        struct timespec ts = { (time_t)d, (long)((d - (time_t)d) * 1e9) };
        nanosleep(&ts, NULL);
    }
}

JNIEXPORT void JNICALL FN(OpenAudioFileStream)(JNIEnv *env, jclass cls, jint slot, jstring name, jfloat level)
{
    (void)cls;
    if (!name) return;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    if (!s) return;
    pthread_mutex_lock(&lock);
    stream_open(slot, s, level);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, s);
}

JNIEXPORT void JNICALL FN(WriteAudioFileStream)(JNIEnv *env, jclass cls, jshortArray dst, jint size)
{
    (void)cls;
    if (!dst || size <= 0) return;
    jsize len = (*env)->GetArrayLength(env, dst);
    if (size > len / 2) size = len / 2;
    if (size <= 0) return;
    int16_t *b = malloc((size_t)size * 2 * sizeof *b);
    if (!b) return;
    (*env)->GetShortArrayRegion(env, dst, 0, size * 2, b);
    pthread_mutex_lock(&lock);
    stream_write(b, size);
    pthread_mutex_unlock(&lock);
    free(b);
}

JNIEXPORT void JNICALL FN(CloseAudioFileStream)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&lock);
    stream_close();
    pthread_mutex_unlock(&lock);
}

/* SampleInfo: int channels, int frames, int sampleRate, string fileName, short pcm[1024] */
JNIEXPORT void JNICALL FN(GetSampleInfoInternal)(JNIEnv *env, jclass cls, jint slot, jint voice,
                                                 jint sample, jbyteArray data, jint size)
{
    (void)cls; (void)sample;
    pthread_mutex_lock(&lock);
    ensure_init();
    size_t lim = limit_of(env, data, size);
    pad_t *p = pad_by_voice(module_at(slot), voice);
    note_t *n = p && p->nnotes > 0 ? &p->notes[0] : NULL;
    sample_t *s = n && n->smp && n->smp->ok ? n->smp : NULL;
    const char *name = n && n->h.label ? n->h.label : "";
    size_t nl = strlen(name);
    if (16 + 2048 > lim) { pthread_mutex_unlock(&lock); put_zeros(env, data, size, lim); return; }
    if (16 + nl + 2048 > lim) nl = lim - 16 - 2048;
    wr_t w = { 0 };
    wr_i32(&w, s ? s->channels : 0);
    wr_i32(&w, s ? s->frames : 0);
    wr_i32(&w, s ? s->rate : 0);
    wr_i32(&w, (int32_t)nl);
    wr_bytes(&w, name, nl);
    for (int i = 0; i < 1024; i++) {
        int v = 0;
        if (s && s->frames > 0) {
            long a = (long)((int64_t)i * s->frames / 1024), b = (long)((int64_t)(i + 1) * s->frames / 1024);
            if (b <= a) b = a + 1;
            for (long f = a; f < b && f < s->frames; f++) {
                int x = s->pcm[(size_t)f * s->channels];
                if (abs(x) > abs(v)) v = x;
            }
        }
        uint8_t le[2] = { (uint8_t)v, (uint8_t)(v >> 8) };
        wr_bytes(&w, le, 2);
    }
    pthread_mutex_unlock(&lock);
    if (w.err) put_zeros(env, data, size, lim);
    else put_array(env, data, size, w.b, w.pos);
    wr_free(&w);
}

/* SongFile of the sampler at slot; loopStart -100 and empty lists when there is none */
JNIEXPORT void JNICALL FN(GetSamplerStateInternal)(JNIEnv *env, jclass cls, jint slot, jbyteArray data, jint size)
{
    (void)cls;
    pthread_mutex_lock(&lock);
    ensure_init();
    wr_t w = { 0 };
    module_t *m = module_at(slot);
    if (m) kit_write(&w, &m->kit, m->kind);
    size_t lim = limit_of(env, data, size);
    if (!m || w.err || w.pos > lim) { w.pos = 0; w.err = 0; kit_write_missing(&w); }
    pthread_mutex_unlock(&lock);
    if (w.err || w.pos > lim) put_zeros(env, data, size, lim);
    else put_array(env, data, size, w.b, w.pos);
    wr_free(&w);
}

/* VoiceParams: float[32] of the pad (defaults when there is none) */
JNIEXPORT void JNICALL FN(GetVoiceInfoParamsInternal)(JNIEnv *env, jclass cls, jint slot, jint voice,
                                                      jbyteArray data, jint size)
{
    (void)cls;
    pthread_mutex_lock(&lock);
    ensure_init();
    float d[SG_NPARAM];
    pad_t *p = pad_by_voice(module_at(slot), voice);
    if (p) memcpy(d, p->params, sizeof d);
    else voice_defaults(d);
    pthread_mutex_unlock(&lock);
    wr_t w = { 0 };
    for (int i = 0; i < SG_NPARAM; i++) wr_f32(&w, d[i]);
    put_array(env, data, size, w.b, w.err ? 0 : w.pos);
    wr_free(&w);
}

/* MixerState: tag, len, volume, 4 levels, one ChannelState per mixer strip in use
 * (id = strip index, levels = gain, pan, send1..3), 0 ids */
JNIEXPORT void JNICALL FN(GetMixerStateInternal)(JNIEnv *env, jclass cls, jbyteArray data, jint size)
{
    (void)cls;
    pthread_mutex_lock(&lock);
    ensure_init();
    size_t lim = limit_of(env, data, size);
    wr_t w = { 0 };
    wr_bytes(&w, TAG_MIX, 8);
    wr_i32(&w, 0);
    wr_f32(&w, E.mix.volume);
    wr_i32(&w, 4);
    for (int i = 0; i < 4; i++) wr_f32(&w, E.mix.levels[i]);
    size_t cpos = w.pos;
    wr_i32(&w, 0);
    int nc = 0;
    for (int s = 0; s < NSTRIP; s++) {
        slot_t *st = slot_find(1100 + 100 * s, 0);
        int track = s >= 48 ? s - 44 : -1;
        slot_t *g = track >= 0 && track < SG_MAX_ID ? slot_find(track, 0) : NULL;
        int in_use = st || (track >= 0 && track < SG_MAX_ID && (module_at(track) || (g && g->gen)));
        if (!in_use || w.pos + 16 + 20 + 8 > lim) continue;
        fx_t def = { 0 };
        slot_defaults(1100 + 100 * s, &def);
        const fx_t *f = st ? &st->fx : &def;
        wr_i32(&w, track >= 0 ? track : s);
        wr_i32(&w, s);
        wr_i32(&w, 5);
        for (int i = 0; i < 5; i++) wr_f32(&w, i < f->nf ? f->f[i] : def.f[i]);
        wr_i32(&w, 0);
        nc++;
    }
    wr_patch_i32(&w, cpos, nc);
    wr_i32(&w, 0);
    wr_patch_i32(&w, 8, (int32_t)w.pos);
    pthread_mutex_unlock(&lock);
    if (w.err || w.pos > lim) put_zeros(env, data, size, lim);
    else put_array(env, data, size, w.b, w.pos);
    wr_free(&w);
}

JNIEXPORT void JNICALL FN(GetEngineStateInternal)(JNIEnv *env, jclass cls, jbyteArray data, jint size)
{
    (void)cls;
    pthread_mutex_lock(&lock);
    ensure_init();
    size_t lim = limit_of(env, data, size);
    wr_t w = { 0 };
    int max = SG_MAX_ID;
    for (;;) {                      /* drop trailing modules until the blob fits */
        w.pos = 0;
        w.err = 0;
        engine_write(&w, max);
        if (w.err || w.pos <= lim || max == 0) break;
        max--;
    }
    pthread_mutex_unlock(&lock);
    if (w.err || w.pos > lim) {
        uint8_t empty[12];
        memcpy(empty, TAG_ENGINE, 8);
        empty[8] = 12; empty[9] = empty[10] = empty[11] = 0;
        put_array(env, data, size, empty, 12);
    } else {
        put_array(env, data, size, w.b, w.pos);
    }
    wr_free(&w);
}

/* EffectState (tagged) of slot: the last AudioEvent state with FloatEvent changes */
JNIEXPORT void JNICALL FN(GetEffectStateInternal)(JNIEnv *env, jclass cls, jint slot, jbyteArray data, jint size)
{
    (void)cls;
    pthread_mutex_lock(&lock);
    ensure_init();
    size_t lim = limit_of(env, data, size);
    slot_t *s = slot_find(slot, 0);
    fx_t empty = { 0 };
    wr_t w = { 0 };
    fx_write(&w, s ? &s->fx : &empty);
    if (w.err || w.pos > lim) { w.pos = 0; w.err = 0; fx_write(&w, &empty); }
    pthread_mutex_unlock(&lock);
    if (w.err || w.pos > lim) put_zeros(env, data, size, lim);
    else put_array(env, data, size, w.b, w.pos);
    wr_free(&w);
}

/* ParamList: int n, float[n]. Slot 1000: master volume and levels 0..3; mixer strips: 5 values;
 * strip EQ: 3 values; other slots: the values set so far (n = 0 when none). */
JNIEXPORT void JNICALL FN(GetParamsInternal)(JNIEnv *env, jclass cls, jint slot, jbyteArray data, jint size)
{
    (void)cls;
    pthread_mutex_lock(&lock);
    ensure_init();
    float v[SG_MAXF];
    int n = 0;
    if (slot == SLOT_MASTER) {
        v[0] = E.mix.volume;
        for (int i = 0; i < 4; i++) v[i + 1] = E.mix.levels[i];
        n = 5;
    } else {
        slot_t *s = slot_find(slot, 0);
        fx_t def = { 0 };
        slot_defaults(slot, &def);
        memcpy(v, def.f, sizeof v);
        n = s ? s->fx.nf : def.nf;
        if (s) memcpy(v, s->fx.f, sizeof(float) * (size_t)n);
        if (def.nf) {               /* strips and EQ always answer 5 and 3 values */
            for (int i = n; i < def.nf; i++) v[i] = def.f[i];
            n = def.nf;
        }
    }
    pthread_mutex_unlock(&lock);
    size_t lim = limit_of(env, data, size);
    while (n > 0 && 4 + 4 * (size_t)n > lim) n--;
    wr_t w = { 0 };
    wr_i32(&w, n);
    for (int i = 0; i < n; i++) wr_f32(&w, v[i]);
    put_array(env, data, size, w.b, w.err ? 0 : w.pos);
    wr_free(&w);
}

/* OpenNotes: int n, int[n]: notes held (not released) on slot */
JNIEXPORT void JNICALL FN(GetOpenNotesInternal)(JNIEnv *env, jclass cls, jint slot, jbyteArray data, jint size)
{
    (void)cls;
    pthread_mutex_lock(&lock);
    ensure_init();
    size_t lim = limit_of(env, data, size);
    int notes[MAXV], n = 0;
    for (int i = 0; i < MAXV; i++) {
        voice_t *v = &E.v[i];
        if (!v->on || v->released || v->slot != slot || v->note < 0) continue;
        int dup = 0;
        for (int j = 0; j < n; j++) dup |= notes[j] == v->note;
        if (!dup && 4 + 4 * (size_t)(n + 1) <= lim) notes[n++] = v->note;
    }
    pthread_mutex_unlock(&lock);
    wr_t w = { 0 };
    wr_i32(&w, n);
    for (int i = 0; i < n; i++) wr_i32(&w, notes[i]);
    put_array(env, data, size, w.b, w.err ? 0 : w.pos);
    wr_free(&w);
}
