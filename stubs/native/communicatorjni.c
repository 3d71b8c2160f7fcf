/*
 * communicatorjni.c - a stand-in for the softphone SDK's native SIP/media engine
 * (libcommunicatorjni) and for the SIP network behind it. It is NOT the real engine: no SIP,
 * no RTP, no codecs, no audio or video. It keeps the state the Java side asks about
 * (registration, calls and their from-fields, type, sample rate, hold, conference) and answers
 * like a network whose far end always picks up: a registration succeeds for a non-empty password
 * (403 "Invalid password provided" otherwise), a placed call is placed, rings and is answered,
 * local end/reject/accept/type change get the matching event, and a finished call hands back a
 * short text call log. The hook class com.zalralix.softphone.internal.FarEnd (stubs/java) plays
 * the far end: it rings in with an incoming call, hangs up and asks for a type change.
 *
 * Events that Java must see after a native method returns come from one dispatcher pthread,
 * attached to the VM while it has events due. Shared state is guarded by g_lock, which is never
 * held while Java code runs. Events for a deleted call or a stopped/deleted communicator are
 * dropped.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Ordinals of the Java enums in NativeCommunicatorCall. */
enum { TYPE_VOICE = 0, TYPE_VIDEO = 1 };
enum {
	END_UNDEFINED = 0, END_ERROR, END_TIMEOUT, END_ACKNOTRECEIVED, END_REPLACED, END_LOCALCANCEL,
	END_REJECTED, END_REFERRED, END_LOCALBYE, END_ICEFAIL, END_CONFERENCETRANSFER,
	END_REMOTECANCEL, END_REMOTEBYE, END_REMOTEBUSY, END_REMOTEREJECTED, END_UNAVAILABLE,
	END_ANSWEREDELSEWHERE, END_COUNT
};
enum { CONF_UNKNOWN = 0, CONF_CONNECTING, CONF_CONNECTED, CONF_DISCONNECTED };
static const char *const END_NAMES[END_COUNT] = {
	"UNDEFINED", "ERROR", "TIMEOUT", "ACKNOTRECEIVED", "REPLACED", "LOCALCANCEL", "REJECTED",
	"REFERRED", "LOCALBYE", "ICEFAIL", "CONFERENCETRANSFER", "REMOTECANCEL", "REMOTEBYE",
	"REMOTEBUSY", "REMOTEREJECTED", "UNAVAILABLE", "ANSWEREDELSEWHERE"
};

/* Delays in ms, from the native call that causes them. */
#define DELAY_REGISTER 100
#define DELAY_PLACED 50
#define DELAY_RINGING 250
#define DELAY_ANSWERED 500
#define DELAY_LOCAL 50
#define DELAY_TYPE_CHANGE 200
#define DELAY_CONF_TRANSFER 100
#define DELAY_CONF_STARTED 300
#define SAMPLE_RATE 16000
#define DEFAULT_WIDTH 192
#define DEFAULT_HEIGHT 144
#define LOG_SCHEMA "communicatorjni-text-1"

/* The NativeCommunicator callbacks used here. */
enum {
	M_REG_OK, M_REG_ERR, M_INCOMING, M_TERMINATED, M_PLACED, M_RINGING, M_ANSWERED, M_LOGS,
	M_SEND_RES, M_CONF_TRANSFER, M_CONF_STARTED, M_CONF_STATE, M_TYPE_REQUESTED, M_TYPE_CHANGED,
	M_TYPE_FAILED, M_COUNT
};
static const char *const METHODS[M_COUNT][2] = {
	{ "jni_onRegistrationSuccess", "(Ljava/lang/String;)V" },
	{ "jni_onRegistrationError", "(Ljava/lang/String;ILjava/lang/String;)V" },
	{ "jni_onIncomingCall", "(J)V" },
	{ "jni_onCallTerminated", "(JI)V" },
	{ "jni_onCallPlaced", "(J)V" },
	{ "jni_onRemoteRinging", "(J)V" },
	{ "jni_onCallAnswered", "(J)V" },
	{ "jni_onCallLogsGenerated", "(J[BLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V" },
	{ "jni_onSendVideoResolution", "(JII)V" },
	{ "jni_onConferenceTransferStarted", "(J)V" },
	{ "jni_onConferenceCallStarted", "(J)V" },
	{ "jni_onConfStateUpdated", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V" },
	{ "jni_onCallTypeChangeRequested", "(JI)V" },
	{ "jni_onCallTypeChanged", "(JI)V" },
	{ "jni_onCallTypeChangeFailed", "(J)V" },
};

typedef struct comm {
	jlong id;
	jweak self;			/* weak, so the Java object can still be finalized */
	jmethodID m[M_COUNT];
	jobject audio_buf, video_buf;
	int running, has_reg, pw_ok, registered;
	int req_w, req_h;		/* what the far end asks us to send */
	char *aor, *user, *agent, *name;
	struct comm *next;
} comm_t;

typedef struct call {
	jlong id, comm;
	int incoming, answered, ended, end_sent, end_reason, reject_kind;
	int type, pending_type, held, conference, participants, orientation;
	char *from_uri, *from_user, *from_name, *remote;
	char dtmf[64];
	long t_start, t_answer, t_end;
	struct call *next;
} call_t;

enum {
	EV_REGISTER, EV_INCOMING, EV_PLACED, EV_RINGING, EV_ANSWERED, EV_SEND_RES, EV_END,
	EV_TYPE_CHANGED, EV_TYPE_FAILED, EV_TYPE_REQUESTED, EV_CONF_TRANSFER, EV_CONF_STATE,
	EV_CONF_STARTED
};

typedef struct event {
	long due;
	jlong comm, call;
	int kind, a, b;
	char *s;
	struct event *next;
} event_t;

/* What the dispatcher hands to Java, copied out while the lock is held. */
typedef struct {
	jobject self;			/* local ref */
	jmethodID m[M_COUNT];
	int kind, a, b;
	jlong call;
	char *s1, *s2, *log;
} delivery_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond;
static int g_dispatcher_started;
static JavaVM *g_vm;
static comm_t *g_comms;		/* newest first */
static call_t *g_calls;
static event_t *g_events;	/* by due time, then by order of posting */
static jlong g_next_id = 1;
static jlong g_last_call;
static int g_log_level = 4;

static long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static void debug(const char *what, jlong id) {
	if (g_log_level >= 5)
		fprintf(stderr, "communicatorjni stand-in: %s %lld\n", what, (long long)id);
}

static char *dup_or_empty(const char *s) {
	return strdup(s != NULL ? s : "");
}

static char *jstr(JNIEnv *env, jstring s) {
	if (s == NULL)
		return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = dup_or_empty(c);
	if (c != NULL)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static jstring to_jstring(JNIEnv *env, const char *s) {
	return (*env)->NewStringUTF(env, s != NULL ? s : "");
}

/* All of the following expect g_lock to be held. */

static comm_t *find_comm(jlong id) {
	for (comm_t *c = g_comms; c != NULL; c = c->next)
		if (c->id == id)
			return c;
	return NULL;
}

static call_t *find_call(jlong id) {
	for (call_t *k = g_calls; k != NULL; k = k->next)
		if (k->id == id)
			return k;
	return NULL;
}

static void *dispatcher(void *unused);

static void post(jlong comm, jlong call, int kind, int delay, int a, int b, const char *s) {
	event_t *ev = calloc(1, sizeof *ev);
	if (ev == NULL)
		return;
	ev->due = now_ms() + delay;
	ev->comm = comm;
	ev->call = call;
	ev->kind = kind;
	ev->a = a;
	ev->b = b;
	ev->s = s != NULL ? strdup(s) : NULL;
	event_t **p = &g_events;
	while (*p != NULL && (*p)->due <= ev->due)
		p = &(*p)->next;
	ev->next = *p;
	*p = ev;
	if (!g_dispatcher_started) {
		pthread_condattr_t attr;
		pthread_condattr_init(&attr);
		pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
		pthread_cond_init(&g_cond, &attr);
		pthread_condattr_destroy(&attr);
		pthread_t t;
		pthread_attr_t ta;
		pthread_attr_init(&ta);
		pthread_attr_setdetachstate(&ta, PTHREAD_CREATE_DETACHED);
		if (pthread_create(&t, &ta, dispatcher, NULL) == 0)
			g_dispatcher_started = 1;
		pthread_attr_destroy(&ta);
	}
	pthread_cond_signal(&g_cond);
}

/* Drops the queued events of a communicator (call 0) or of one call, optionally of one kind. */
static void purge(jlong comm, jlong call, int kind) {
	event_t **p = &g_events;
	while (*p != NULL) {
		event_t *ev = *p;
		if ((call != 0 ? ev->call == call : ev->comm == comm) && (kind < 0 || ev->kind == kind)) {
			*p = ev->next;
			free(ev->s);
			free(ev);
		} else {
			p = &ev->next;
		}
	}
}

static void free_call(call_t *k) {
	free(k->from_uri);
	free(k->from_user);
	free(k->from_name);
	free(k->remote);
	free(k);
}

static call_t *new_call(comm_t *c, int incoming, int type) {
	call_t *k = calloc(1, sizeof *k);
	if (k == NULL)
		return NULL;
	k->id = g_next_id++;
	k->comm = c->id;
	k->incoming = incoming;
	k->type = type == TYPE_VIDEO ? TYPE_VIDEO : TYPE_VOICE;
	k->pending_type = -1;
	k->participants = 1;
	k->t_start = now_ms();
	k->next = g_calls;
	g_calls = k;
	g_last_call = k->id;
	return k;
}

/* Ends a call once: its queued events are dropped and the end is posted. */
static void end_call(call_t *k, int reason, int delay) {
	if (k->ended)
		return;
	k->ended = 1;
	k->end_reason = reason;
	k->t_end = now_ms();
	purge(k->comm, k->id, -1);
	post(k->comm, k->id, EV_END, delay, 0, 0, NULL);
}

static char *call_log(call_t *k, const char *agent, char **call_id) {
	char id[64];
	snprintf(id, sizeof id, "%lld-%ld@communicatorjni", (long long)k->id, k->t_start);
	*call_id = strdup(id);
	char *log = malloc(2048);
	if (log == NULL)
		return NULL;
	snprintf(log, 2048,
			"call-id: %s\nuser-agent: %s\ndirection: %s\nfrom: %s <%s>\nremote: %s\ntype: %s\n"
			"answered: %s\nduration-ms: %ld\nheld: %s\nconference: %s\nparticipants: %d\n"
			"dtmf: %s\nsample-rate: %d\nend: %s%s\n",
			id, agent, k->incoming ? "incoming" : "outgoing", k->from_name, k->from_uri,
			k->remote, k->type == TYPE_VIDEO ? "video" : "voice", k->answered ? "yes" : "no",
			k->answered ? k->t_end - k->t_answer : 0L, k->held ? "yes" : "no",
			k->conference ? "yes" : "no", k->participants, k->dtmf, SAMPLE_RATE,
			END_NAMES[k->end_reason],
			k->end_reason == END_REJECTED ? (k->reject_kind == 1 ? " (busy)" : " (declined)") : "");
	return log;
}

/* Checks an event against the current state, applies it and fills the delivery. */
static int prepare(JNIEnv *env, event_t *ev, delivery_t *d) {
	comm_t *c = find_comm(ev->comm);
	if (c == NULL || !c->running)
		return 0;
	call_t *k = NULL;
	if (ev->call != 0) {
		k = find_call(ev->call);
		if (k == NULL || (ev->kind != EV_END && k->ended))
			return 0;
	}
	switch (ev->kind) {
	case EV_REGISTER:
		c->registered = ev->a;
		d->s1 = strdup(c->aor);
		break;
	case EV_ANSWERED:
		if (!k->answered) {
			k->answered = 1;
			k->t_answer = now_ms();
		}
		break;
	case EV_END:
		if (k->end_sent)
			return 0;
		k->end_sent = 1;
		d->a = k->end_reason;
		d->log = call_log(k, c->agent, &d->s1);
		d->s2 = strdup(c->agent);
		break;
	case EV_TYPE_CHANGED:
		k->type = ev->a;
		break;
	case EV_TYPE_REQUESTED:
		if (k->pending_type != ev->a)
			return 0;
		break;
	case EV_CONF_STARTED:
		k->conference = 1;
		break;
	case EV_CONF_STATE:
		d->s1 = strdup(ev->s);
		break;
	}
	d->self = (*env)->NewLocalRef(env, c->self);
	if (d->self == NULL)
		return 0;
	memcpy(d->m, c->m, sizeof d->m);
	d->kind = ev->kind;
	d->call = ev->call;
	if (ev->kind != EV_END) {
		d->a = ev->a;
		d->b = ev->b;
	}
	return 1;
}

static void check(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

#define CALLBACK(env, d, which, ...) \
	do { \
		if ((d)->m[which] != NULL) { \
			(*(env))->CallVoidMethod((env), (d)->self, (d)->m[which], __VA_ARGS__); \
			check(env); \
		} \
	} while (0)

static void deliver_end(JNIEnv *env, delivery_t *d);

/* Runs the Java callback of one prepared event; no lock is held here. */
static void deliver(JNIEnv *env, delivery_t *d) {
	jstring s1, s2, s3;
	switch (d->kind) {
	case EV_REGISTER:
		s1 = to_jstring(env, d->s1);
		if (d->a) {
			CALLBACK(env, d, M_REG_OK, s1);
		} else {
			s2 = to_jstring(env, "Invalid password provided");
			CALLBACK(env, d, M_REG_ERR, s1, (jint)403, s2);
			(*env)->DeleteLocalRef(env, s2);
		}
		(*env)->DeleteLocalRef(env, s1);
		break;
	case EV_INCOMING:
		CALLBACK(env, d, M_INCOMING, d->call);
		break;
	case EV_PLACED:
		CALLBACK(env, d, M_PLACED, d->call);
		break;
	case EV_RINGING:
		CALLBACK(env, d, M_RINGING, d->call);
		break;
	case EV_ANSWERED:
		CALLBACK(env, d, M_ANSWERED, d->call);
		break;
	case EV_SEND_RES:
		CALLBACK(env, d, M_SEND_RES, d->call, (jint)d->a, (jint)d->b);
		break;
	case EV_END:
		deliver_end(env, d);
		break;
	case EV_TYPE_CHANGED:
		CALLBACK(env, d, M_TYPE_CHANGED, d->call, (jint)d->a);
		break;
	case EV_TYPE_FAILED:
		CALLBACK(env, d, M_TYPE_FAILED, d->call);
		break;
	case EV_TYPE_REQUESTED:
		CALLBACK(env, d, M_TYPE_REQUESTED, d->call, (jint)d->a);
		break;
	case EV_CONF_TRANSFER:
		CALLBACK(env, d, M_CONF_TRANSFER, d->call);
		break;
	case EV_CONF_STARTED:
		CALLBACK(env, d, M_CONF_STARTED, d->call);
		break;
	case EV_CONF_STATE: {
		/* The Java side builds User(streamState, rosterState, identity), i.e. (username, name,
		 * uri): the user part of the URI goes as both username and name. */
		char *user = strdup(strncmp(d->s1, "sip:", 4) == 0 ? d->s1 + 4 : d->s1);
		char *at = user != NULL ? strchr(user, '@') : NULL;
		if (at != NULL)
			*at = '\0';
		s1 = to_jstring(env, d->s1);
		s2 = to_jstring(env, user);
		s3 = to_jstring(env, user);
		CALLBACK(env, d, M_CONF_STATE, d->call, s1, s2, s3, (jint)d->a);
		(*env)->DeleteLocalRef(env, s1);
		(*env)->DeleteLocalRef(env, s2);
		(*env)->DeleteLocalRef(env, s3);
		free(user);
		break;
	}
	}
}

/* The call log goes first: jni_onCallTerminated deletes the call. */
static void deliver_end(JNIEnv *env, delivery_t *d) {
	if (d->log != NULL) {
		jsize n = (jsize)strlen(d->log);
		jbyteArray bytes = (*env)->NewByteArray(env, n);
		if (bytes != NULL) {
			(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)d->log);
			jstring schema = to_jstring(env, LOG_SCHEMA);
			jstring id = to_jstring(env, d->s1);
			jstring agent = to_jstring(env, d->s2);
			CALLBACK(env, d, M_LOGS, d->call, bytes, schema, id, agent);
			(*env)->DeleteLocalRef(env, schema);
			(*env)->DeleteLocalRef(env, id);
			(*env)->DeleteLocalRef(env, agent);
			(*env)->DeleteLocalRef(env, bytes);
		} else {
			check(env);
		}
	}
	CALLBACK(env, d, M_TERMINATED, d->call, (jint)d->a);
}

static void release(JNIEnv *env, delivery_t *d) {
	if (d->self != NULL)
		(*env)->DeleteLocalRef(env, d->self);
	free(d->s1);
	free(d->s2);
	free(d->log);
	memset(d, 0, sizeof *d);
}

static void *dispatcher(void *unused) {
	(void)unused;
	JNIEnv *env = NULL;
	pthread_mutex_lock(&g_lock);
	for (;;) {
		event_t *ev = g_events;
		long now = now_ms();
		if (ev == NULL || ev->due > now) {
			if (env != NULL) {
				/* Nothing due: leave the VM until there is. */
				pthread_mutex_unlock(&g_lock);
				(*g_vm)->DetachCurrentThread(g_vm);
				env = NULL;
				pthread_mutex_lock(&g_lock);
				continue;
			}
			if (ev == NULL) {
				pthread_cond_wait(&g_cond, &g_lock);
			} else {
				struct timespec ts;
				clock_gettime(CLOCK_MONOTONIC, &ts);
				long wait = ev->due - now;
				ts.tv_sec += wait / 1000;
				ts.tv_nsec += (wait % 1000) * 1000000L;
				if (ts.tv_nsec >= 1000000000L) {
					ts.tv_sec++;
					ts.tv_nsec -= 1000000000L;
				}
				pthread_cond_timedwait(&g_cond, &g_lock, &ts);
			}
			continue;
		}
		if (env == NULL) {
			JavaVMAttachArgs args = { JNI_VERSION_1_6, "communicatorjni-events", NULL };
			pthread_mutex_unlock(&g_lock);
			if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &args) != JNI_OK)
				env = NULL;
			pthread_mutex_lock(&g_lock);
			if (env == NULL) {
				/* The VM refuses threads (shutting down): stop dispatching. */
				g_dispatcher_started = 0;
				pthread_mutex_unlock(&g_lock);
				return NULL;
			}
			continue;
		}
		g_events = ev->next;
		delivery_t d;
		memset(&d, 0, sizeof d);
		int ok = prepare(env, ev, &d);
		free(ev->s);
		free(ev);
		pthread_mutex_unlock(&g_lock);
		if (ok) {
			debug("event", d.call);
			deliver(env, &d);
		}
		release(env, &d);
		pthread_mutex_lock(&g_lock);
	}
	return NULL;
}

/* ---------------------------------------------------------------------------------------------
 * NativeCommunicator
 */

#define NC(name) Java_com_zalralix_softphone_internal_NativeCommunicator_##name
#define CALL(name) Java_com_zalralix_softphone_internal_NativeCommunicator_Call_1##name

JNIEXPORT jlong JNICALL NC(create)(JNIEnv *env, jobject self, jbyteArray audio, jint audioLength,
		jbyteArray video, jint videoLength, jstring adminTunnel, jobjectArray stunServers,
		jint logLevel) {
	(void)audioLength; (void)videoLength; (void)adminTunnel; (void)stunServers;
	comm_t *c = calloc(1, sizeof *c);
	if (c == NULL)
		return 0;
	if (g_vm == NULL)
		(*env)->GetJavaVM(env, &g_vm);
	/* The callbacks are private to NativeCommunicator: look for them from the object's class
	 * upwards, while on a Java thread. */
	jclass cls = (*env)->GetObjectClass(env, self);
	while (cls != NULL && (*env)->GetMethodID(env, cls, METHODS[M_PLACED][0],
			METHODS[M_PLACED][1]) == NULL) {
		(*env)->ExceptionClear(env);
		jclass super = (*env)->GetSuperclass(env, cls);
		(*env)->DeleteLocalRef(env, cls);
		cls = super;
	}
	if (cls != NULL) {
		for (int i = 0; i < M_COUNT; i++) {
			c->m[i] = (*env)->GetMethodID(env, cls, METHODS[i][0], METHODS[i][1]);
			if (c->m[i] == NULL)
				(*env)->ExceptionClear(env);
		}
		(*env)->DeleteLocalRef(env, cls);
	}
	c->self = (*env)->NewWeakGlobalRef(env, self);
	c->audio_buf = audio != NULL ? (*env)->NewGlobalRef(env, audio) : NULL;
	c->video_buf = video != NULL ? (*env)->NewGlobalRef(env, video) : NULL;
	c->req_w = DEFAULT_WIDTH;
	c->req_h = DEFAULT_HEIGHT;
	c->aor = strdup("");
	c->user = strdup("");
	c->agent = strdup("");
	c->name = strdup("");
	pthread_mutex_lock(&g_lock);
	g_log_level = logLevel;
	c->id = g_next_id++;
	c->next = g_comms;
	g_comms = c;
	pthread_mutex_unlock(&g_lock);
	debug("create", c->id);
	return c->id;
}

JNIEXPORT void JNICALL NC(start)(JNIEnv *env, jclass cls, jlong comm, jobjectArray customParams,
		jboolean allowNeon, jobjectArray dnsServers) {
	(void)env; (void)cls; (void)customParams; (void)allowNeon; (void)dnsServers;
	pthread_mutex_lock(&g_lock);
	comm_t *c = find_comm(comm);
	if (c != NULL)
		c->running = 1;
	pthread_mutex_unlock(&g_lock);
}

/* Stopping ends every call at once: their logs and terminations reach Java before this returns.
 * Nothing else fires afterwards. */
JNIEXPORT void JNICALL NC(stop)(JNIEnv *env, jclass cls, jlong comm) {
	(void)cls;
	int n = 0, max = 0;
	delivery_t *ds = NULL;
	pthread_mutex_lock(&g_lock);
	comm_t *c = find_comm(comm);
	if (c != NULL && c->running) {
		for (call_t *k = g_calls; k != NULL; k = k->next)
			if (k->comm == comm && !k->end_sent)
				max++;
		ds = calloc(max > 0 ? max : 1, sizeof *ds);
		for (call_t *k = g_calls; ds != NULL && k != NULL; k = k->next) {
			if (k->comm != comm || k->end_sent)
				continue;
			end_call(k, k->answered ? END_LOCALBYE : END_LOCALCANCEL, 0);
			event_t ev = { 0, comm, k->id, EV_END, 0, 0, NULL, NULL };
			if (prepare(env, &ev, &ds[n]))
				n++;
		}
		c->running = 0;
		c->registered = 0;
		purge(comm, 0, -1);
	}
	pthread_mutex_unlock(&g_lock);
	for (int i = 0; i < n; i++) {
		deliver(env, &ds[i]);
		release(env, &ds[i]);
	}
	free(ds);
}

JNIEXPORT void JNICALL NC(delete)(JNIEnv *env, jclass cls, jlong comm) {
	(void)cls;
	pthread_mutex_lock(&g_lock);
	comm_t **p = &g_comms;
	while (*p != NULL && (*p)->id != comm)
		p = &(*p)->next;
	comm_t *c = *p;
	if (c != NULL) {
		*p = c->next;
		purge(comm, 0, -1);
		call_t **q = &g_calls;
		while (*q != NULL) {
			call_t *k = *q;
			if (k->comm == comm) {
				*q = k->next;
				free_call(k);
			} else {
				q = &k->next;
			}
		}
	}
	pthread_mutex_unlock(&g_lock);
	if (c == NULL)
		return;
	(*env)->DeleteWeakGlobalRef(env, c->self);
	if (c->audio_buf != NULL)
		(*env)->DeleteGlobalRef(env, c->audio_buf);
	if (c->video_buf != NULL)
		(*env)->DeleteGlobalRef(env, c->video_buf);
	free(c->aor);
	free(c->user);
	free(c->agent);
	free(c->name);
	free(c);
}

JNIEXPORT void JNICALL NC(setIceSettings)(JNIEnv *env, jclass cls, jlong comm, jstring server,
		jint port) {
	(void)env; (void)cls; (void)comm; (void)server; (void)port;
}

JNIEXPORT void JNICALL NC(setLocalIpAddresses)(JNIEnv *env, jclass cls, jlong comm,
		jobjectArray ips) {
	(void)env; (void)cls; (void)comm; (void)ips;
}

JNIEXPORT void JNICALL NC(setFeccEnabled)(JNIEnv *env, jclass cls, jlong comm, jboolean on) {
	(void)env; (void)cls; (void)comm; (void)on;
}

JNIEXPORT void JNICALL NC(setAllowNeon)(JNIEnv *env, jclass cls, jlong comm, jboolean on) {
	(void)env; (void)cls; (void)comm; (void)on;
}

JNIEXPORT void JNICALL NC(startAudioCapture)(JNIEnv *env, jclass cls, jlong comm, jint rate,
		jboolean softwareAec) {
	(void)env; (void)cls; (void)comm; (void)rate; (void)softwareAec;
}

JNIEXPORT void JNICALL NC(stopAudioCapture)(JNIEnv *env, jclass cls, jlong comm) {
	(void)env; (void)cls; (void)comm;
}

JNIEXPORT void JNICALL NC(startVideoCapture)(JNIEnv *env, jclass cls, jlong comm, jint width,
		jint height) {
	(void)env; (void)cls; (void)comm; (void)width; (void)height;
}

JNIEXPORT void JNICALL NC(stopVideoCapture)(JNIEnv *env, jclass cls, jlong comm) {
	(void)env; (void)cls; (void)comm;
}

JNIEXPORT void JNICALL NC(restartVideoCapture)(JNIEnv *env, jclass cls, jlong comm, jint width,
		jint height) {
	(void)env; (void)cls; (void)comm; (void)width; (void)height;
}

/* The arguments are taken in the order Communicator.login passes them: AOR, user name,
 * password, device id, user agent, display name. */
JNIEXPORT void JNICALL NC(registerUser)(JNIEnv *env, jclass cls, jlong comm, jstring aor,
		jstring user, jstring password, jstring deviceId, jstring userAgent, jstring name) {
	(void)cls; (void)deviceId;
	char *a = jstr(env, aor), *u = jstr(env, user), *p = jstr(env, password);
	char *ua = jstr(env, userAgent), *n = jstr(env, name);
	pthread_mutex_lock(&g_lock);
	comm_t *c = find_comm(comm);
	if (c != NULL) {
		free(c->aor);
		free(c->user);
		free(c->agent);
		free(c->name);
		c->aor = a;
		c->user = u;
		c->agent = ua;
		c->name = n;
		a = u = ua = n = NULL;
		c->has_reg = 1;
		c->pw_ok = p[0] != '\0';
		c->registered = 0;
		purge(comm, 0, EV_REGISTER);
		post(comm, 0, EV_REGISTER, DELAY_REGISTER, c->pw_ok, 0, NULL);
	}
	pthread_mutex_unlock(&g_lock);
	free(a);
	free(u);
	free(p);
	free(ua);
	free(n);
}

JNIEXPORT void JNICALL NC(unregisterUser)(JNIEnv *env, jclass cls, jlong comm) {
	(void)env; (void)cls;
	pthread_mutex_lock(&g_lock);
	comm_t *c = find_comm(comm);
	if (c != NULL) {
		c->has_reg = 0;
		c->registered = 0;
		purge(comm, 0, EV_REGISTER);
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL NC(reregisterUser)(JNIEnv *env, jclass cls, jlong comm) {
	(void)env; (void)cls;
	pthread_mutex_lock(&g_lock);
	comm_t *c = find_comm(comm);
	if (c != NULL && c->has_reg) {
		purge(comm, 0, EV_REGISTER);
		post(comm, 0, EV_REGISTER, DELAY_REGISTER, c->pw_ok, 0, NULL);
	}
	pthread_mutex_unlock(&g_lock);
}

/* The far end of every placed call rings and answers. */
JNIEXPORT jlong JNICALL NC(placeCall)(JNIEnv *env, jclass cls, jlong comm, jobjectArray to,
		jint type, jstring identity) {
	(void)cls; (void)identity;
	jsize count = to != NULL ? (*env)->GetArrayLength(env, to) : 0;
	if (count <= 0)
		return 0;
	size_t len = 1;
	char **aors = calloc(count, sizeof *aors);
	if (aors == NULL)
		return 0;
	for (jsize i = 0; i < count; i++) {
		jstring s = (jstring)(*env)->GetObjectArrayElement(env, to, i);
		aors[i] = jstr(env, s);
		len += strlen(aors[i]) + 2;
		if (s != NULL)
			(*env)->DeleteLocalRef(env, s);
	}
	char *remote = calloc(1, len);
	for (jsize i = 0; i < count; i++) {
		if (remote != NULL) {
			if (i > 0)
				strcat(remote, ", ");
			strcat(remote, aors[i]);
		}
		free(aors[i]);
	}
	free(aors);
	jlong id = 0;
	pthread_mutex_lock(&g_lock);
	comm_t *c = find_comm(comm);
	call_t *k = c != NULL && c->running && remote != NULL ? new_call(c, 0, type) : NULL;
	if (k != NULL) {
		id = k->id;
		k->remote = remote;
		remote = NULL;
		k->from_uri = strdup(c->aor);
		k->from_user = strdup(c->user);
		k->from_name = strdup(c->name);
		k->participants = count;
		k->conference = count > 1;
		post(comm, id, EV_PLACED, DELAY_PLACED, 0, 0, NULL);
		post(comm, id, EV_RINGING, DELAY_RINGING, 0, 0, NULL);
		post(comm, id, EV_ANSWERED, DELAY_ANSWERED, 0, 0, NULL);
		if (k->type == TYPE_VIDEO)
			post(comm, id, EV_SEND_RES, DELAY_ANSWERED, c->req_w, c->req_h, NULL);
	}
	pthread_mutex_unlock(&g_lock);
	free(remote);
	debug("placeCall", id);
	return id;
}

JNIEXPORT void JNICALL NC(handRawAudio)(JNIEnv *env, jclass cls, jlong comm, jbyteArray audio,
		jint length, jlong timestamp) {
	(void)env; (void)cls; (void)comm; (void)audio; (void)length; (void)timestamp;
}

JNIEXPORT void JNICALL NC(handRawPlayedAudio)(JNIEnv *env, jclass cls, jlong comm,
		jbyteArray audio, jint length, jlong timestamp) {
	(void)env; (void)cls; (void)comm; (void)audio; (void)length; (void)timestamp;
}

JNIEXPORT void JNICALL NC(handRawImage)(JNIEnv *env, jclass cls, jlong comm, jbyteArray image,
		jint length, jlong captureTime, jint frameRate, jint specialFields) {
	(void)env; (void)cls; (void)comm; (void)image; (void)length; (void)captureTime;
	(void)frameRate; (void)specialFields;
}

JNIEXPORT jdouble JNICALL NC(getDeviceRelativePerformanceEstimate)(JNIEnv *env, jclass cls,
		jlong comm) {
	(void)env; (void)cls; (void)comm;
	return 1.0;
}

/* The far end asks for the video size we ask of it. */
JNIEXPORT void JNICALL NC(setRequestedIncomingVideoResolution)(JNIEnv *env, jclass cls,
		jlong comm, jint width, jint height) {
	(void)env; (void)cls;
	pthread_mutex_lock(&g_lock);
	comm_t *c = find_comm(comm);
	if (c != NULL && width > 0 && height > 0) {
		c->req_w = width;
		c->req_h = height;
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL NC(setVideoPlaybackBuffer)(JNIEnv *env, jclass cls, jlong comm,
		jbyteArray buffer, jint length) {
	(void)cls; (void)length;
	jobject ref = buffer != NULL ? (*env)->NewGlobalRef(env, buffer) : NULL;
	pthread_mutex_lock(&g_lock);
	comm_t *c = find_comm(comm);
	jobject old = ref;
	if (c != NULL) {
		old = c->video_buf;
		c->video_buf = ref;
	}
	pthread_mutex_unlock(&g_lock);
	if (old != NULL)
		(*env)->DeleteGlobalRef(env, old);
}

/* ---------------------------------------------------------------------------------------------
 * Calls
 */

#define WITH_CALL(id, body) \
	do { \
		pthread_mutex_lock(&g_lock); \
		call_t *k = find_call(id); \
		if (k != NULL) { \
			body; \
		} \
		pthread_mutex_unlock(&g_lock); \
	} while (0)

JNIEXPORT void JNICALL CALL(acceptCall)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls;
	WITH_CALL(call, {
		if (k->incoming && !k->answered && !k->ended) {
			k->answered = 1;
			k->t_answer = now_ms();
			post(k->comm, k->id, EV_ANSWERED, DELAY_LOCAL, 0, 0, NULL);
			comm_t *c = find_comm(k->comm);
			if (k->type == TYPE_VIDEO && c != NULL)
				post(k->comm, k->id, EV_SEND_RES, DELAY_LOCAL, c->req_w, c->req_h, NULL);
		}
	});
}

/* The added party joins: the call becomes a conference. */
JNIEXPORT void JNICALL CALL(addUser)(JNIEnv *env, jclass cls, jlong call, jstring url) {
	(void)cls;
	char *u = jstr(env, url);
	WITH_CALL(call, {
		if (k->answered && !k->ended) {
			k->participants++;
			post(k->comm, k->id, EV_CONF_TRANSFER, DELAY_CONF_TRANSFER, 0, 0, NULL);
			post(k->comm, k->id, EV_CONF_STATE, DELAY_CONF_TRANSFER, CONF_CONNECTING, 0, u);
			post(k->comm, k->id, EV_CONF_STARTED, DELAY_CONF_STARTED, 0, 0, NULL);
			post(k->comm, k->id, EV_CONF_STATE, DELAY_CONF_STARTED, CONF_CONNECTED, 0, u);
		}
	});
	free(u);
}

JNIEXPORT void JNICALL CALL(playIncomingAudio)(JNIEnv *env, jclass cls, jlong call, jlong comm,
		jint sampleRate, jboolean addMsgrAddr) {
	(void)env; (void)cls; (void)call; (void)comm; (void)sampleRate; (void)addMsgrAddr;
}

JNIEXPORT void JNICALL CALL(playIncomingVideo)(JNIEnv *env, jclass cls, jlong call, jlong comm) {
	(void)env; (void)cls; (void)call; (void)comm;
}

JNIEXPORT jint JNICALL CALL(getAudioSampleRate)(JNIEnv *env, jclass cls, jlong call, jlong comm) {
	(void)env; (void)cls; (void)call; (void)comm;
	return SAMPLE_RATE;
}

JNIEXPORT void JNICALL CALL(muteInboundAudio)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls; (void)call;
}

JNIEXPORT void JNICALL CALL(unmuteInboundAudio)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls; (void)call;
}

JNIEXPORT void JNICALL CALL(setAudioCaptureVolume)(JNIEnv *env, jclass cls, jlong call,
		jdouble level) {
	(void)env; (void)cls; (void)call; (void)level;
}

JNIEXPORT void JNICALL CALL(setAudioPlaybackVolume)(JNIEnv *env, jclass cls, jlong call,
		jdouble level) {
	(void)env; (void)cls; (void)call; (void)level;
}

/* An incoming call rings from the start; the far end needs nothing more. */
JNIEXPORT void JNICALL CALL(sendRinging)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls; (void)call;
}

/* reason: 0 REJECT, 1 BUSY */
JNIEXPORT void JNICALL CALL(rejectCall)(JNIEnv *env, jclass cls, jlong call, jint reason) {
	(void)env; (void)cls;
	WITH_CALL(call, {
		if (!k->ended) {
			k->reject_kind = reason;
			end_call(k, END_REJECTED, DELAY_LOCAL);
		}
	});
}

JNIEXPORT void JNICALL CALL(terminateCall)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls;
	WITH_CALL(call, end_call(k, k->answered ? END_LOCALBYE : END_LOCALCANCEL, DELAY_LOCAL));
}

JNIEXPORT void JNICALL CALL(setCallHeld)(JNIEnv *env, jclass cls, jlong call, jboolean held) {
	(void)env; (void)cls;
	WITH_CALL(call, k->held = held ? 1 : 0);
}

JNIEXPORT jboolean JNICALL CALL(getCallHeld)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls;
	jboolean held = JNI_FALSE;
	WITH_CALL(call, held = k->held ? JNI_TRUE : JNI_FALSE);
	return held;
}

JNIEXPORT void JNICALL CALL(sendDtmf)(JNIEnv *env, jclass cls, jlong call, jchar c) {
	(void)env; (void)cls;
	WITH_CALL(call, {
		size_t n = strlen(k->dtmf);
		if (n + 1 < sizeof k->dtmf && c > ' ' && c < 127) {
			k->dtmf[n] = (char)c;
			k->dtmf[n + 1] = '\0';
		}
	});
}

JNIEXPORT void JNICALL CALL(muteOutboundAudio)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls; (void)call;
}

JNIEXPORT void JNICALL CALL(unmuteOutboundAudio)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls; (void)call;
}

JNIEXPORT void JNICALL CALL(muteOutboundVideo)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls; (void)call;
}

JNIEXPORT void JNICALL CALL(unmuteOutboundVideo)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls; (void)call;
}

JNIEXPORT void JNICALL CALL(deleteCall)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls;
	pthread_mutex_lock(&g_lock);
	call_t **q = &g_calls;
	while (*q != NULL && (*q)->id != call)
		q = &(*q)->next;
	call_t *k = *q;
	if (k != NULL) {
		*q = k->next;
		purge(k->comm, k->id, -1);
		free_call(k);
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL CALL(setDeviceOrientation)(JNIEnv *env, jclass cls, jlong call,
		jint orientation) {
	(void)env; (void)cls;
	WITH_CALL(call, k->orientation = orientation);
}

static jstring call_string(JNIEnv *env, jlong call, int which) {
	char *s = NULL;
	WITH_CALL(call, s = strdup(which == 0 ? k->from_uri : which == 1 ? k->from_user
			: k->from_name));
	jstring r = to_jstring(env, s);
	free(s);
	return r;
}

JNIEXPORT jstring JNICALL CALL(getFromURI)(JNIEnv *env, jclass cls, jlong call) {
	(void)cls;
	return call_string(env, call, 0);
}

JNIEXPORT jstring JNICALL CALL(getFromUser)(JNIEnv *env, jclass cls, jlong call) {
	(void)cls;
	return call_string(env, call, 1);
}

JNIEXPORT jstring JNICALL CALL(getFromDisplayName)(JNIEnv *env, jclass cls, jlong call) {
	(void)cls;
	return call_string(env, call, 2);
}

JNIEXPORT jboolean JNICALL CALL(isConference)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls;
	jboolean conf = JNI_FALSE;
	WITH_CALL(call, conf = k->conference ? JNI_TRUE : JNI_FALSE);
	return conf;
}

/* The far end agrees to any change of an answered call. */
JNIEXPORT void JNICALL CALL(changeCallType)(JNIEnv *env, jclass cls, jlong call, jint type) {
	(void)env; (void)cls;
	WITH_CALL(call, {
		if (!k->ended && k->answered && (type == TYPE_VOICE || type == TYPE_VIDEO))
			post(k->comm, k->id, EV_TYPE_CHANGED, DELAY_TYPE_CHANGE, type, 0, NULL);
		else if (!k->ended)
			post(k->comm, k->id, EV_TYPE_FAILED, DELAY_LOCAL, 0, 0, NULL);
	});
}

JNIEXPORT void JNICALL CALL(acceptCallTypeChange)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls;
	WITH_CALL(call, {
		if (!k->ended && k->pending_type >= 0)
			post(k->comm, k->id, EV_TYPE_CHANGED, DELAY_LOCAL, k->pending_type, 0, NULL);
		else if (!k->ended)
			post(k->comm, k->id, EV_TYPE_FAILED, DELAY_LOCAL, 0, 0, NULL);
		purge(k->comm, k->id, EV_TYPE_REQUESTED);
		k->pending_type = -1;
	});
}

/* The far end keeps the type it has; nothing is reported. */
JNIEXPORT void JNICALL CALL(rejectCallTypeChange)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls;
	WITH_CALL(call, {
		purge(k->comm, k->id, EV_TYPE_REQUESTED);
		k->pending_type = -1;
	});
}

JNIEXPORT jint JNICALL CALL(getCallType)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls;
	jint type = TYPE_VOICE;
	WITH_CALL(call, type = k->type);
	return type;
}

JNIEXPORT void JNICALL CALL(stopIncomingVideo)(JNIEnv *env, jclass cls, jlong call, jlong comm) {
	(void)env; (void)cls; (void)call; (void)comm;
}

JNIEXPORT void JNICALL CALL(stopIncomingAudio)(JNIEnv *env, jclass cls, jlong call, jlong comm) {
	(void)env; (void)cls; (void)call; (void)comm;
}

JNIEXPORT void JNICALL CALL(sendOutgoingVideo)(JNIEnv *env, jclass cls, jlong call,
		jboolean send) {
	(void)env; (void)cls; (void)call; (void)send;
}

JNIEXPORT void JNICALL CALL(sendOutgoingAudio)(JNIEnv *env, jclass cls, jlong call,
		jboolean send) {
	(void)env; (void)cls; (void)call; (void)send;
}

/* ---------------------------------------------------------------------------------------------
 * FarEnd: the remote party, driven from Java.
 */

#define FAR(name) Java_com_zalralix_softphone_internal_FarEnd_##name

/* Rings the newest running, registered communicator; returns the call handle, or 0. */
JNIEXPORT jlong JNICALL FAR(ring)(JNIEnv *env, jclass cls, jstring fromUri, jstring fromUser,
		jstring fromName, jint type) {
	(void)cls;
	char *uri = jstr(env, fromUri), *user = jstr(env, fromUser), *name = jstr(env, fromName);
	jlong id = 0;
	pthread_mutex_lock(&g_lock);
	comm_t *c = g_comms;
	while (c != NULL && !(c->running && c->registered))
		c = c->next;
	call_t *k = c != NULL ? new_call(c, 1, type) : NULL;
	if (k != NULL) {
		id = k->id;
		k->from_uri = uri;
		k->from_user = user;
		k->from_name = name;
		k->remote = strdup(uri);
		uri = user = name = NULL;
		post(c->id, id, EV_INCOMING, DELAY_LOCAL, 0, 0, NULL);
	}
	pthread_mutex_unlock(&g_lock);
	free(uri);
	free(user);
	free(name);
	return id;
}

/* Before the answer this is a cancel (incoming) or a refusal (outgoing), afterwards a bye. */
JNIEXPORT void JNICALL FAR(hangUp)(JNIEnv *env, jclass cls, jlong call) {
	(void)env; (void)cls;
	WITH_CALL(call, end_call(k, k->answered ? END_REMOTEBYE
			: k->incoming ? END_REMOTECANCEL : END_REMOTEREJECTED, DELAY_LOCAL));
}

JNIEXPORT void JNICALL FAR(requestTypeChange)(JNIEnv *env, jclass cls, jlong call, jint type) {
	(void)env; (void)cls;
	WITH_CALL(call, {
		if (k->answered && !k->ended && (type == TYPE_VOICE || type == TYPE_VIDEO)) {
			k->pending_type = type;
			post(k->comm, k->id, EV_TYPE_REQUESTED, DELAY_LOCAL, type, 0, NULL);
		}
	});
}

JNIEXPORT jlong JNICALL FAR(lastCall)(JNIEnv *env, jclass cls) {
	(void)env; (void)cls;
	pthread_mutex_lock(&g_lock);
	jlong id = g_last_call;
	pthread_mutex_unlock(&g_lock);
	return id;
}
