/*
 * STAND-IN for the board maker's DEPP/JTAG runtime and the board behind it.
 * It implements the native methods of cbsw.instrument.adept.JniAdeptDepp that the Java code calls
 * on a simulated board:
 * - boards: the comma-separated names in DEPP_BOARDS, by default the single board "ectester";
 * - DEPP registers 0-255; a base b (0x00 or 0x80) keeps a 16-bit address in registers b and b+1,
 *   and b+2 is the data port of the 64 KiB memory behind b, incrementing;
 * - SPI to 16 CLARO chips: the memory behind 0x80 holds the control byte at 16 and the one-hot chip
 *   mask at 20-21; putRepeat on 0xa0 (4-byte header, then payload) reads back the selected chip's
 *   16 bytes and, with control bit 2 set, stores the payload and copies its byte 15 to address
 *   16 + chip behind base 0x00; getRepeat on 0x20 returns the readback;
 * - JTAG: one bypass register between TDI and TDO of the open board.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define NAME(c, m) Java_cbsw_instrument_adept_JniAdeptDepp_00024##c##_##m

enum { ERR_NONE, ERR_NO_BOARD, ERR_NOT_OPEN };

static char boards[16][64];
static int boardCount = -1;
static int isOpen;
static int lastError;
static unsigned char reg[256];
static unsigned char mem[2][65536];
static unsigned char chip[16][16];
static unsigned char readback[16];

static void listBoards(void) {
	const char *env = getenv("DEPP_BOARDS");
	char list[1024];
	char *name;

	if (boardCount >= 0)
		return;
	boardCount = 0;
	strncpy(list, env ? env : "ectester", sizeof(list) - 1);
	list[sizeof(list) - 1] = 0;
	for (name = strtok(list, ","); name && boardCount < 16; name = strtok(NULL, ",")) {
		strncpy(boards[boardCount], name, sizeof(boards[0]) - 1);
		boardCount++;
	}
}

static int fail(int error) {
	lastError = error;
	return 0;
}

/* The byte that a register access reaches: a data port reaches its memory and steps the address. */
static unsigned char *cell(int a) {
	int b = a - 2;
	unsigned int p;

	if (a != 0x02 && a != 0x82)
		return &reg[a];
	p = reg[b] | reg[b + 1] << 8;
	reg[b] = (p + 1) & 0xff;
	reg[b + 1] = ((p + 1) >> 8) & 0xff;
	return &mem[b >> 7][p];
}

static void spi(const unsigned char *d, int n) {
	int mask = mem[1][20] | mem[1][21] << 8;
	int c, i;

	for (c = 0; c < 16; c++) {
		if (!(mask >> c & 1))
			continue;
		memcpy(readback, chip[c], 16);
		if (mem[1][16] & 4) {
			for (i = 0; i < 16 && 4 + i < n; i++)
				chip[c][i] = d[4 + i];
			mem[0][16 + c] = chip[c][15];
		}
	}
}

JNIEXPORT jint JNICALL NAME(dmgr, open)(JNIEnv *env, jclass cls, jstring name) {
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	int i;

	listBoards();
	isOpen = 0;
	for (i = 0; i < boardCount; i++)
		if (strcmp(s, boards[i]) == 0)
			isOpen = 1;
	(*env)->ReleaseStringUTFChars(env, name, s);
	return isOpen ? 1 : fail(ERR_NO_BOARD);
}

JNIEXPORT jint JNICALL NAME(dmgr, close)(JNIEnv *env, jclass cls) {
	isOpen = 0;
	return 1;
}

JNIEXPORT jint JNICALL NAME(dmgr, enumerate)(JNIEnv *env, jclass cls) {
	listBoards();
	return boardCount;
}

JNIEXPORT jstring JNICALL NAME(dmgr, getEnumeratedDevice)(JNIEnv *env, jclass cls, jint i) {
	listBoards();
	return i >= 0 && i < boardCount ? (*env)->NewStringUTF(env, boards[i]) : NULL;
}

JNIEXPORT jint JNICALL NAME(dmgr, getLastError)(JNIEnv *env, jclass cls) {
	return lastError;
}

JNIEXPORT jstring JNICALL NAME(dmgr, getLastErrorName)(JNIEnv *env, jclass cls, jint i) {
	const char *names[] = { "NoError", "NoSuchBoard", "NotOpen" };
	return (*env)->NewStringUTF(env, i >= 0 && i <= ERR_NOT_OPEN ? names[i] : "Unknown");
}

JNIEXPORT jstring JNICALL NAME(dmgr, getLastErrorDescription)(JNIEnv *env, jclass cls, jint i) {
	const char *texts[] = { "no error", "no board of that name is attached", "no board is open" };
	return (*env)->NewStringUTF(env, i >= 0 && i <= ERR_NOT_OPEN ? texts[i] : "unknown error");
}

JNIEXPORT jint JNICALL NAME(depp, putSet)(JNIEnv *env, jclass cls, jbyteArray data) {
	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *d;
	int i;

	if (!isOpen)
		return fail(ERR_NOT_OPEN);
	d = (*env)->GetByteArrayElements(env, data, NULL);
	for (i = 0; i + 1 < n; i += 2)
		*cell(d[i] & 0xff) = d[i + 1];
	(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	return 1;
}

JNIEXPORT jint JNICALL NAME(depp, getSet)(JNIEnv *env, jclass cls, jbyteArray setAddr, jbyteArray result) {
	jsize n = (*env)->GetArrayLength(env, setAddr);
	jbyte *a, *r;
	int i;

	if (!isOpen)
		return fail(ERR_NOT_OPEN);
	if ((*env)->GetArrayLength(env, result) < n)
		n = (*env)->GetArrayLength(env, result);
	a = (*env)->GetByteArrayElements(env, setAddr, NULL);
	r = (*env)->GetByteArrayElements(env, result, NULL);
	for (i = 0; i < n; i++)
		r[i] = *cell(a[i] & 0xff);
	(*env)->ReleaseByteArrayElements(env, setAddr, a, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, result, r, 0);
	return 1;
}

JNIEXPORT jint JNICALL NAME(depp, putRepeat)(JNIEnv *env, jclass cls, jbyte addr, jbyteArray data) {
	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *d;
	int i;

	if (!isOpen)
		return fail(ERR_NOT_OPEN);
	d = (*env)->GetByteArrayElements(env, data, NULL);
	if ((addr & 0xff) == 0xa0)
		spi((unsigned char *) d, n);
	else if ((addr & 0xff) != 0x20)
		for (i = 0; i < n; i++)
			*cell(addr & 0xff) = d[i];
	(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	return 1;
}

JNIEXPORT jint JNICALL NAME(depp, getRepeat)(JNIEnv *env, jclass cls, jbyte addr, jbyteArray result) {
	jsize n = (*env)->GetArrayLength(env, result);
	jbyte *r;
	int i;

	if (!isOpen)
		return fail(ERR_NOT_OPEN);
	r = (*env)->GetByteArrayElements(env, result, NULL);
	for (i = 0; i < n; i++)
		r[i] = (addr & 0xff) == 0x20 ? (i < 16 ? readback[i] : 0) : *cell(addr & 0xff);
	(*env)->ReleaseByteArrayElements(env, result, r, 0);
	return 1;
}

JNIEXPORT jboolean JNICALL NAME(djtg, putTmsTdi__I_3B_3B)(JNIEnv *env, jclass cls, jint bitCount, jbyteArray tmsTdi, jbyteArray tdo) {
	jbyte *in, *out;
	jsize outLength = (*env)->GetArrayLength(env, tdo);
	int bypass = 0;
	int k;

	if (!isOpen)
		return fail(ERR_NOT_OPEN);
	in = (*env)->GetByteArrayElements(env, tmsTdi, NULL);
	out = (*env)->GetByteArrayElements(env, tdo, NULL);
	memset(out, 0, outLength);
	for (k = 0; k < bitCount && k / 8 < outLength; k++) {
		out[k / 8] |= bypass << (k % 8);
		bypass = in[k / 4] >> (2 * (k % 4)) & 1;
	}
	(*env)->ReleaseByteArrayElements(env, tmsTdi, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, tdo, out, 0);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NAME(djtg, putTmsTdi__I_3B)(JNIEnv *env, jclass cls, jint bitCount, jbyteArray tmsTdi) {
	return isOpen ? JNI_TRUE : fail(ERR_NOT_OPEN);
}
