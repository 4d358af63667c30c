/*
 * The native library qihoospeech behind com.qihoo.speech.proccess.DataProccessor: removal of the
 * leading zeros, voice activity detection (speexdsp's preprocessor decides speech or silence for
 * each 20 ms frame) and Speex encoding. The natives are static, so there is one processor at a
 * time and its state lives here.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>
#include <speex/speex_preprocess.h>

#define STATE_UNINIT 0
#define STATE_IDLE 1
#define STATE_INVALID 3

#define SUCCESS 0
#define INITERROR (-1)
#define ENDOFSPEECH (-2)
#define NOSPEECH (-3)
#define OUTOFSPEECH (-4)
#define OTHERERROR (-100)
#define MEMORYERROR (-101)

/* Where a session stands: no speech yet, in speech, or over until the next reset. */
enum { BEFORE_SPEECH, IN_SPEECH, ENDED };

typedef struct {
    short *s;
    int len, cap;
} Samples;

typedef struct {
    unsigned char *b;
    int len, cap;
} Bytes;

static int state = STATE_UNINIT;
static int proc_state = SUCCESS;

/* Configuration; VAD lengths in 20 ms frames, the no-speech limit in samples. */
static int rm_zero, vad, auto_end, speex;
static int vad_frame, min_speech, leader, trailer, end_sil;
static long sil_max;

/* Session. */
static int zeros_done, phase, speech_run, sil_run, failed;
static long samples_in;
static Samples pending; /* samples short of a VAD frame */
static Samples history; /* before speech: the leader and the current speech run */
static Samples held;    /* in speech with auto end: the silence not yet passed on */
static Samples enc_in;  /* samples short of a Speex frame */
static Bytes out;

static SpeexPreprocessState *pre;
static short *vad_buf;
static void *enc;
static SpeexBits bits;
static int enc_frame;

static void *grow(void *p, int *cap, int need, size_t size) {
    if (need <= *cap) {
        return p;
    }
    int cap2 = need * 2;
    void *q = realloc(p, (size_t)cap2 * size);
    if (NULL == q) {
        failed = 1;
        return NULL;
    }
    *cap = cap2;
    return q;
}

static void push(Samples *a, const short *s, int n) {
    short *p = grow(a->s, &a->cap, a->len + n, sizeof(short));
    if (NULL == p || n <= 0) {
        return;
    }
    a->s = p;
    memcpy(a->s + a->len, s, (size_t)n * sizeof(short));
    a->len += n;
}

static void drop_front(Samples *a, int n) {
    memmove(a->s, a->s + n, (size_t)(a->len - n) * sizeof(short));
    a->len -= n;
}

static void push_bytes(const unsigned char *b, int n) {
    unsigned char *p = grow(out.b, &out.cap, out.len + n, 1);
    if (NULL == p) {
        return;
    }
    out.b = p;
    memcpy(out.b + out.len, b, (size_t)n);
    out.len += n;
}

/* One Speex frame, written as a length byte followed by its bytes. */
static void encode_frame(short *frame) {
    unsigned char buf[256];
    speex_bits_reset(&bits);
    speex_encode_int(enc, frame, &bits);
    int n = speex_bits_write(&bits, (char *)buf + 1, 255);
    buf[0] = (unsigned char)n;
    push_bytes(buf, n + 1);
}

/* Passes samples on: Speex frames, or the PCM itself as 16-bit little-endian. */
static void emit(const short *s, int n) {
    if (n <= 0) {
        return;
    }
    if (!speex) {
        for (int i = 0; i < n; i++) {
            unsigned char b[2] = { (unsigned char)(s[i] & 0xff), (unsigned char)((s[i] >> 8) & 0xff) };
            push_bytes(b, 2);
        }
        return;
    }
    push(&enc_in, s, n);
    int off = 0;
    while (!failed && enc_in.len - off >= enc_frame) {
        encode_frame(enc_in.s + off);
        off += enc_frame;
    }
    drop_front(&enc_in, off);
}

/* Ends the session's audio: the samples short of a Speex frame are padded with zeros. */
static void finish(void) {
    if (speex && enc_in.len > 0) {
        short *pad = calloc((size_t)enc_frame, sizeof(short));
        if (NULL == pad) {
            failed = 1;
            return;
        }
        memcpy(pad, enc_in.s, (size_t)enc_in.len * sizeof(short));
        encode_frame(pad);
        free(pad);
        enc_in.len = 0;
    }
    phase = ENDED;
}

static void on_frame(const short *f) {
    memcpy(vad_buf, f, (size_t)vad_frame * sizeof(short));
    int speech = speex_preprocess_run(pre, vad_buf);
    if (BEFORE_SPEECH == phase) {
        push(&history, f, vad_frame);
        int keep = (leader + min_speech) * vad_frame;
        if (history.len > keep) {
            drop_front(&history, history.len - keep);
        }
        speech_run = speech ? speech_run + 1 : 0;
        if (speech_run >= min_speech) {
            phase = IN_SPEECH;
            emit(history.s, history.len);
            history.len = 0;
        }
    } else if (!auto_end) {
        emit(f, vad_frame);
    } else if (speech) {
        emit(held.s, held.len);
        held.len = 0;
        sil_run = 0;
        emit(f, vad_frame);
    } else {
        push(&held, f, vad_frame);
        if (++sil_run >= end_sil) {
            int n = trailer * vad_frame;
            emit(held.s, held.len < n ? held.len : n);
            held.len = 0;
            finish();
        }
    }
}

static void clear_session(void) {
    zeros_done = 0;
    phase = BEFORE_SPEECH;
    speech_run = 0;
    sil_run = 0;
    failed = 0;
    samples_in = 0;
    pending.len = history.len = held.len = enc_in.len = 0;
}

static void free_all(void) {
    if (NULL != pre) {
        speex_preprocess_state_destroy(pre);
        pre = NULL;
    }
    if (NULL != enc) {
        speex_encoder_destroy(enc);
        speex_bits_destroy(&bits);
        enc = NULL;
    }
    free(vad_buf);
    vad_buf = NULL;
    Samples *all[] = { &pending, &history, &held, &enc_in };
    for (int i = 0; i < 4; i++) {
        free(all[i]->s);
        memset(all[i], 0, sizeof(Samples));
    }
    free(out.b);
    memset(&out, 0, sizeof(out));
}

/* A speexdsp preprocessor for 20 ms frames at vad_frame * 50 Hz, with its VAD on. */
static SpeexPreprocessState *new_vad(void) {
    int on = 1;
    SpeexPreprocessState *p = speex_preprocess_state_init(vad_frame, vad_frame * 50);
    if (NULL != p) {
        speex_preprocess_ctl(p, SPEEX_PREPROCESS_SET_VAD, &on);
    }
    return p;
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

static int frames(float seconds) {
    return (int)(seconds * 50.0f + 0.5f);
}

static jint init_error(void) {
    free_all();
    state = STATE_INVALID;
    return INITERROR;
}

JNIEXPORT jint JNICALL Java_com_qihoo_speech_proccess_DataProccessor_init(JNIEnv *env, jclass cls, jobject conf) {
    free_all();
    if (NULL == conf) {
        return init_error();
    }
    const char *vsig = "Lcom/qihoo/speech/proccess/DataProccessor$DataProccessorConfiger$VaderConfiger;";
    const char *ssig = "Lcom/qihoo/speech/proccess/DataProccessor$DataProccessorConfiger$SpeexConfiger;";
    rm_zero = (*env)->GetBooleanField(env, conf, field(env, conf, "bRmZeroer", "Z"));
    vad = (*env)->GetBooleanField(env, conf, field(env, conf, "bVader", "Z"));
    speex = (*env)->GetBooleanField(env, conf, field(env, conf, "bSpeexEncoder", "Z"));
    jobject v = (*env)->GetObjectField(env, conf, field(env, conf, "vaderConfiger", vsig));
    jobject s = (*env)->GetObjectField(env, conf, field(env, conf, "speexConfiger", ssig));
    if (vad) {
        if (NULL == v) {
            return init_error();
        }
        int rate = (*env)->GetIntField(env, v, field(env, v, "sampleRate", "I"));
        auto_end = (*env)->GetBooleanField(env, v, field(env, v, "bAutoEnd", "Z"));
        min_speech = frames((*env)->GetFloatField(env, v, field(env, v, "speechMinLenS", "F")));
        leader = frames((*env)->GetFloatField(env, v, field(env, v, "leaderS", "F")));
        trailer = frames((*env)->GetFloatField(env, v, field(env, v, "trailerS", "F")));
        end_sil = frames((*env)->GetFloatField(env, v, field(env, v, "speechEndSilLenS", "F")));
        sil_max = (long)((*env)->GetFloatField(env, v, field(env, v, "silMaxLenS", "F")) * rate);
        vad_frame = rate / 50;
        if (vad_frame <= 0 || leader < 0 || trailer < 0) {
            return init_error();
        }
        min_speech = min_speech < 1 ? 1 : min_speech;
        end_sil = end_sil < 1 ? 1 : end_sil;
        pre = new_vad();
        vad_buf = malloc((size_t)vad_frame * sizeof(short));
        if (NULL == pre || NULL == vad_buf) {
            return init_error();
        }
    }
    if (speex) {
        if (NULL == s) {
            return init_error();
        }
        int mode = (*env)->GetIntField(env, s, field(env, s, "mode", "I"));
        int quality = (*env)->GetIntField(env, s, field(env, s, "quality", "I"));
        if (mode < 0 || mode >= SPEEX_NB_MODES || quality < 0 || quality > 10) {
            return init_error();
        }
        enc = speex_encoder_init(speex_lib_get_mode(mode));
        if (NULL == enc) {
            return init_error();
        }
        speex_bits_init(&bits);
        speex_encoder_ctl(enc, SPEEX_SET_QUALITY, &quality);
        speex_encoder_ctl(enc, SPEEX_GET_FRAME_SIZE, &enc_frame);
    }
    clear_session();
    state = STATE_IDLE;
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_qihoo_speech_proccess_DataProccessor_getState(JNIEnv *env, jclass cls) {
    return state;
}

JNIEXPORT jint JNICALL Java_com_qihoo_speech_proccess_DataProccessor_reset(JNIEnv *env, jclass cls) {
    if (STATE_IDLE != state) {
        return OTHERERROR;
    }
    clear_session();
    if (NULL != pre) {
        /* The preprocessor's VAD keeps its noise estimate, so a new session gets a new one. */
        speex_preprocess_state_destroy(pre);
        pre = new_vad();
        if (NULL == pre) {
            state = STATE_INVALID;
            return MEMORYERROR;
        }
    }
    if (NULL != enc) {
        speex_encoder_ctl(enc, SPEEX_RESET_STATE, NULL);
    }
    return SUCCESS;
}

JNIEXPORT jbyteArray JNICALL Java_com_qihoo_speech_proccess_DataProccessor_process(JNIEnv *env, jclass cls, jbyteArray data, jint len, jint seq) {
    if (STATE_IDLE != state) {
        proc_state = OTHERERROR;
        return NULL;
    }
    if (ENDED == phase) {
        proc_state = OUTOFSPEECH;
        return NULL;
    }
    out.len = 0;
    jsize size = (NULL == data) ? 0 : (*env)->GetArrayLength(env, data);
    int n = (len < size ? len : size) / 2;
    jbyte *bytes = (n > 0) ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    short *s = malloc((size_t)(n > 0 ? n : 1) * sizeof(short));
    if (NULL == s) {
        if (NULL != bytes) {
            (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        }
        proc_state = MEMORYERROR;
        return NULL;
    }
    for (int i = 0; i < n; i++) {
        s[i] = (short)(((unsigned char)bytes[2 * i]) | (((unsigned char)bytes[2 * i + 1]) << 8));
    }
    if (NULL != bytes) {
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    samples_in += n;
    int start = 0;
    if (rm_zero && !zeros_done) {
        while (start < n && 0 == s[start]) {
            start++;
        }
        zeros_done = start < n;
    }
    int last = seq < 0;
    if (!vad) {
        emit(s + start, n - start);
        if (last) {
            finish();
        }
    } else {
        push(&pending, s + start, n - start);
        int off = 0;
        while (!failed && ENDED != phase && pending.len - off >= vad_frame) {
            on_frame(pending.s + off);
            off += vad_frame;
        }
        drop_front(&pending, off);
        if (last && IN_SPEECH == phase) {
            emit(held.s, held.len);
            emit(pending.s, pending.len);
            finish();
        } else if (BEFORE_SPEECH == phase && (last || samples_in >= sil_max)) {
            phase = ENDED;
            if (!last) {
                free(s);
                proc_state = NOSPEECH;
                return NULL;
            }
        }
    }
    free(s);
    if (failed) {
        proc_state = MEMORYERROR;
        return NULL;
    }
    proc_state = (ENDED == phase) ? ENDOFSPEECH : (out.len > 0 ? SUCCESS : OUTOFSPEECH);
    if (0 == out.len) {
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, out.len);
    if (NULL != result) {
        (*env)->SetByteArrayRegion(env, result, 0, out.len, (const jbyte *)out.b);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_qihoo_speech_proccess_DataProccessor_getProccessState(JNIEnv *env, jclass cls) {
    return proc_state;
}

JNIEXPORT void JNICALL Java_com_qihoo_speech_proccess_DataProccessor_free(JNIEnv *env, jclass cls) {
    free_all();
    state = STATE_UNINIT;
}
