/*
 * Stand-in for the FMOD audio engine and its JNI wrapper (libfmod and libfmod_wrapper), which
 * can't be had. All of it is built into libfmod_wrapper.so; libfmod.so is built empty beside it.
 * It has only the natives that FMODService calls, and does no more than this:
 * - a sound is a 16-bit PCM WAV, mono or stereo, at any rate;
 * - there is no audio device here, so a playback follows the clock: its position moves with real
 *   time, times the frequency over the sound's rate;
 * - after cSetFileOutput the next playback is rendered instead: each cUpdate writes one DSP buffer
 *   to a 16-bit PCM WAV, reading the sound at the current frequency and volume, and the WAV is
 *   complete when the sound's end is reached;
 * - effects and pitch shift (cAddEffect, cRemoveEffects, cSetPitchShift) are only remembered:
 *   there is no DSP.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_tallevel_voicechanger_services_FMODService_##name
#define DSP_BUFFER_FRAMES 1024
#define DSP_NUM_BUFFERS 4

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;

static struct {
    int16_t *samples;       /* the sound, channels interleaved */
    int channels, rate;
    long frames;
    int playing, paused;    /* playing lasts until the end of the sound, paused or not */
    double position;        /* in frames of the sound */
    double clock;           /* seconds, when the position last followed the clock */
    float frequency, volume, pitchShift;
    int effect;
    char *outputPath;       /* where the next playback is rendered */
    int outputRate;
    FILE *output;           /* the WAV being rendered */
    long outputFrames;
} engine;

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static void put16(unsigned char *p, long v) { p[0] = v; p[1] = v >> 8; }
static void put32(unsigned char *p, long v) { put16(p, v); put16(p + 2, v >> 16); }
static long get16(const unsigned char *p) { return p[0] | p[1] << 8; }
static long get32(const unsigned char *p) { return get16(p) | get16(p + 2) << 16; }

static void finishOutput(void) {
    if (engine.output) {
        unsigned char h[44];
        long blockAlign = engine.channels * 2, data = engine.outputFrames * blockAlign;
        memcpy(h, "RIFF", 4);
        put32(h + 4, 36 + data);
        memcpy(h + 8, "WAVEfmt ", 8);
        put32(h + 16, 16);
        put16(h + 20, 1);
        put16(h + 22, engine.channels);
        put32(h + 24, engine.outputRate);
        put32(h + 28, engine.outputRate * blockAlign);
        put16(h + 32, blockAlign);
        put16(h + 34, 16);
        memcpy(h + 36, "data", 4);
        put32(h + 40, data);
        fseek(engine.output, 0, SEEK_SET);
        fwrite(h, 1, sizeof h, engine.output);
        fclose(engine.output);
        engine.output = NULL;
    }
}

/* Moves a playback that is not rendered with the clock, and ends a playback at the sound's end. */
static void advance(void) {
    double t = now();
    if (engine.playing && !engine.paused && !engine.output) {
        engine.position += (t - engine.clock) * engine.frequency;
    }
    engine.clock = t;
    if (engine.playing && engine.position >= engine.frames) {
        engine.position = engine.frames;
        engine.playing = 0;
        finishOutput();
    }
}

static void endEngine(void) {
    finishOutput();
    free(engine.samples);
    free(engine.outputPath);
    memset(&engine, 0, sizeof engine);
}

/* Reads a 16-bit PCM WAV, mono or stereo; returns 0 when the file is missing or not such a WAV. */
static int readWav(const char *path) {
    unsigned char h[16];
    long format = 0, channels = 0, rate = 0, bits = 0, size, fileSize;
    FILE *f = fopen(path, "rb");
    if (!f) {
        return 0;
    }
    fseek(f, 0, SEEK_END);
    fileSize = ftell(f);
    rewind(f);
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) {
        fclose(f);
        return 0;
    }
    while (fread(h, 1, 8, f) == 8) {
        size = get32(h + 4);
        if (!memcmp(h, "fmt ", 4) && size >= 16 && fread(h, 1, 16, f) == 16) {
            format = get16(h);
            channels = get16(h + 2);
            rate = get32(h + 4);
            bits = get16(h + 14);
            size -= 16;
        } else if (!memcmp(h, "data", 4)) {
            if (format != 1 || bits != 16 || channels < 1 || channels > 2 || rate <= 0) {
                break;
            }
            if (size > fileSize - ftell(f)) {
                size = fileSize - ftell(f);
            }
            engine.channels = channels;
            engine.rate = rate;
            engine.frames = size / (channels * 2);
            engine.samples = malloc(engine.frames * channels * 2 + 2);
            engine.frames = fread(engine.samples, channels * 2, engine.frames, f);
            fclose(f);
            return 1;
        }
        fseek(f, size + (size & 1), SEEK_CUR);
    }
    fclose(f);
    return 0;
}

FN(void, cBegin)(JNIEnv *env, jobject self, jint sampleRate, jint mode) {
    pthread_mutex_lock(&mutex);
    endEngine();
    pthread_mutex_unlock(&mutex);
}

FN(void, cEnd)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    endEngine();
    pthread_mutex_unlock(&mutex);
}

FN(jint, cGetDSPBufferSize)(JNIEnv *env, jobject self) {
    return DSP_BUFFER_FRAMES;
}

FN(jint, cGetDSPNumBuffers)(JNIEnv *env, jobject self) {
    return DSP_NUM_BUFFERS;
}

FN(jboolean, cCreateSound)(JNIEnv *env, jobject self, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    int loaded;
    pthread_mutex_lock(&mutex);
    finishOutput();
    free(engine.samples);
    engine.samples = NULL;
    engine.frames = engine.rate = engine.channels = engine.playing = 0;
    loaded = readWav(file);
    pthread_mutex_unlock(&mutex);
    (*env)->ReleaseStringUTFChars(env, path, file);
    return loaded ? JNI_TRUE : JNI_FALSE;
}

FN(jfloat, cGetSoundFrequency)(JNIEnv *env, jobject self) {
    return engine.rate;
}

FN(jint, cGetSoundLength)(JNIEnv *env, jobject self) {
    return engine.rate ? engine.frames * 1000 / engine.rate : 0;
}

FN(void, cSetFileOutput)(JNIEnv *env, jobject self, jstring path, jint sampleRate) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&mutex);
    free(engine.outputPath);
    engine.outputPath = strdup(file);
    engine.outputRate = sampleRate;
    pthread_mutex_unlock(&mutex);
    (*env)->ReleaseStringUTFChars(env, path, file);
}

FN(void, cPrepareForPlay)(JNIEnv *env, jobject self, jint mode, jint flag) {
    pthread_mutex_lock(&mutex);
    finishOutput();
    engine.playing = engine.samples != NULL;
    engine.paused = 1;
    engine.position = 0;
    engine.frequency = engine.rate;
    engine.volume = 1.0f;
    pthread_mutex_unlock(&mutex);
}

FN(void, cPlayPrepared)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    if (engine.playing && engine.outputPath) {
        if (engine.outputRate <= 0) {
            engine.outputRate = engine.rate;
        }
        engine.output = fopen(engine.outputPath, "wb");
        engine.outputFrames = 0;
        if (engine.output) {
            fseek(engine.output, 44, SEEK_SET);     /* the header is written when the render ends */
        }
        free(engine.outputPath);
        engine.outputPath = NULL;
    }
    engine.paused = 0;
    engine.clock = now();
    advance();
    pthread_mutex_unlock(&mutex);
}

FN(void, cUpdate)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    if (engine.playing && !engine.paused && engine.output) {
        int16_t buffer[DSP_BUFFER_FRAMES * 2];
        int n, c;
        for (n = 0; n < DSP_BUFFER_FRAMES && engine.position < engine.frames; n++) {
            long frame = (long) engine.position;
            for (c = 0; c < engine.channels; c++) {
                float v = engine.samples[frame * engine.channels + c] * engine.volume;
                buffer[n * engine.channels + c] = v > 32767 ? 32767 : v < -32768 ? -32768 : (int16_t) v;
            }
            engine.position += engine.frequency / engine.outputRate;
        }
        fwrite(buffer, engine.channels * 2, n, engine.output);
        engine.outputFrames += n;
    }
    advance();
    pthread_mutex_unlock(&mutex);
}

FN(jboolean, cIsPlaying)(JNIEnv *env, jobject self) {
    int playing;
    pthread_mutex_lock(&mutex);
    advance();
    playing = engine.playing;
    pthread_mutex_unlock(&mutex);
    return playing ? JNI_TRUE : JNI_FALSE;
}

FN(void, cPause)(JNIEnv *env, jobject self, jboolean paused) {
    pthread_mutex_lock(&mutex);
    advance();
    engine.paused = paused;
    pthread_mutex_unlock(&mutex);
}

FN(void, cSetPosition)(JNIEnv *env, jobject self, jint ms) {
    pthread_mutex_lock(&mutex);
    advance();
    if (engine.playing) {
        engine.position = ms < 0 ? 0 : (double) ms * engine.rate / 1000;
        advance();
    }
    pthread_mutex_unlock(&mutex);
}

FN(jint, cGetPosition)(JNIEnv *env, jobject self) {
    jint ms;
    pthread_mutex_lock(&mutex);
    advance();
    ms = engine.rate ? (long) engine.position * 1000 / engine.rate : 0;
    pthread_mutex_unlock(&mutex);
    return ms;
}

FN(void, cSetFrequency)(JNIEnv *env, jobject self, jfloat frequency) {
    pthread_mutex_lock(&mutex);
    advance();
    engine.frequency = frequency;
    pthread_mutex_unlock(&mutex);
}

FN(void, cSetVolume)(JNIEnv *env, jobject self, jfloat volume) {
    engine.volume = volume;
}

FN(void, cAddEffect)(JNIEnv *env, jobject self, jint effect, jint sampleRate) {
    engine.effect = effect;
}

FN(void, cRemoveEffects)(JNIEnv *env, jobject self, jint sampleRate) {
    engine.effect = 0;
}

FN(void, cSetPitchShift)(JNIEnv *env, jobject self, jfloat pitchShift) {
    engine.pitchShift = pitchShift;
}
