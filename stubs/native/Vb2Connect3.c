/*
 * Stand-in for Vb2Connect3.dll, the connector through which Request.SendRecv reaches the VS
 * server (a Windows library and a server that cannot be had). It implements SendRecv's native
 * Init and Trans by handing each call to the stand-in VS, the Java class Vega.VegaServer
 * (stubs/java), in the same JVM, and gives back its answer. Built by the Maven build with gcc
 * into target/classes/resources/vegaBin/Vb2Connect3.dll.
 */
#include <jni.h>

#define BUF_SIZE 1552 /* SendRecv's exchange buffer */

static jmethodID server_method(JNIEnv *env, jclass *server, const char *name, const char *sig)
{
	*server = (*env)->FindClass(env, "Vega/VegaServer");
	if (*server == NULL) return NULL;
	return (*env)->GetStaticMethodID(env, *server, name, sig);
}

/* int Init(byte[] dbDir): opens the link to the VS; 0 when it is there */
JNIEXPORT jint JNICALL Java_Request_SendRecv_Init(JNIEnv *env, jclass cls, jbyteArray dbDir)
{
	jclass server;
	jmethodID init = server_method(env, &server, "Init", "([B)I");
	if (init == NULL) return -1;
	return (*env)->CallStaticIntMethod(env, server, init, dbDir);
}

/* int Trans(byte[] b, int len): sends b[0, len) and puts the answer in b; its length, 0 if none */
JNIEXPORT jint JNICALL Java_Request_SendRecv_Trans(JNIEnv *env, jclass cls, jbyteArray b, jint len)
{
	jbyte buf[BUF_SIZE];
	jclass server;
	jmethodID trans = server_method(env, &server, "Trans", "([B)[B");
	if (trans == NULL || len <= 0 || len > BUF_SIZE) return 0;
	jbyteArray request = (*env)->NewByteArray(env, len);
	if (request == NULL) return 0;
	(*env)->GetByteArrayRegion(env, b, 0, len, buf);
	(*env)->SetByteArrayRegion(env, request, 0, len, buf);
	jbyteArray answer = (jbyteArray)(*env)->CallStaticObjectMethod(env, server, trans, request);
	if ((*env)->ExceptionCheck(env) || answer == NULL) return 0;
	jsize n = (*env)->GetArrayLength(env, answer);
	if (n > BUF_SIZE || n > (*env)->GetArrayLength(env, b)) return 0;
	(*env)->GetByteArrayRegion(env, answer, 0, n, buf);
	(*env)->SetByteArrayRegion(env, b, 0, n, buf);
	return n;
}
