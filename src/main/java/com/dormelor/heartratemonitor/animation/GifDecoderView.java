/*
 * Copies the whole stream into memory, decodes it with ImageDecoder into a drawable, and starts
 * the drawable when it is animated, so the view plays as soon as it is built.
 */
package com.dormelor.heartratemonitor.animation;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Shows a GIF read from a stream and plays it.
 */
public class GifDecoderView extends ImageView {

	public GifDecoderView(Context context, InputStream stream) {
		super(context);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the copy.
			for (int n; (n = stream.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			stream.close();
			// An animated GIF decodes to an Animatable drawable, which is why start is called only
			// after the instanceof check.
			Drawable gif = ImageDecoder.decodeDrawable(ImageDecoder
					.createSource(ByteBuffer.wrap(bytes.toByteArray())));
			setImageDrawable(gif);
			if (gif instanceof Animatable)
				((Animatable) gif).start();
		} catch (IOException e) {
			// On an IOException from reading or decoding, the view is left with no drawable.
			e.printStackTrace();
		}
	}
}
