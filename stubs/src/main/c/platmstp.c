/*
 * Stand-in for a device: the native "platmstp" library of the QNX controller, which reaches the
 * MS/TP driver daemon. There is no MS/TP line here: each trunk is a slot of this library, and a
 * frame sent on a trunk comes back to its receiver as a frame from the trunk's own address.
 * Handles are 1 to 6 (the daemon's trunk count); -1 when all are open.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define TRUNKS 6
#define QUEUE 32

typedef struct { jbyte addr; jboolean reply; jsize len; jbyte *data; } frame_t;

typedef struct
{
  int open;
  unsigned gen;
  jint address, baudRate, maxMaster, maxInfoFrames;
  frame_t q[QUEUE];
  int head, count;
} trunk_t;

static trunk_t trunks[TRUNKS + 1];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

static void fail(JNIEnv *env, const char *cls, const char *msg)
{
  (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

/* The open trunk of the handle, or NULL with an exception pending. Call with the lock held. */
static trunk_t *trunk(JNIEnv *env, jint h)
{
  if (h >= 1 && h <= TRUNKS && trunks[h].open) return &trunks[h];
  fail(env, "java/lang/IllegalArgumentException", "invalid mstp handle");
  return NULL;
}

#define NATIVE(name) JNICALL Java_com_tridium_platMstp_BBacnetMstpPlatformServiceQnx_##name

JNIEXPORT jint NATIVE(openDriver0)(JNIEnv *env, jobject self, jstring trunkName, jstring port,
  jint baudRate, jint tsAddr, jint maxMaster, jint maxFrames)
{
  jint h = -1;
  pthread_mutex_lock(&lock);
  for (jint i = 1; i <= TRUNKS && h < 0; i++)
  {
    if (trunks[i].open) continue;
    trunk_t *t = &trunks[i];
    t->open = 1;
    t->gen++;
    t->address = tsAddr;
    t->baudRate = baudRate;
    t->maxMaster = maxMaster;
    t->maxInfoFrames = maxFrames;
    t->head = t->count = 0;
    h = i;
  }
  pthread_mutex_unlock(&lock);
  return h;
}

JNIEXPORT void NATIVE(closeDriver0)(JNIEnv *env, jobject self, jint h)
{
  pthread_mutex_lock(&lock);
  trunk_t *t = trunk(env, h);
  if (t)
  {
    for (; t->count > 0; t->count--, t->head = (t->head + 1) % QUEUE) free(t->q[t->head].data);
    t->open = 0;
    t->gen++;
    pthread_cond_broadcast(&changed);
  }
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void NATIVE(sendFrame0)(JNIEnv *env, jobject self, jint h, jbyte dest, jbyteArray data, jboolean reply)
{
  pthread_mutex_lock(&lock);
  trunk_t *t = trunk(env, h);
  unsigned gen = t ? t->gen : 0;
  while (t && t->gen == gen && t->count == QUEUE) pthread_cond_wait(&changed, &lock);
  if (t && t->gen != gen) fail(env, "java/lang/IllegalStateException", "mstp trunk closed");
  else if (t)
  {
    frame_t *f = &t->q[(t->head + t->count++) % QUEUE];
    f->addr = (jbyte)t->address;
    f->reply = reply;
    f->len = (*env)->GetArrayLength(env, data);
    f->data = malloc(f->len > 0 ? f->len : 1);
    (*env)->GetByteArrayRegion(env, data, 0, f->len, f->data);
    pthread_cond_broadcast(&changed);
  }
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void NATIVE(rcvFrame0)(JNIEnv *env, jobject self, jint h, jobject frame)
{
  frame_t f = { 0 };
  pthread_mutex_lock(&lock);
  trunk_t *t = trunk(env, h);
  unsigned gen = t ? t->gen : 0;
  while (t && t->gen == gen && t->count == 0) pthread_cond_wait(&changed, &lock);
  if (t && t->gen != gen) fail(env, "java/io/IOException", "mstp trunk closed");
  else if (t)
  {
    f = t->q[t->head];
    t->head = (t->head + 1) % QUEUE;
    t->count--;
    pthread_cond_broadcast(&changed);
  }
  pthread_mutex_unlock(&lock);
  if (!f.data) return;

  jclass cls = (*env)->GetObjectClass(env, frame);
  jbyteArray data = (*env)->NewByteArray(env, f.len);
  if (data)
  {
    (*env)->SetByteArrayRegion(env, data, 0, f.len, f.data);
    (*env)->SetByteField(env, frame, (*env)->GetFieldID(env, cls, "addr", "B"), f.addr);
    (*env)->SetObjectField(env, frame, (*env)->GetFieldID(env, cls, "data", "[B"), data);
    (*env)->SetBooleanField(env, frame, (*env)->GetFieldID(env, cls, "dataExpectingReply", "Z"), f.reply);
  }
  free(f.data);
}

#define SETTER(name, field) \
  JNIEXPORT void NATIVE(name)(JNIEnv *env, jobject self, jint h, jint v) \
  { \
    pthread_mutex_lock(&lock); \
    trunk_t *t = trunk(env, h); \
    if (t) t->field = v; \
    pthread_mutex_unlock(&lock); \
  }

SETTER(setBaudRate0, baudRate)
SETTER(setMaxMaster0, maxMaster)
SETTER(setMaxInfoFrames0, maxInfoFrames)
SETTER(setAddress0, address)

JNIEXPORT jint NATIVE(getAddress0)(JNIEnv *env, jobject self, jint h)
{
  pthread_mutex_lock(&lock);
  trunk_t *t = trunk(env, h);
  jint a = t ? t->address : -1;
  pthread_mutex_unlock(&lock);
  return a;
}

/* The daemon's parameters have no effect without a line; the handle must be open. */
JNIEXPORT void NATIVE(setParameter0)(JNIEnv *env, jobject self, jint h, jstring name, jstring value)
{
  pthread_mutex_lock(&lock);
  trunk(env, h);
  pthread_mutex_unlock(&lock);
}
