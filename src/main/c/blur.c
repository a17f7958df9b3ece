/*
 * Native part of Util.blurBmp: a box blur of radius r over each colour channel of `in`,
 * written into `out` (both the same size). Pixels are read and written through
 * Bitmap.getPixels/setPixels, so no libjnigraphics is needed.
 */
#include <jni.h>
#include <stdlib.h>

static void blur_pass(const jint *src, jint *dst, int w, int h, int r, int horizontal)
{
	int lines = horizontal ? h : w, len = horizontal ? w : h;
	for (int l = 0; l < lines; l++) {
		for (int i = 0; i < len; i++) {
			int sum[4] = {0, 0, 0, 0}, n = 0;
			for (int k = i - r; k <= i + r; k++) {
				if (k < 0 || k >= len)
					continue;
				unsigned int p = (unsigned int) (horizontal ? src[l * w + k] : src[k * w + l]);
				for (int c = 0; c < 4; c++)
					sum[c] += (p >> (c * 8)) & 0xff;
				n++;
			}
			unsigned int v = 0;
			for (int c = 0; c < 4; c++)
				v |= (unsigned int) (sum[c] / n) << (c * 8);
			dst[horizontal ? l * w + i : i * w + l] = (jint) v;
		}
	}
}

JNIEXPORT void JNICALL Java_com_tellabex_easytrack_Util_blurBmp(JNIEnv *env, jclass cls,
		jobject in, jobject out, jint radius)
{
	jclass bmp = (*env)->GetObjectClass(env, in);
	jmethodID getWidth = (*env)->GetMethodID(env, bmp, "getWidth", "()I");
	jmethodID getHeight = (*env)->GetMethodID(env, bmp, "getHeight", "()I");
	jmethodID getPixels = (*env)->GetMethodID(env, bmp, "getPixels", "([IIIIIII)V");
	jmethodID setPixels = (*env)->GetMethodID(env, bmp, "setPixels", "([IIIIIII)V");
	int w = (*env)->CallIntMethod(env, in, getWidth);
	int h = (*env)->CallIntMethod(env, in, getHeight);
	if (w <= 0 || h <= 0)
		return;

	jintArray pixels = (*env)->NewIntArray(env, w * h);
	(*env)->CallVoidMethod(env, in, getPixels, pixels, 0, w, 0, 0, w, h);
	jint *a = (*env)->GetIntArrayElements(env, pixels, NULL);
	jint *tmp = malloc(sizeof(jint) * w * h);
	blur_pass(a, tmp, w, h, radius, 1);
	blur_pass(tmp, a, w, h, radius, 0);
	free(tmp);
	(*env)->ReleaseIntArrayElements(env, pixels, a, 0);
	(*env)->CallVoidMethod(env, out, setPixels, pixels, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, pixels);
}
