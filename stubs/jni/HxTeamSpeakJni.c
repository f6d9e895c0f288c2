/*
 * Stand-in for the native voice-chat client library com_aldenex_www_weiqianbi_HxTeamSpeakJni,
 * which cannot be had. It links over TCP to the voice server's stand-in (stubs/java, HxVoiceServer)
 * with its line protocol: PASS p (OK or ERR text), USERS, PLAY n (DATA k and k 16-bit
 * little-endian samples, or NONE), QUIT. It connects to the host named by the setting
 * HX_VOICE_HOST, 127.0.0.1 when unset, never to the address it is given, at the port it is given.
 * Codes as TeamSpeakReturn: linkServer 0 when linked, else negative with its text kept for
 * getError; playBack 1 with samples, -1 when the server has none, -2 on a broken link.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define SLOTS 64

/* One link per HxTeamSpeakJni object; a slot whose object is gone is free again. */
static struct link {
	jweak owner;
	int fd;
	char error[256];
} links[SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct link *find(JNIEnv *env, jobject self, int create) {
	struct link *found = NULL, *empty = NULL;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < SLOTS && !found; i++) {
		struct link *l = &links[i];
		if (l->owner && (*env)->IsSameObject(env, l->owner, NULL)) {
			if (l->fd >= 0)
				close(l->fd);
			(*env)->DeleteWeakGlobalRef(env, l->owner);
			l->owner = NULL;
		}
		if (!l->owner) {
			if (!empty)
				empty = l;
		} else if ((*env)->IsSameObject(env, l->owner, self)) {
			found = l;
		}
	}
	if (!found && create && empty) {
		found = empty;
		found->owner = (*env)->NewWeakGlobalRef(env, self);
		found->fd = -1;
		found->error[0] = 0;
	}
	pthread_mutex_unlock(&lock);
	return found;
}

static int fail(struct link *l, int code, const char *text) {
	snprintf(l->error, sizeof l->error, "%s", text);
	if (l->fd >= 0)
		close(l->fd);
	l->fd = -1;
	return code;
}

static int sendline(int fd, const char *line) {
	size_t n = strlen(line);
	return send(fd, line, n, MSG_NOSIGNAL) == (ssize_t) n ? 0 : -1;
}

static int readfully(int fd, char *buf, int len) {
	for (int n = 0, r; n < len; n += r)
		if ((r = recv(fd, buf + n, len - n, 0)) <= 0)
			return -1;
	return 0;
}

static int readline(int fd, char *buf, int size) {
	int n = 0;
	char c;
	while (n < size - 1) {
		if (readfully(fd, &c, 1) < 0)
			return -1;
		if (c == '\n')
			break;
		buf[n++] = c;
	}
	buf[n] = 0;
	return n;
}

/* Sends a request and reads its answer line; on a broken link the text is kept. */
static int ask(struct link *l, const char *request, char *answer, int size) {
	if (l->fd < 0)
		return -2;
	if (sendline(l->fd, request) < 0 || readline(l->fd, answer, size) < 0)
		return fail(l, -2, "link broken");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_aldenex_www_weiqianbi_HxTeamSpeakJni_linkServer(JNIEnv *env,
		jobject self, jstring hostname, jint port, jstring pass) {
	struct link *l = find(env, self, 1);
	if (!l)
		return -9;
	if (l->fd >= 0)
		close(l->fd);
	l->fd = -1;
	const char *host = getenv("HX_VOICE_HOST");
	if (!host || !*host)
		host = "127.0.0.1";
	char service[16], line[512];
	snprintf(service, sizeof service, "%d", (int) port);
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai;
	if (getaddrinfo(host, service, &hints, &ai) != 0)
		return fail(l, -3, "unknown voice host");
	l->fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
	int linked = l->fd >= 0 && connect(l->fd, ai->ai_addr, ai->ai_addrlen) == 0;
	freeaddrinfo(ai);
	if (!linked)
		return fail(l, -4, "can't connect to the voice server");
	const char *p = (*env)->GetStringUTFChars(env, pass, NULL);
	snprintf(line, sizeof line, "PASS %s\n", p);
	(*env)->ReleaseStringUTFChars(env, pass, p);
	if (ask(l, line, line, sizeof line) < 0)
		return -2;
	if (strcmp(line, "OK") != 0)
		return fail(l, -5, strncmp(line, "ERR ", 4) == 0 ? line + 4 : line);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_aldenex_www_weiqianbi_HxTeamSpeakJni_getError(JNIEnv *env,
		jobject self, jint errnum) {
	struct link *l = find(env, self, 0);
	return (*env)->NewStringUTF(env, l ? l->error : "not linked");
}

JNIEXPORT jint JNICALL Java_com_aldenex_www_weiqianbi_HxTeamSpeakJni_getNumberOnline(JNIEnv *env,
		jobject self) {
	struct link *l = find(env, self, 0);
	char line[64];
	return l && ask(l, "USERS\n", line, sizeof line) == 0 ? atoi(line) : -2;
}

JNIEXPORT jint JNICALL Java_com_aldenex_www_weiqianbi_HxTeamSpeakJni_playBack(JNIEnv *env,
		jobject self, jshortArray data, jint len) {
	struct link *l = find(env, self, 0);
	char line[64];
	int count;
	jsize size = (*env)->GetArrayLength(env, data);
	if (len > size)
		len = size;
	snprintf(line, sizeof line, "PLAY %d\n", (int) len);
	if (!l || ask(l, line, line, sizeof line) < 0)
		return -2;
	if (strcmp(line, "NONE") == 0)
		return -1;
	if (sscanf(line, "DATA %d", &count) != 1 || count < 0 || count > len)
		return fail(l, -2, line);
	unsigned char *bytes = malloc(2 * (size_t) len + 1);
	jshort *samples = (jshort *) bytes;
	if (readfully(l->fd, (char *) bytes, 2 * count) < 0) {
		free(bytes);
		return fail(l, -2, "link broken");
	}
	for (int i = 0; i < len; i++)
		samples[i] = i < count ? (jshort) (bytes[2 * i] | bytes[2 * i + 1] << 8) : 0;
	(*env)->SetShortArrayRegion(env, data, 0, len, samples);
	free(bytes);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_aldenex_www_weiqianbi_HxTeamSpeakJni_closeServer(JNIEnv *env,
		jobject self) {
	struct link *l = find(env, self, 0);
	if (!l)
		return 0;
	if (l->fd >= 0)
		sendline(l->fd, "QUIT\n");
	fail(l, 0, "closed");
	return 0;
}
