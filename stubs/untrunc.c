/*
 * Stand-in for the native repair engine "untrunc" that MainActivity loads (no registry serves it).
 * It holds the two external functions of Utils.kt (JVM class UtilsKt) and rebuilds no sample
 * tables: the repaired file is the reference's ftyp box, the corrupt file's mdat box and the
 * reference's moov box, whose chunk offsets (stco/co64) are moved to where that mdat now lies.
 * So a recording that lost only its moov, repaired with a reference recorded the same way, plays.
 * isAzRecorder is accepted and not used.
 */
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int64_t off, size, head; } Box; /* offset in the file, whole size, header size */

static uint64_t get(const unsigned char *p, int n) {
    uint64_t v = 0;
    while (n--) v = v << 8 | *p++;
    return v;
}

static void put(unsigned char *p, uint64_t v, int n) {
    while (n--) { p[n] = v & 0xff; v >>= 8; }
}

/* Finds a top-level box; a box that claims more than the file holds ends at the end of the file. */
static int find(FILE *f, const char *type, Box *b) {
    unsigned char h[16];
    int64_t off = 0, end;
    if (!f || fseeko(f, 0, SEEK_END)) return 0;
    end = ftello(f);
    while (off + 8 <= end) {
        int64_t size, head = 8;
        if (fseeko(f, off, SEEK_SET) || fread(h, 1, 8, f) != 8) return 0;
        size = get(h, 4);
        if (size == 1) {
            if (fread(h + 8, 1, 8, f) != 8) return 0;
            size = get(h + 8, 8);
            head = 16;
        } else if (size == 0) {
            size = end - off;
        }
        if (size < head) return 0;
        if (size > end - off) size = end - off;
        if (!memcmp(h + 4, type, 4)) { b->off = off; b->size = size; b->head = head; return 1; }
        off += size;
    }
    return 0;
}

/* Adds delta to every chunk offset under p (the contents of a moov or of a box inside it). */
static void shift(unsigned char *p, int64_t len, int64_t delta) {
    int64_t i = 0;
    while (i + 8 <= len) {
        int64_t size = get(p + i, 4);
        const char *t = (const char *) p + i + 4;
        if (size < 8 || size > len - i) return;
        if (!memcmp(t, "trak", 4) || !memcmp(t, "mdia", 4) || !memcmp(t, "minf", 4) || !memcmp(t, "stbl", 4)) {
            shift(p + i + 8, size - 8, delta);
        } else if (size >= 16 && (!memcmp(t, "stco", 4) || !memcmp(t, "co64", 4))) {
            int w = t[0] == 'c' ? 8 : 4;
            uint64_t n = get(p + i + 12, 4), k;
            for (k = 0; k < n && 16 + (int64_t) (k + 1) * w <= size; k++) {
                unsigned char *e = p + i + 16 + k * w;
                put(e, get(e, w) + delta, w);
            }
        }
        i += size;
    }
}

static unsigned char *load(FILE *f, Box b) {
    unsigned char *p = malloc(b.size);
    if (p && (fseeko(f, b.off, SEEK_SET) || fread(p, 1, b.size, f) != (size_t) b.size)) { free(p); p = NULL; }
    return p;
}

/* Copies len bytes from f at off to o. */
static int copy(FILE *f, int64_t off, int64_t len, FILE *o) {
    char buf[65536];
    if (fseeko(f, off, SEEK_SET)) return 0;
    while (len > 0) {
        size_t n = fread(buf, 1, len < (int64_t) sizeof buf ? (size_t) len : sizeof buf, f);
        if (!n || fwrite(buf, 1, n, o) != n) return 0;
        len -= n;
    }
    return 1;
}

JNIEXPORT jboolean JNICALL
Java_gallaro_fixvideo_videorepairtool_UtilsKt_isValidReference(JNIEnv *env, jclass cls, jstring ok) {
    Box b;
    jboolean valid = JNI_FALSE;
    if (!ok) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, ok, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, ok, path);
    if (f) {
        valid = find(f, "ftyp", &b) && find(f, "moov", &b);
        fclose(f);
    }
    return valid;
}

JNIEXPORT jstring JNICALL
Java_gallaro_fixvideo_videorepairtool_UtilsKt_gallaRo(JNIEnv *env, jclass cls, jstring ok, jstring corrupt,
                                                      jboolean isAzRecorder) {
    const char *ref = (*env)->GetStringUTFChars(env, ok, NULL);
    const char *bad = (*env)->GetStringUTFChars(env, corrupt, NULL);
    FILE *r = fopen(ref, "rb"), *k = fopen(bad, "rb"), *o = NULL;
    Box ftyp = {0, 0, 0}, moov, mdat, refMdat;
    unsigned char *m = NULL, head[16];
    const char *error = NULL;
    char out[4096];
    jstring result = NULL;

    /* <name>_fixed.mp4 beside the corrupt file */
    const char *slash = strrchr(bad, '/'), *dot = strrchr(bad, '.');
    int stem = (int) (dot && (!slash || dot > slash) ? dot - bad : (int64_t) strlen(bad));
    snprintf(out, sizeof out, "%.*s_fixed.mp4", stem, bad);

    if (!find(r, "moov", &moov)) error = "the reference has no moov box";
    else if (!find(k, "mdat", &mdat)) error = "the corrupt file has no mdat box";
    else if (!(m = load(r, moov))) error = "cannot read the reference's moov box";
    else {
        int64_t payload = mdat.size - mdat.head, headSize = payload + 8 <= 0xffffffffLL ? 8 : 16;
        unsigned char *f = NULL;
        if (find(r, "ftyp", &ftyp) && !(f = load(r, ftyp))) ftyp.size = 0;
        /* The reference's offsets point into its own mdat; without one, into the same place as the corrupt's. */
        int64_t oldData = find(r, "mdat", &refMdat) ? refMdat.off + refMdat.head : mdat.off + mdat.head;
        shift(m + moov.head, moov.size - moov.head, ftyp.size + headSize - oldData);
        if (headSize == 8) put(head, payload + 8, 4);
        else { put(head, 1, 4); put(head + 8, payload + 16, 8); }
        memcpy(head + 4, "mdat", 4);
        if (!(o = fopen(out, "wb"))) error = "cannot create the repaired file";
        else if ((ftyp.size && fwrite(f, 1, ftyp.size, o) != (size_t) ftyp.size)
                 || fwrite(head, 1, headSize, o) != (size_t) headSize
                 || !copy(k, mdat.off + mdat.head, payload, o)
                 || fwrite(m, 1, moov.size, o) != (size_t) moov.size) error = "cannot write the repaired file";
        free(f);
    }
    free(m);
    if (r) fclose(r);
    if (k) fclose(k);
    if (o && fclose(o) && !error) error = "cannot write the repaired file";
    if (error) {
        if (o) remove(out);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), error);
    } else {
        result = (*env)->NewStringUTF(env, out);
    }
    (*env)->ReleaseStringUTFChars(env, ok, ref);
    (*env)->ReleaseStringUTFChars(env, corrupt, bad);
    return result;
}
