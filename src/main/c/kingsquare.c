/*
 * The native word engine of by.briretor.kingsquare.processor.WordProcessor.
 *
 * init reads assets/dict/ru.txt or assets/dict/en.txt (one upper-case word per line, UTF-8) out of
 * the APK zip into a letter trie. Words are kept as letter codes 1..n of the loaded alphabet; each
 * trie node carries flags: a dictionary or user word, used in this game, prohibited.
 * getNewWord and continueGame start a game (the used words and the session's prohibited marks
 * are replaced by the ones given), solve marks the words played. solve searches the board with a
 * depth-first walk along the trie, where one empty cell may take any letter.
 */
#include <jni.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <zlib.h>

#define MAXW 64         /* longest word; also the largest board (cells of a 64-bit mask) */
#define F_WORD 1
#define F_USED 2
#define F_DB_BANNED 4 /* prohibited by the list given to init */
#define F_SESSION_BANNED 8 /* prohibited by the list given when the game started */
#define F_BANNED (F_DB_BANNED | F_SESSION_BANNED)
#define EMPTY 0
#define BLOCKED 255     /* a cell holding a letter outside the alphabet */

typedef struct {
    int child, next;    /* first child and next sibling; 0 is none (the root is node 0) */
    unsigned char letter, flags;
} Node;

static Node *nodes;
static int nnodes, cap;
static jchar alpha[34]; /* alpha[code], code 1..nalpha */
static int nalpha;

/* solve's board and search state */
static int rows, cols, maxlen, best, nbest, bestnode, bestwild;
static unsigned char board[MAXW], path[MAXW], spell[MAXW], bestpath[MAXW], bestspell[MAXW];

static int code_of(jchar c)
{
    int i;
    if (c >= 'a' && c <= 'z') c -= 32;
    else if (c >= 0x430 && c <= 0x44F) c -= 32;
    else if (c == 0x451) c = 0x401;
    for (i = 1; i <= nalpha; i++)
        if (alpha[i] == c) return i;
    return 0;
}

static int child(int n, int letter, int create)
{
    int c;
    for (c = nodes[n].child; c; c = nodes[c].next)
        if (nodes[c].letter == letter) return c;
    if (!create) return 0;
    if (nnodes == cap) {
        cap *= 2;
        nodes = realloc(nodes, cap * sizeof(Node));
    }
    c = nnodes++;
    nodes[c].child = 0;
    nodes[c].next = nodes[n].child;
    nodes[c].letter = letter;
    nodes[c].flags = 0;
    nodes[n].child = c;
    return c;
}

static int find(const unsigned char *w, int len, int create)
{
    int i, n = 0;
    if (!nodes) return 0;
    for (i = 0; i < len; i++)
        if (!(n = child(n, w[i], create))) return 0;
    return n;
}

/* A Java string as letter codes; 0 if null, empty, too long or not of the alphabet. */
static int jcodes(JNIEnv *env, jstring s, unsigned char *w)
{
    jchar b[MAXW];
    int i, n;
    if (!s || (n = (*env)->GetStringLength(env, s)) < 1 || n > MAXW) return 0;
    (*env)->GetStringRegion(env, s, 0, n, b);
    for (i = 0; i < n; i++)
        if (!(w[i] = code_of(b[i]))) return 0;
    return n;
}

static void mark(JNIEnv *env, jstring s, int flag)
{
    unsigned char w[MAXW];
    int n = jcodes(env, s, w);
    if (n && nodes) {
        n = find(w, n, 1); /* before indexing: find may move nodes */
        nodes[n].flags |= flag;
    }
}

static void mark_all(JNIEnv *env, jobjectArray a, int flag)
{
    int i, n = a ? (*env)->GetArrayLength(env, a) : 0;
    for (i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        mark(env, s, flag);
        (*env)->DeleteLocalRef(env, s);
    }
}

static void clear_used(void)
{
    int i;
    for (i = 0; i < nnodes; i++) nodes[i].flags &= ~(F_USED | F_SESSION_BANNED);
}

static jstring to_jstring(JNIEnv *env, const unsigned char *w, int n)
{
    jchar b[MAXW];
    int i;
    for (i = 0; i < n; i++) b[i] = alpha[w[i]];
    return (*env)->NewString(env, b, n);
}

static unsigned u16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned long u32(const unsigned char *p) { return u16(p) | (unsigned long)u16(p + 2) << 16; }

/* The bytes of a stored or deflated zip entry (malloc'ed), or NULL. */
static unsigned char *read_entry(const char *zip, const char *name, unsigned long *size)
{
    FILE *f = fopen(zip, "rb");
    unsigned char *buf, *e, *p, *out = NULL;
    long len;
    unsigned i, count;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    len = ftell(f);
    rewind(f);
    buf = malloc(len > 0 ? len : 1);
    if (len < 22 || fread(buf, 1, len, f) != (size_t)len) len = 0;
    fclose(f);
    for (e = buf + len - 22; len && e >= buf && u32(e) != 0x06054b50; e--);
    if (!len || e < buf) goto done;
    count = u16(e + 10);
    for (p = buf + u32(e + 16), i = 0; i < count; i++, p += 46 + u16(p + 28) + u16(p + 30) + u16(p + 32)) {
        unsigned char *local = buf + u32(p + 42), *data;
        if (u16(p + 28) != strlen(name) || memcmp(p + 46, name, u16(p + 28))) continue;
        data = local + 30 + u16(local + 26) + u16(local + 28);
        *size = u32(p + 24);
        out = malloc(*size + 1);
        if (u16(p + 10) == 0) {
            memcpy(out, data, *size);
        } else {
            z_stream z;
            int r;
            memset(&z, 0, sizeof z);
            z.next_in = data;
            z.avail_in = u32(p + 20);
            z.next_out = out;
            z.avail_out = *size;
            inflateInit2(&z, -MAX_WBITS);
            r = inflate(&z, Z_FINISH);
            inflateEnd(&z);
            if (r != Z_STREAM_END) {
                free(out);
                out = NULL;
            }
        }
        break;
    }
done:
    free(buf);
    return out;
}

/* Adds the UTF-8 lines of text as words; returns how many. */
static int load_words(unsigned char *text, unsigned long size)
{
    unsigned char w[MAXW];
    unsigned long i = 0;
    int n = 0, len = 0, ok = 1;
    for (; i <= size; i++) {
        unsigned c = i < size ? text[i] : '\n';
        if (c == '\n' || c == '\r') {
            if (ok && len) {
                ok = find(w, len, 1);
                nodes[ok].flags |= F_WORD;
                n++;
            }
            len = 0;
            ok = 1;
            continue;
        }
        if ((c & 0xE0) == 0xC0 && i + 1 < size) c = (c & 0x1F) << 6 | (text[++i] & 0x3F);
        if (len == MAXW || !(w[len++] = code_of(c))) ok = 0;
    }
    return n;
}

JNIEXPORT void JNICALL Java_by_briretor_kingsquare_processor_WordProcessor_destroy(JNIEnv *env, jobject self)
{
    free(nodes);
    nodes = NULL;
    nnodes = cap = 0;
}

JNIEXPORT jint JNICALL Java_by_briretor_kingsquare_processor_WordProcessor_init(JNIEnv *env, jobject self,
        jobjectArray userWords, jobjectArray prohibited, jstring apkPath, jint dictionary)
{
    const char *apk;
    unsigned char *text;
    unsigned long size;
    int i, n = 0;

    Java_by_briretor_kingsquare_processor_WordProcessor_destroy(env, self);
    srand(time(NULL));
    nalpha = 0;
    if (dictionary == 0) {
        for (i = 0x410; i <= 0x42F; i++) {
            alpha[++nalpha] = i;
            if (i == 0x415) alpha[++nalpha] = 0x401; /* Ё after Е */
        }
    } else {
        for (i = 'A'; i <= 'Z'; i++) alpha[++nalpha] = i;
    }
    cap = 1024;
    nodes = calloc(cap, sizeof(Node));
    nnodes = 1;

    apk = (*env)->GetStringUTFChars(env, apkPath, NULL);
    text = read_entry(apk, dictionary == 0 ? "assets/dict/ru.txt" : "assets/dict/en.txt", &size);
    (*env)->ReleaseStringUTFChars(env, apkPath, apk);
    if (text) {
        n = load_words(text, size);
        free(text);
    }
    mark_all(env, userWords, F_WORD);
    mark_all(env, prohibited, F_DB_BANNED);
    return n;
}

JNIEXPORT jboolean JNICALL Java_by_briretor_kingsquare_processor_WordProcessor_isAcceptable(JNIEnv *env,
        jobject self, jstring word)
{
    unsigned char w[MAXW];
    int n = jcodes(env, word, w);
    return n && (n = find(w, n, 0)) && (nodes[n].flags & (F_WORD | F_BANNED)) == F_WORD;
}

/* Walks the words of length len; counts *k down over the free ones and stops at the one where it
 * was 0, its letters in w. */
static int pick(int n, int depth, int len, unsigned char *w, long *k)
{
    int c, r;
    for (c = nodes[n].child; c; c = nodes[c].next) {
        w[depth] = nodes[c].letter;
        if (depth + 1 == len) {
            if ((nodes[c].flags & (F_WORD | F_USED | F_BANNED)) == F_WORD && (*k)-- == 0) return c;
        } else if ((r = pick(c, depth + 1, len, w, k)) != 0) {
            return r;
        }
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_by_briretor_kingsquare_processor_WordProcessor_getNewWord(JNIEnv *env,
        jobject self, jint length, jobjectArray prohibited)
{
    unsigned char w[MAXW];
    long k = LONG_MAX, total;
    int n;
    if (!nodes || length < 1 || length > MAXW) return NULL;
    clear_used();
    mark_all(env, prohibited, F_SESSION_BANNED);
    pick(0, 0, length, w, &k);
    if ((total = LONG_MAX - k) == 0) return NULL;
    k = rand() % total;
    n = pick(0, 0, length, w, &k);
    nodes[n].flags |= F_USED;
    return to_jstring(env, w, length);
}

JNIEXPORT void JNICALL Java_by_briretor_kingsquare_processor_WordProcessor_continueGame(JNIEnv *env,
        jobject self, jobjectArray usedWords, jobjectArray prohibited)
{
    if (!nodes) return;
    clear_used();
    mark_all(env, usedWords, F_USED);
    mark_all(env, prohibited, F_SESSION_BANNED);
}

/* path[0..depth] ends at cell, spelling the trie node n; wild is the empty cell given a letter, or
 * -1. Keeps the longest free word through wild, random among equals. */
static void walk(int cell, int n, int depth, uint64_t seen, int wild)
{
    static const int dr[] = {-1, 1, 0, 0}, dc[] = {0, 0, -1, 1};
    int d, c;
    path[depth] = cell;
    spell[depth++] = nodes[n].letter;
    seen |= (uint64_t)1 << cell;
    if (wild >= 0 && depth >= 2 && depth >= best && (nodes[n].flags & (F_WORD | F_USED | F_BANNED)) == F_WORD) {
        if (depth > best) {
            best = depth;
            nbest = 0;
        }
        if (rand() % ++nbest == 0) {
            memcpy(bestpath, path, depth);
            memcpy(bestspell, spell, depth);
            bestnode = n;
            bestwild = wild;
        }
    }
    if (depth == maxlen) return;
    for (d = 0; d < 4; d++) {
        int r = cell / cols + dr[d], col = cell % cols + dc[d], next = r * cols + col;
        if (r < 0 || r >= rows || col < 0 || col >= cols || (seen >> next & 1) || board[next] == BLOCKED) continue;
        if (board[next] != EMPTY) {
            if ((c = child(n, board[next], 0)) != 0) walk(next, c, depth, seen, wild);
        } else if (wild < 0) {
            for (c = nodes[n].child; c; c = nodes[c].next) walk(next, c, depth, seen, next);
        }
    }
}

JNIEXPORT jobject JNICALL Java_by_briretor_kingsquare_processor_WordProcessor_solve(JNIEnv *env, jobject self,
        jstring lastWord, jobjectArray letters, jint w, jint h, jint maxLength)
{
    unsigned char one[1];
    jint xs[MAXW], ys[MAXW];
    int i, j, c;
    jclass cls;
    jintArray wx, wy;

    if (!nodes) return NULL;
    mark(env, lastWord, F_USED);
    rows = (*env)->GetArrayLength(env, letters);
    cols = 0;
    for (i = 0; i < rows; i++) {
        jobjectArray row = (*env)->GetObjectArrayElement(env, letters, i);
        cols = (*env)->GetArrayLength(env, row);
        if (rows * cols > MAXW) return NULL;
        for (j = 0; j < cols; j++) {
            jstring s = (*env)->GetObjectArrayElement(env, row, j);
            board[i * cols + j] = !s ? EMPTY : jcodes(env, s, one) == 1 ? one[0] : BLOCKED;
            (*env)->DeleteLocalRef(env, s);
        }
        (*env)->DeleteLocalRef(env, row);
    }

    maxlen = maxLength < MAXW ? maxLength : MAXW;
    best = nbest = 0;
    for (i = 0; i < rows * cols; i++) {
        if (board[i] == EMPTY) {
            for (c = nodes[0].child; c; c = nodes[c].next) walk(i, c, 0, 0, i);
        } else if (board[i] != BLOCKED && (c = child(0, board[i], 0)) != 0) {
            walk(i, c, 0, 0, -1);
        }
    }
    if (!best) return NULL;

    nodes[bestnode].flags |= F_USED;
    for (i = 0; i < best; i++) {
        xs[i] = bestpath[i] / cols;
        ys[i] = bestpath[i] % cols;
        if (bestpath[i] == bestwild) j = i;
    }
    wx = (*env)->NewIntArray(env, best);
    wy = (*env)->NewIntArray(env, best);
    (*env)->SetIntArrayRegion(env, wx, 0, best, xs);
    (*env)->SetIntArrayRegion(env, wy, 0, best, ys);
    cls = (*env)->FindClass(env, "by/briretor/kingsquare/processor/Result");
    return (*env)->NewObject(env, cls,
            (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;II[I[I)V"),
            to_jstring(env, bestspell, best), to_jstring(env, bestspell + j, 1),
            bestwild / cols, bestwild % cols, wx, wy);
}
