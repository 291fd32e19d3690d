/*
 * Stand-in for the native visio stack (libvisio-client-jni) behind com.teldetor.mobile.VisioClientNative.
 * It keeps its state behind the pointer nativeInit returns, writes every log line to a time-named .log file in
 * the logs directory given to init, and talks to the stand-in visio server (stubs/server/standin/VisioServer.java)
 * over one TCP connection: tab-separated text lines, each binary payload sent right after a line ending with its
 * length. Requests are answered by an "R" line; "E" lines are events that a reader thread queues for
 * nativeProcessMessage (or, for frames, audio and joined-user counts, keeps in the state).
 */
#include <jni.h>

#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define MAX_FIELDS 16
#define MAX_AUDIO_QUEUE (1 << 20)

typedef struct event {
    int type;
    int param;
    char *str[7];           /* contact fields (types 2, 3), login (20) or PDF name (17) in str[0] */
    int status;
    int twilio;
    unsigned char *data;    /* image or PDF bytes (16, 17) */
    int len;
    struct event *next;
} event_t;

typedef struct frame {
    char *login;
    unsigned char *data;
    int len;
    int fresh;
    struct frame *next;
} frame_t;

typedef struct {
    pthread_mutex_t lock;           /* guards the fields below */
    pthread_cond_t cond;
    pthread_mutex_t write_lock;     /* one writer at a time on the socket */
    pthread_mutex_t request_lock;   /* one request waiting for its answer at a time */
    char *host;
    int port;
    char *cert_path;
    int dtls;
    int sock;
    int started;
    int connected;
    int stopping;
    int kicked;
    pthread_t reader;
    int reply_state;                /* 0 waiting, 1 answered, -1 connection gone */
    int reply_ok;
    char reply[MAX_FIELDS][256];
    int reply_count;
    event_t *reply_contacts;
    int logged_in;
    int can_call;
    int max_videos;
    int num_videos;
    int sleep_minutes;
    char new_version[512];
    int session_id;
    int joined_count;
    int joined_mcu;
    int joined_wb;
    int use_wb;
    int muted;
    int params[7];                  /* width, height, video in, video out, orientation, audio in, audio out */
    char *video_login[4];
    frame_t *frames;
    unsigned char *send_audio;
    jlong send_audio_cap;
    unsigned char *recv_audio;
    jlong recv_audio_cap;
    unsigned char *audio_in;
    int audio_in_len;
    event_t *head;
    event_t *tail;
    event_t *delivered;             /* the last message handed to Java: its bytes live until the next call */
} visio_t;

static FILE *g_log;
static pthread_mutex_t g_log_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_verbose;
static int g_aspect_width;
static int g_aspect_height;

/* ---- log file ---- */

static void log_line(char level, const char *fmt, ...)
{
    char message[2048];
    va_list ap;
    struct timeval tv;
    struct tm tm;
    char stamp[32];

    if (level == 'V' && !g_verbose)
        return;
    va_start(ap, fmt);
    vsnprintf(message, sizeof(message), fmt, ap);
    va_end(ap);
    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", &tm);
    pthread_mutex_lock(&g_log_lock);
    if (g_log != NULL) {
        fprintf(g_log, "%s.%03d %c %s\n", stamp, (int) (tv.tv_usec / 1000), level, message);
        fflush(g_log);
    }
    pthread_mutex_unlock(&g_log_lock);
}

static void open_log(const char *directory)
{
    char path[4096];
    char name[64];
    struct timeval tv;
    struct tm tm;
    FILE *file;

    mkdir(directory, 0775);
    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    strftime(name, sizeof(name), "%Y%m%d-%H%M%S", &tm);
    snprintf(path, sizeof(path), "%s/%s-%03d.log", directory, name, (int) (tv.tv_usec / 1000));
    file = fopen(path, "a");
    pthread_mutex_lock(&g_log_lock);
    if (g_log != NULL)
        fclose(g_log);
    g_log = file;
    pthread_mutex_unlock(&g_log_lock);
}

static jboolean log_java(JNIEnv *env, char level, jstring msg)
{
    const char *text;

    if (msg == NULL)
        return JNI_FALSE;
    text = (*env)->GetStringUTFChars(env, msg, NULL);
    log_line(level, "%s", text);
    (*env)->ReleaseStringUTFChars(env, msg, text);
    return g_log != NULL;
}

/* ---- text helpers ---- */

/* Escapes tab, newline and backslash so a value fits in one field. */
static void escape(const char *in, char *out, size_t size)
{
    size_t n = 0;

    for (; in != NULL && *in != '\0' && n + 3 < size; in++) {
        if (*in == '\t' || *in == '\n' || *in == '\\') {
            out[n++] = '\\';
            out[n++] = (*in == '\t') ? 't' : (*in == '\n') ? 'n' : '\\';
        }
        else if (*in != '\r') {
            out[n++] = *in;
        }
    }
    out[n] = '\0';
}

static void unescape(char *s)
{
    char *out = s;

    for (; *s != '\0'; s++) {
        if (*s == '\\' && s[1] != '\0') {
            s++;
            *out++ = (*s == 't') ? '\t' : (*s == 'n') ? '\n' : *s;
        }
        else {
            *out++ = *s;
        }
    }
    *out = '\0';
}

static char *jstring_escaped(JNIEnv *env, jstring value, char *out, size_t size)
{
    const char *text;

    out[0] = '\0';
    if (value != NULL) {
        text = (*env)->GetStringUTFChars(env, value, NULL);
        escape(text, out, size);
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
    return out;
}

/* ---- socket ---- */

static int write_all(int sock, const void *data, size_t len)
{
    const unsigned char *p = data;

    while (len > 0) {
        ssize_t n = send(sock, p, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

/* Sends one line and its optional payload. */
static int send_line(visio_t *v, const char *line, const void *data, int len)
{
    int result = -1;

    pthread_mutex_lock(&v->write_lock);
    if (v->connected
            && write_all(v->sock, line, strlen(line)) == 0
            && write_all(v->sock, "\n", 1) == 0
            && (len <= 0 || write_all(v->sock, data, (size_t) len) == 0))
        result = 0;
    pthread_mutex_unlock(&v->write_lock);
    return result;
}

static void free_event(event_t *e)
{
    int i;

    if (e == NULL)
        return;
    for (i = 0; i < 7; i++)
        free(e->str[i]);
    free(e->data);
    free(e);
}

static void free_events(event_t *e)
{
    while (e != NULL) {
        event_t *next = e->next;
        free_event(e);
        e = next;
    }
}

/* Sends a request and waits for its "R" line. Returns the answer's ok flag (0 on no answer); the answer's
 * other fields go to out (when given) and their count to *count. */
static int request(visio_t *v, const char *line, const void *data, int len, event_t **contacts,
                   char out[][256], int *count)
{
    int ok = 0;
    struct timespec deadline;

    pthread_mutex_lock(&v->request_lock);
    pthread_mutex_lock(&v->lock);
    v->reply_state = 0;
    v->reply_count = 0;
    free_events(v->reply_contacts);
    v->reply_contacts = NULL;
    pthread_mutex_unlock(&v->lock);
    if (send_line(v, line, data, len) == 0) {
        clock_gettime(CLOCK_REALTIME, &deadline);
        deadline.tv_sec += 10;
        pthread_mutex_lock(&v->lock);
        while (v->reply_state == 0)
            if (pthread_cond_timedwait(&v->cond, &v->lock, &deadline) == ETIMEDOUT)
                break;
        ok = (v->reply_state == 1) && v->reply_ok;
        if (out != NULL) {
            *count = ok ? v->reply_count : 0;
            memcpy(out, v->reply, sizeof(v->reply));
        }
        if (contacts != NULL) {
            *contacts = v->reply_contacts;
            v->reply_contacts = NULL;
        }
        pthread_mutex_unlock(&v->lock);
    }
    pthread_mutex_unlock(&v->request_lock);
    log_line('D', "Request %.*s: %s", (int) strcspn(line, "\t"), line, ok ? "ok" : "failed");
    return ok;
}

/* ---- reader thread ---- */

static void queue_event(visio_t *v, event_t *e)
{
    if (v->tail == NULL)
        v->head = e;
    else
        v->tail->next = e;
    v->tail = e;
}

static event_t *new_event(int type, int param)
{
    event_t *e = calloc(1, sizeof(event_t));

    e->type = type;
    e->param = param;
    return e;
}

/* Fields: login, name, folder, email, phone, function, description, status, twilio. */
static event_t *contact_event(int type, char **f, int count)
{
    event_t *e = new_event(type, 0);
    int i;

    for (i = 0; i < 7; i++)
        e->str[i] = strdup(i < count ? f[i] : "");
    e->status = count > 7 ? atoi(f[7]) : 1;
    e->twilio = count > 8 ? atoi(f[8]) : 0;
    return e;
}

static unsigned char *read_payload(FILE *in, int len)
{
    unsigned char *data = malloc(len > 0 ? (size_t) len : 1);

    if (len > 0 && fread(data, 1, (size_t) len, in) != (size_t) len) {
        free(data);
        return NULL;
    }
    return data;
}

static void store_frame(visio_t *v, const char *login, unsigned char *data, int len)
{
    frame_t *f;

    for (f = v->frames; f != NULL && strcmp(f->login, login) != 0; f = f->next)
        ;
    if (f == NULL) {
        f = calloc(1, sizeof(frame_t));
        f->login = strdup(login);
        f->next = v->frames;
        v->frames = f;
    }
    free(f->data);
    f->data = data;
    f->len = len;
    f->fresh = 1;
}

static void append_audio(visio_t *v, const unsigned char *data, int len)
{
    if (len > MAX_AUDIO_QUEUE)
        return;
    if (v->audio_in_len + len > MAX_AUDIO_QUEUE) {
        int drop = v->audio_in_len + len - MAX_AUDIO_QUEUE;
        memmove(v->audio_in, v->audio_in + drop, (size_t) (v->audio_in_len - drop));
        v->audio_in_len -= drop;
    }
    if (v->audio_in == NULL)
        v->audio_in = malloc(MAX_AUDIO_QUEUE);
    memcpy(v->audio_in + v->audio_in_len, data, (size_t) len);
    v->audio_in_len += len;
}

/* Handles one event line (f[0] is "E"); returns -1 when its payload could not be read. */
static int handle_event(visio_t *v, FILE *in, char **f, int n)
{
    const char *what = f[1];
    unsigned char *data = NULL;
    int len = 0;
    event_t *e = NULL;

    if (strcmp(what, "IMAGE") == 0 || strcmp(what, "PDF") == 0 || strcmp(what, "FRAME") == 0
            || strcmp(what, "AUDIO") == 0) {
        len = atoi(f[n - 1]);
        data = read_payload(in, len);
        if (data == NULL)
            return -1;
    }
    pthread_mutex_lock(&v->lock);
    if (strcmp(what, "CALLED") == 0 && n >= 4) {
        v->session_id = atoi(f[2]);
        e = contact_event(3, f + 3, n - 3);
    }
    else if (strcmp(what, "CONTACT") == 0 && n >= 3)
        e = contact_event(2, f + 2, n - 2);
    else if (strcmp(what, "ERROR") == 0 && n >= 3)
        e = new_event(1, atoi(f[2]));
    else if (strcmp(what, "JOIN") == 0) {
        if (n >= 3)
            v->session_id = atoi(f[2]);
        e = new_event(4, 0);
    }
    else if (strcmp(what, "CLOSE") == 0) {
        v->joined_count = 0;
        e = new_event(5, 0);
    }
    else if (strcmp(what, "DISCONNECTED") == 0) {
        v->kicked = 1;
        v->logged_in = 0;
        e = new_event(6, 0);
    }
    else if (strcmp(what, "JOINED") == 0 && n >= 3)
        v->joined_count = atoi(f[2]);
    else if (strcmp(what, "PROGRESS") == 0 && n >= 3)
        e = new_event(8, atoi(f[2]));
    else if (strcmp(what, "DPROGRESS") == 0 && n >= 3)
        e = new_event(9, atoi(f[2]));
    else if (strcmp(what, "ZOOM") == 0 && n >= 3)
        e = new_event(10, atoi(f[2]));
    else if (strcmp(what, "RESET") == 0)
        e = new_event(11, 0);
    else if (strcmp(what, "ROTATE") == 0)
        e = new_event(12, n >= 3 ? atoi(f[2]) : 0);
    else if (strcmp(what, "PHOTO") == 0)
        e = new_event(13, n >= 3 ? atoi(f[2]) : 0);
    else if (strcmp(what, "FLASH") == 0)
        e = new_event(14, 0);
    else if (strcmp(what, "SWITCH") == 0)
        e = new_event(15, 0);
    else if (strcmp(what, "IMAGE") == 0) {
        e = new_event(16, 0);
        e->data = data;
        e->len = len;
        data = NULL;
    }
    else if (strcmp(what, "PDF") == 0 && n >= 4) {
        e = new_event(17, 0);
        e->str[0] = strdup(f[2]);
        e->data = data;
        e->len = len;
        data = NULL;
    }
    else if (strcmp(what, "SLOT") == 0 && n >= 3)
        e = new_event(18, atoi(f[2]));
    else if (strcmp(what, "USER") == 0 && n >= 4) {
        e = new_event(20, atoi(f[3]));
        e->str[0] = strdup(f[2]);
    }
    else if (strcmp(what, "FRAME") == 0 && n >= 4) {
        store_frame(v, f[2], data, len);
        data = NULL;
    }
    else if (strcmp(what, "AUDIO") == 0) {
        if (!v->muted)
            append_audio(v, data, len);
    }
    else
        log_line('W', "Unknown event %s", what);
    if (e != NULL)
        queue_event(v, e);
    pthread_mutex_unlock(&v->lock);
    free(data);
    if (e != NULL)
        log_line('D', "Event %s (message %d)", what, e->type);
    return 0;
}

static void *reader_main(void *arg)
{
    visio_t *v = arg;
    FILE *in = fdopen(dup(v->sock), "rb");
    char *line = NULL;
    size_t capacity = 0;
    ssize_t length;
    char *f[MAX_FIELDS];
    int n;
    int i;

    while (in != NULL && (length = getline(&line, &capacity, in)) > 0) {
        if (line[length - 1] == '\n')
            line[length - 1] = '\0';
        n = 0;
        f[n++] = line;
        for (i = 0; line[i] != '\0' && n < MAX_FIELDS; i++)
            if (line[i] == '\t') {
                line[i] = '\0';
                f[n++] = line + i + 1;
            }
        for (i = 0; i < n; i++)
            unescape(f[i]);
        if (strcmp(f[0], "R") == 0) {
            pthread_mutex_lock(&v->lock);
            v->reply_ok = n > 1 && atoi(f[1]) != 0;
            v->reply_count = 0;
            for (i = 2; i < n; i++) {
                snprintf(v->reply[v->reply_count], sizeof(v->reply[0]), "%s", f[i]);
                v->reply_count++;
            }
            v->reply_state = 1;
            pthread_cond_broadcast(&v->cond);
            pthread_mutex_unlock(&v->lock);
        }
        else if (strcmp(f[0], "C") == 0) {
            event_t *c = contact_event(2, f + 1, n - 1);
            pthread_mutex_lock(&v->lock);
            c->next = v->reply_contacts;
            v->reply_contacts = c;
            pthread_mutex_unlock(&v->lock);
        }
        else if (strcmp(f[0], "E") == 0 && n >= 2) {
            if (handle_event(v, in, f, n) != 0)
                break;
        }
    }
    free(line);
    if (in != NULL)
        fclose(in);
    pthread_mutex_lock(&v->lock);
    v->connected = 0;
    v->logged_in = 0;
    v->joined_mcu = 0;
    v->joined_wb = 0;
    v->reply_state = -1;
    pthread_cond_broadcast(&v->cond);
    if (!v->stopping && !v->kicked)
        queue_event(v, new_event(7, 0));
    pthread_mutex_unlock(&v->lock);
    log_line(v->stopping ? 'I' : 'W', v->stopping ? "Connection closed" : "Connection to the server lost");
    return NULL;
}

/* ---- life cycle ---- */

static void stop_stack(visio_t *v)
{
    if (!v->started)
        return;
    pthread_mutex_lock(&v->lock);
    v->stopping = 1;
    pthread_mutex_unlock(&v->lock);
    shutdown(v->sock, SHUT_RDWR);
    pthread_join(v->reader, NULL);
    close(v->sock);
    pthread_mutex_lock(&v->lock);
    v->started = 0;
    v->session_id = 0;
    v->joined_count = 0;
    free_events(v->head);
    v->head = v->tail = NULL;
    pthread_mutex_unlock(&v->lock);
    log_line('I', "Stack stopped");
}

static int start_stack(visio_t *v)
{
    struct addrinfo hints;
    struct addrinfo *res = NULL;
    char port[16];
    int sock;

    if (v->started && v->connected)
        return 1;
    stop_stack(v);
    if (v->host == NULL)
        return 0;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port, sizeof(port), "%d", v->port);
    if (getaddrinfo(v->host, port, &hints, &res) != 0 || res == NULL) {
        log_line('E', "Unable to resolve %s", v->host);
        return 0;
    }
    sock = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    if (sock < 0 || connect(sock, res->ai_addr, res->ai_addrlen) != 0) {
        log_line('E', "Unable to connect to %s:%d: %s", v->host, v->port, strerror(errno));
        if (sock >= 0)
            close(sock);
        freeaddrinfo(res);
        return 0;
    }
    freeaddrinfo(res);
    setsockopt(sock, IPPROTO_TCP, TCP_NODELAY, &(int) { 1 }, sizeof(int));
    v->sock = sock;
    v->connected = 1;
    v->stopping = 0;
    v->kicked = 0;
    v->started = 1;
    pthread_create(&v->reader, NULL, reader_main, v);
    log_line('I', "Stack started, connected to %s:%d", v->host, v->port);
    return 1;
}

#define STACK ((visio_t *) (intptr_t) stack)
#define JNI(name) Java_com_teldetor_mobile_VisioClientNative_##name

JNIEXPORT jlong JNICALL JNI(nativeInit)(JNIEnv *env, jobject self, jstring packageName, jstring logsDirectory)
{
    visio_t *v = calloc(1, sizeof(visio_t));
    const char *text;

    if (logsDirectory != NULL) {
        text = (*env)->GetStringUTFChars(env, logsDirectory, NULL);
        open_log(text);
        (*env)->ReleaseStringUTFChars(env, logsDirectory, text);
    }
    pthread_mutex_init(&v->lock, NULL);
    pthread_cond_init(&v->cond, NULL);
    pthread_mutex_init(&v->write_lock, NULL);
    pthread_mutex_init(&v->request_lock, NULL);
    v->sock = -1;
    v->num_videos = -1;
    v->max_videos = 4;
    if (packageName != NULL) {
        text = (*env)->GetStringUTFChars(env, packageName, NULL);
        log_line('I', "Visio stack initialized for %s", text);
        (*env)->ReleaseStringUTFChars(env, packageName, text);
    }
    return (jlong) (intptr_t) v;
}

JNIEXPORT void JNICALL JNI(nativeEnableVerboseLogs)(JNIEnv *env, jobject self, jboolean enable)
{
    g_verbose = enable;
}

JNIEXPORT jboolean JNICALL JNI(nativeLogError)(JNIEnv *env, jclass cls, jstring msg)
{
    return log_java(env, 'E', msg);
}

JNIEXPORT jboolean JNICALL JNI(nativeLogWarning)(JNIEnv *env, jclass cls, jstring msg)
{
    return log_java(env, 'W', msg);
}

JNIEXPORT jboolean JNICALL JNI(nativeLogDebug)(JNIEnv *env, jclass cls, jstring msg)
{
    return log_java(env, 'D', msg);
}

JNIEXPORT jboolean JNICALL JNI(nativeLogVerbose)(JNIEnv *env, jclass cls, jstring msg)
{
    return log_java(env, 'V', msg);
}

JNIEXPORT jboolean JNICALL JNI(nativeLogInfo)(JNIEnv *env, jclass cls, jstring msg)
{
    return log_java(env, 'I', msg);
}

JNIEXPORT void JNICALL JNI(nativeDestroy)(JNIEnv *env, jobject self, jlong stack)
{
    visio_t *v = STACK;
    frame_t *f;
    int i;

    if (v == NULL)
        return;
    stop_stack(v);
    free_events(v->head);
    free_events(v->reply_contacts);
    free_event(v->delivered);
    while (v->frames != NULL) {
        f = v->frames->next;
        free(v->frames->login);
        free(v->frames->data);
        free(v->frames);
        v->frames = f;
    }
    for (i = 0; i < 4; i++)
        free(v->video_login[i]);
    free(v->audio_in);
    free(v->host);
    free(v->cert_path);
    pthread_mutex_destroy(&v->lock);
    pthread_cond_destroy(&v->cond);
    pthread_mutex_destroy(&v->write_lock);
    pthread_mutex_destroy(&v->request_lock);
    free(v);
    log_line('I', "Visio stack destroyed");
}

JNIEXPORT jboolean JNICALL JNI(nativeIsStarted)(JNIEnv *env, jobject self, jlong stack)
{
    return STACK != NULL && STACK->started && STACK->connected;
}

JNIEXPORT void JNICALL JNI(nativeSetServer)(JNIEnv *env, jobject self, jlong stack, jstring host, jint port)
{
    const char *text;

    if (STACK == NULL || host == NULL)
        return;
    text = (*env)->GetStringUTFChars(env, host, NULL);
    free(STACK->host);
    STACK->host = strdup(text);
    (*env)->ReleaseStringUTFChars(env, host, text);
    STACK->port = port;
    log_line('I', "Server %s:%d", STACK->host, port);
}

JNIEXPORT void JNICALL JNI(nativeSetCertificatePath)(JNIEnv *env, jobject self, jlong stack, jstring path)
{
    const char *text;

    if (STACK == NULL || path == NULL)
        return;
    text = (*env)->GetStringUTFChars(env, path, NULL);
    free(STACK->cert_path);
    STACK->cert_path = strdup(text);
    (*env)->ReleaseStringUTFChars(env, path, text);
}

JNIEXPORT void JNICALL JNI(nativeUseDTLS)(JNIEnv *env, jobject self, jlong stack, jboolean use)
{
    if (STACK != NULL)
        STACK->dtls = use;
}

JNIEXPORT jboolean JNICALL JNI(nativeStart)(JNIEnv *env, jobject self, jlong stack)
{
    return STACK != NULL && start_stack(STACK);
}

JNIEXPORT jboolean JNICALL JNI(nativeConnect)(JNIEnv *env, jobject self, jlong stack, jstring username,
                                              jstring password)
{
    visio_t *v = STACK;
    char login[256];
    char secret[256];
    char line[600];
    char reply[MAX_FIELDS][256];
    int count = 0;
    int ok;

    if (v == NULL)
        return JNI_FALSE;
    snprintf(line, sizeof(line), "LOGIN\t%s\t%s", jstring_escaped(env, username, login, sizeof(login)),
             jstring_escaped(env, password, secret, sizeof(secret)));
    ok = request(v, line, NULL, 0, NULL, reply, &count);
    pthread_mutex_lock(&v->lock);
    v->logged_in = ok;
    if (count >= 3) {
        v->can_call = atoi(reply[0]);
        v->max_videos = atoi(reply[1]);
        snprintf(v->new_version, sizeof(v->new_version), "%s", reply[2]);
    }
    pthread_mutex_unlock(&v->lock);
    log_line(ok ? 'I' : 'E', ok ? "Logged in as %s" : "Login refused for %s", login);
    return ok;
}

JNIEXPORT jboolean JNICALL JNI(nativeCanCall)(JNIEnv *env, jobject self, jlong stack)
{
    return STACK != NULL && STACK->logged_in && STACK->can_call;
}

JNIEXPORT jboolean JNICALL JNI(nativeDisconnect)(JNIEnv *env, jobject self, jlong stack, jboolean force)
{
    visio_t *v = STACK;
    int ok;

    if (v == NULL)
        return JNI_FALSE;
    ok = request(v, "LOGOUT", NULL, 0, NULL, NULL, NULL);
    pthread_mutex_lock(&v->lock);
    v->logged_in = 0;
    v->session_id = 0;
    v->joined_count = 0;
    v->joined_mcu = 0;
    v->joined_wb = 0;
    pthread_mutex_unlock(&v->lock);
    log_line('I', "Disconnected%s", force ? " (forced)" : "");
    return ok || force;
}

JNIEXPORT jstring JNICALL JNI(nativeGetNewVersion)(JNIEnv *env, jobject self, jlong stack, jstring os,
                                                   jstring version)
{
    return (*env)->NewStringUTF(env, STACK != NULL ? STACK->new_version : "");
}

JNIEXPORT jboolean JNICALL JNI(nativeStop)(JNIEnv *env, jobject self, jlong stack)
{
    if (STACK != NULL)
        stop_stack(STACK);
    return JNI_TRUE;
}

static jobject new_contact(JNIEnv *env, event_t *c)
{
    jclass cls = (*env)->FindClass(env, "com/teldetor/mobile/Contact");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IZ)V");
    jstring s[7];
    jobject contact;
    int i;

    for (i = 0; i < 7; i++)
        s[i] = (*env)->NewStringUTF(env, c->str[i] != NULL ? c->str[i] : "");
    contact = (*env)->NewObject(env, cls, init, s[0], s[1], s[2], s[3], s[4], s[5], s[6], (jint) c->status,
                                (jboolean) (c->twilio != 0));
    for (i = 0; i < 7; i++)
        (*env)->DeleteLocalRef(env, s[i]);
    (*env)->DeleteLocalRef(env, cls);
    return contact;
}

JNIEXPORT jobjectArray JNICALL JNI(nativeListContacts)(JNIEnv *env, jobject self, jlong stack)
{
    event_t *contacts = NULL;
    event_t *c;
    jclass cls = (*env)->FindClass(env, "com/teldetor/mobile/Contact");
    jobjectArray array;
    int count = 0;

    if (STACK != NULL)
        request(STACK, "CONTACTS", NULL, 0, &contacts, NULL, NULL);
    for (c = contacts; c != NULL; c = c->next)
        count++;
    array = (*env)->NewObjectArray(env, count, cls, NULL);
    /* the reader prepends, so fill from the end to keep the server's order */
    for (c = contacts; c != NULL; c = c->next) {
        jobject contact = new_contact(env, c);
        (*env)->SetObjectArrayElement(env, array, --count, contact);
        (*env)->DeleteLocalRef(env, contact);
    }
    free_events(contacts);
    return array;
}

JNIEXPORT jboolean JNICALL JNI(nativeSetSleep)(JNIEnv *env, jobject self, jlong stack, jint minutes)
{
    if (STACK == NULL)
        return JNI_FALSE;
    STACK->sleep_minutes = minutes;
    return JNI_TRUE;
}

static jboolean call_logins(visio_t *v, const char *logins)
{
    char line[4200];
    char reply[MAX_FIELDS][256];
    int count = 0;
    int ok;

    snprintf(line, sizeof(line), "CALL%s", logins);
    ok = request(v, line, NULL, 0, NULL, reply, &count);
    pthread_mutex_lock(&v->lock);
    if (count >= 1)
        v->session_id = atoi(reply[0]);
    pthread_mutex_unlock(&v->lock);
    return ok;
}

JNIEXPORT jboolean JNICALL JNI(nativeCall)(JNIEnv *env, jobject self, jlong stack, jstring route)
{
    char logins[260];

    if (STACK == NULL)
        return JNI_FALSE;
    logins[0] = '\t';
    jstring_escaped(env, route, logins + 1, sizeof(logins) - 1);
    return call_logins(STACK, logins);
}

JNIEXPORT jboolean JNICALL JNI(nativeCallMulti)(JNIEnv *env, jobject self, jlong stack, jobjectArray route)
{
    char logins[4096];
    char login[256];
    size_t used = 0;
    jsize i;

    if (STACK == NULL || route == NULL)
        return JNI_FALSE;
    logins[0] = '\0';
    for (i = 0; i < (*env)->GetArrayLength(env, route); i++) {
        jstring s = (*env)->GetObjectArrayElement(env, route, i);
        jstring_escaped(env, s, login, sizeof(login));
        (*env)->DeleteLocalRef(env, s);
        if (login[0] != '\0' && used + strlen(login) + 2 < sizeof(logins))
            used += (size_t) snprintf(logins + used, sizeof(logins) - used, "\t%s", login);
    }
    return call_logins(STACK, logins);
}

JNIEXPORT jboolean JNICALL JNI(nativeUncall)(JNIEnv *env, jobject self, jlong stack)
{
    visio_t *v = STACK;
    int ok;

    if (v == NULL)
        return JNI_FALSE;
    ok = request(v, "UNCALL", NULL, 0, NULL, NULL, NULL);
    pthread_mutex_lock(&v->lock);
    v->session_id = 0;
    v->joined_count = 0;
    pthread_mutex_unlock(&v->lock);
    return ok;
}

JNIEXPORT jboolean JNICALL JNI(nativeJoin)(JNIEnv *env, jobject self, jlong stack)
{
    visio_t *v = STACK;
    char reply[MAX_FIELDS][256];
    int count = 0;
    int ok;

    if (v == NULL)
        return JNI_FALSE;
    ok = request(v, "JOIN", NULL, 0, NULL, reply, &count);
    pthread_mutex_lock(&v->lock);
    if (count >= 2) {
        v->session_id = atoi(reply[0]);
        v->joined_count = atoi(reply[1]);
    }
    pthread_mutex_unlock(&v->lock);
    return ok;
}

/* Joins or leaves the MCU or the whiteboard; the local flag follows the server's answer. */
static jboolean set_joined(visio_t *v, const char *what, int *flag, int join)
{
    char line[32];
    int ok;

    if (v == NULL)
        return JNI_FALSE;
    snprintf(line, sizeof(line), "%s%s", join ? "JOIN" : "UNJOIN", what);
    ok = request(v, line, NULL, 0, NULL, NULL, NULL);
    pthread_mutex_lock(&v->lock);
    if (ok || !join)
        *flag = join;
    pthread_mutex_unlock(&v->lock);
    return ok || (!join && !v->connected);
}

JNIEXPORT jboolean JNICALL JNI(nativeJoinMCU)(JNIEnv *env, jobject self, jlong stack)
{
    return STACK != NULL && set_joined(STACK, "MCU", &STACK->joined_mcu, 1);
}

JNIEXPORT jboolean JNICALL JNI(nativeHasJoinedMCU)(JNIEnv *env, jobject self, jlong stack)
{
    return STACK != NULL && STACK->joined_mcu;
}

JNIEXPORT jboolean JNICALL JNI(nativeUnjoinMCU)(JNIEnv *env, jobject self, jlong stack)
{
    return STACK != NULL && set_joined(STACK, "MCU", &STACK->joined_mcu, 0);
}

JNIEXPORT jboolean JNICALL JNI(nativeJoinWhiteboard)(JNIEnv *env, jobject self, jlong stack)
{
    return STACK != NULL && set_joined(STACK, "WB", &STACK->joined_wb, 1);
}

JNIEXPORT jboolean JNICALL JNI(nativeHasJoinedWhiteboard)(JNIEnv *env, jobject self, jlong stack)
{
    return STACK != NULL && STACK->joined_wb;
}

JNIEXPORT jboolean JNICALL JNI(nativeUnjoinWhiteboard)(JNIEnv *env, jobject self, jlong stack)
{
    return STACK != NULL && set_joined(STACK, "WB", &STACK->joined_wb, 0);
}

JNIEXPORT jint JNICALL JNI(nativeGetSessionId)(JNIEnv *env, jobject self, jlong stack)
{
    return STACK != NULL ? STACK->session_id : 0;
}

JNIEXPORT jint JNICALL JNI(nativeGetMaxVideos)(JNIEnv *env, jobject self, jlong stack)
{
    return STACK != NULL ? STACK->max_videos : 0;
}

JNIEXPORT jboolean JNICALL JNI(nativeSetNumVideos)(JNIEnv *env, jobject self, jlong stack, jint numVideos)
{
    if (STACK == NULL)
        return JNI_FALSE;
    STACK->num_videos = numVideos;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL JNI(nativeGetSessionJoinedUsersCount)(JNIEnv *env, jobject self, jlong stack)
{
    return STACK != NULL ? STACK->joined_count : 0;
}

static void set_int_field(JNIEnv *env, jclass cls, jobject obj, const char *name, int value)
{
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

/* The session's parameters as the server gives them: width, height, fps, video in/out, audio in/out. */
JNIEXPORT jobject JNICALL JNI(nativeGetVisioParameters)(JNIEnv *env, jobject self, jlong stack)
{
    static const char *names[] = { "mWidth", "mHeight", "mFps", "mVideoInputFormat", "mVideoOutputFormat",
                                   "mAudioInputFormat", "mAudioOutputFormat" };
    int values[7] = { 640, 480, 15, 3, 11, 1, 1 };
    jclass cls = (*env)->FindClass(env, "com/teldetor/mobile/VisioParameters");
    jobject params = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    char reply[MAX_FIELDS][256];
    int count = 0;
    int i;

    if (STACK != NULL)
        request(STACK, "PARAMS", NULL, 0, NULL, reply, &count);
    for (i = 0; i < 7 && i < count; i++)
        values[i] = atoi(reply[i]);
    for (i = 0; i < 7; i++)
        set_int_field(env, cls, params, names[i], values[i]);
    return params;
}

JNIEXPORT jboolean JNICALL JNI(nativeSetVisioParameters)(JNIEnv *env, jobject self, jlong stack, jint width,
                                                         jint height, jint videoInput, jint videoOutput,
                                                         jint orientation, jint audioInput, jint audioOutput)
{
    char line[128];
    int i;

    if (STACK == NULL)
        return JNI_FALSE;
    STACK->params[0] = width;
    STACK->params[1] = height;
    STACK->params[2] = videoInput;
    STACK->params[3] = videoOutput;
    STACK->params[4] = orientation;
    STACK->params[5] = audioInput;
    STACK->params[6] = audioOutput;
    snprintf(line, sizeof(line), "SETPARAMS");
    for (i = 0; i < 7; i++)
        snprintf(line + strlen(line), sizeof(line) - strlen(line), "\t%d", STACK->params[i]);
    return request(STACK, line, NULL, 0, NULL, NULL, NULL);
}

JNIEXPORT jboolean JNICALL JNI(nativeSendVideoBuffer)(JNIEnv *env, jobject self, jlong stack, jbyteArray buffer,
                                                      jint outLen)
{
    char line[32];
    jbyte *data;
    int ok;

    if (STACK == NULL || buffer == NULL || !STACK->joined_mcu || outLen <= 0
            || outLen > (*env)->GetArrayLength(env, buffer))
        return JNI_FALSE;
    data = (*env)->GetByteArrayElements(env, buffer, NULL);
    snprintf(line, sizeof(line), "VIDEO\t%d", outLen);
    ok = send_line(STACK, line, data, outLen) == 0;
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    return ok;
}

JNIEXPORT jboolean JNICALL JNI(nativeSendAudioBuffer)(JNIEnv *env, jobject self, jlong stack, jint maxLen)
{
    char line[32];

    if (STACK == NULL || STACK->send_audio == NULL || !STACK->joined_mcu || STACK->muted || maxLen <= 0)
        return JNI_FALSE;
    if (maxLen > STACK->send_audio_cap)
        maxLen = (jint) STACK->send_audio_cap;
    snprintf(line, sizeof(line), "AUDIO\t%d", maxLen);
    return send_line(STACK, line, STACK->send_audio, maxLen) == 0;
}

JNIEXPORT jboolean JNICALL JNI(nativeCacheSendAudioBuffer)(JNIEnv *env, jobject self, jlong stack, jobject buffer)
{
    if (STACK == NULL || buffer == NULL)
        return JNI_FALSE;
    STACK->send_audio = (*env)->GetDirectBufferAddress(env, buffer);
    STACK->send_audio_cap = (*env)->GetDirectBufferCapacity(env, buffer);
    return STACK->send_audio != NULL;
}

/* Copies the newest frame of the login shown at that position, once. */
JNIEXPORT jint JNICALL JNI(nativeReceiveVideoBuffer)(JNIEnv *env, jobject self, jlong stack, jbyteArray buffer,
                                                     jint order)
{
    visio_t *v = STACK;
    frame_t *f;
    jint len = 0;

    if (v == NULL || buffer == NULL || order < 0 || order > 3)
        return 0;
    pthread_mutex_lock(&v->lock);
    if (v->joined_mcu && v->video_login[order] != NULL) {
        for (f = v->frames; f != NULL && strcmp(f->login, v->video_login[order]) != 0; f = f->next)
            ;
        if (f != NULL && f->fresh) {
            len = f->len;
            if (len > (*env)->GetArrayLength(env, buffer))
                len = (*env)->GetArrayLength(env, buffer);
            (*env)->SetByteArrayRegion(env, buffer, 0, len, (const jbyte *) f->data);
            f->fresh = 0;
        }
    }
    pthread_mutex_unlock(&v->lock);
    return len;
}

JNIEXPORT jint JNICALL JNI(nativeReceiveAudioBuffer)(JNIEnv *env, jobject self, jlong stack, jint max)
{
    visio_t *v = STACK;
    int len;

    if (v == NULL || v->recv_audio == NULL)
        return 0;
    pthread_mutex_lock(&v->lock);
    len = v->audio_in_len;
    if (len > max)
        len = max;
    if (len > v->recv_audio_cap)
        len = (int) v->recv_audio_cap;
    if (len > 0) {
        memcpy(v->recv_audio, v->audio_in, (size_t) len);
        memmove(v->audio_in, v->audio_in + len, (size_t) (v->audio_in_len - len));
        v->audio_in_len -= len;
    }
    pthread_mutex_unlock(&v->lock);
    return len;
}

JNIEXPORT jboolean JNICALL JNI(nativeCacheReceiveAudioBuffer)(JNIEnv *env, jobject self, jlong stack,
                                                              jobject buffer)
{
    if (STACK == NULL || buffer == NULL)
        return JNI_FALSE;
    STACK->recv_audio = (*env)->GetDirectBufferAddress(env, buffer);
    STACK->recv_audio_cap = (*env)->GetDirectBufferCapacity(env, buffer);
    return STACK->recv_audio != NULL;
}

/* The second argument is the whiteboard id (VisioClient passes it there); the server answers with progress. */
JNIEXPORT jboolean JNICALL JNI(nativeSendImage)(JNIEnv *env, jobject self, jlong stack, jbyteArray data,
                                                jint whiteboard)
{
    char line[64];
    jbyte *bytes;
    jsize len;
    int ok;

    if (STACK == NULL || data == NULL)
        return JNI_FALSE;
    len = (*env)->GetArrayLength(env, data);
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    snprintf(line, sizeof(line), "IMAGE\t%d\t%d", whiteboard, (int) len);
    ok = request(STACK, line, bytes, len, NULL, NULL, NULL);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    log_line(ok ? 'I' : 'E', "Image of %d bytes %s whiteboard %d", (int) len, ok ? "sent to" : "not sent to",
             whiteboard);
    return ok;
}

JNIEXPORT void JNICALL JNI(nativeUseWhiteboard)(JNIEnv *env, jobject self, jlong stack, jboolean use)
{
    if (STACK != NULL)
        STACK->use_wb = use;
}

JNIEXPORT jobject JNICALL JNI(nativeProcessMessage)(JNIEnv *env, jobject self, jlong stack)
{
    visio_t *v = STACK;
    event_t *e;
    jclass cls;
    jobject message;
    jobject obj;

    if (v == NULL)
        return NULL;
    pthread_mutex_lock(&v->lock);
    /* Java has copied the previous message's bytes by now */
    free_event(v->delivered);
    v->delivered = NULL;
    e = v->head;
    if (e != NULL) {
        v->head = e->next;
        if (v->head == NULL)
            v->tail = NULL;
        e->next = NULL;
        v->delivered = e;
    }
    pthread_mutex_unlock(&v->lock);
    if (e == NULL)
        return NULL;
    cls = (*env)->FindClass(env, "com/teldetor/mobile/VisioMessage");
    message = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    set_int_field(env, cls, message, "type", e->type);
    set_int_field(env, cls, message, "paramInt", e->param);
    obj = NULL;
    if (e->type == 2 || e->type == 3)
        obj = new_contact(env, e);
    else if (e->type == 16 || e->type == 17)
        obj = (*env)->NewDirectByteBuffer(env, e->data != NULL ? (void *) e->data : (void *) "", e->len);
    else if (e->type == 20)
        obj = (*env)->NewStringUTF(env, e->str[0]);
    (*env)->SetObjectField(env, message, (*env)->GetFieldID(env, cls, "paramObj1", "Ljava/lang/Object;"), obj);
    if (e->type == 17)
        (*env)->SetObjectField(env, message, (*env)->GetFieldID(env, cls, "paramObj2", "Ljava/lang/Object;"),
                               (*env)->NewStringUTF(env, e->str[0]));
    return message;
}

/* Swaps the chroma of a YUV 4:2:0 frame: the interleaved pairs of NV21 (3) or the two planes of YV12 (2). */
JNIEXPORT jboolean JNICALL JNI(nativeSwapUV)(JNIEnv *env, jobject self, jlong stack, jint format, jobject buffer)
{
    unsigned char *p = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    jlong size = buffer != NULL ? (*env)->GetDirectBufferCapacity(env, buffer) : 0;
    jlong luma = size * 2 / 3;
    jlong i;
    unsigned char t;

    if (p == NULL || size < 6)
        return JNI_FALSE;
    if (format == 3) {
        for (i = luma; i + 1 < size; i += 2) {
            t = p[i];
            p[i] = p[i + 1];
            p[i + 1] = t;
        }
        return JNI_TRUE;
    }
    if (format == 2) {
        jlong plane = (size - luma) / 2;
        for (i = 0; i < plane; i++) {
            t = p[luma + i];
            p[luma + i] = p[luma + plane + i];
            p[luma + plane + i] = t;
        }
        return JNI_TRUE;
    }
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI(nativeSetVideo)(JNIEnv *env, jobject self, jlong stack, jint i, jstring link)
{
    const char *text;

    if (STACK == NULL || i < 0 || i > 3 || link == NULL)
        return JNI_FALSE;
    text = (*env)->GetStringUTFChars(env, link, NULL);
    pthread_mutex_lock(&STACK->lock);
    free(STACK->video_login[i]);
    STACK->video_login[i] = strdup(text);
    pthread_mutex_unlock(&STACK->lock);
    log_line('D', "Video %d shows %s", i, text);
    (*env)->ReleaseStringUTFChars(env, link, text);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(nativeUnsetVideo)(JNIEnv *env, jobject self, jlong stack, jint i)
{
    if (STACK == NULL || i < 0 || i > 3)
        return JNI_FALSE;
    pthread_mutex_lock(&STACK->lock);
    free(STACK->video_login[i]);
    STACK->video_login[i] = NULL;
    pthread_mutex_unlock(&STACK->lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(nativeMute)(JNIEnv *env, jobject self, jlong stack, jboolean mute)
{
    if (STACK == NULL)
        return JNI_FALSE;
    STACK->muted = mute;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(nativeMuteUser)(JNIEnv *env, jobject self, jlong stack, jstring link, jboolean mute)
{
    char login[256];
    char line[300];

    if (STACK == NULL)
        return JNI_FALSE;
    snprintf(line, sizeof(line), "MUTEUSER\t%s\t%d", jstring_escaped(env, link, login, sizeof(login)), mute ? 1 : 0);
    return request(STACK, line, NULL, 0, NULL, NULL, NULL);
}

/* The stack owns the bytes of the buffers it hands out and frees them itself. */
JNIEXPORT jboolean JNICALL JNI(nativeDeleteBuffer)(JNIEnv *env, jclass cls, jobject data)
{
    return data != NULL && (*env)->GetDirectBufferAddress(env, data) != NULL;
}

JNIEXPORT jboolean JNICALL JNI(nativeSetInputVideoAspectRatio)(JNIEnv *env, jclass cls, jint width, jint height)
{
    g_aspect_width = width;
    g_aspect_height = height;
    return JNI_TRUE;
}
