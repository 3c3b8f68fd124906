/*
 * Computes the mean red channel of a preview frame, so the monitor can follow the brightness of
 * each frame as one number.
 */
package com.dormelor.heartratemonitor;

/**
 * Reads brightness out of camera preview frames.
 */
public abstract class ImageProcessing {

	/**
	 * Returns the average red value, 0 to 255, of an NV21 (YUV420SP) frame: a plane of width by
	 * height luma bytes, then one V,U pair for each 2x2 block of pixels.
	 */
	public static int decodeYUV420SPtoRedAvg(byte[] yuv420sp, int height, int width) {
		final int frameSize = width * height;
		long sum = 0;
		for (int j = 0, yp = 0; j < height; j++) {
			// Two pixel rows share one chroma row: rows 0 and 1 both start at frameSize, and rows
			// 2 and 3 start at frameSize + width.
			int uvp = frameSize + (j >> 1) * width;
			int v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = Math.max((0xff & yuv420sp[yp]) - 16, 0);
				// V is read once per pair of columns, because each V,U pair covers two pixels. U
				// is skipped since red needs only V.
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp]) - 128;
					uvp += 2;
				}
				// R = 1.164 (Y - 16) + 1.596 (V - 128), in fixed point with 10 fraction bits.
				int red = (1192 * y + 1634 * v) >> 10;
				sum += Math.min(Math.max(red, 0), 255);
			}
		}
		// For a uniform frame of luma 213 and V 128, every pixel gives (1192 * 197) >> 10 = 229.
		return (int) (sum / frameSize);
	}
}
