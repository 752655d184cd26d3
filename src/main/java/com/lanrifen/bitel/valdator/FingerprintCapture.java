/*
 * Runs the capture cycle. captureLoop reads a frame into imageBuffer, onCaptureResult turns it
 * into a grayscale bitmap, analyzeBitmap estimates coverage and centering, and a quality check
 * decides whether the frame is accepted. Each outcome goes to the CaptureListener with a hint and
 * a flag saying whether a template may be built. initialize must run first, because it sets width,
 * height, serialNumber and the template buffer that the loop and TemplateThread rely on. The
 * public capturing flag is the shared stop signal: it is cleared here on success, and by stop() or
 * by other threads.
 */
package com.lanrifen.bitel.valdator;

import ValdaTor.FDxSDKPro.JSGFPLib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;

import java.nio.ByteBuffer;

public class FingerprintCapture {
	/* Finger Threshold */
	private int coverage;
	private boolean centered;

	private Bitmap blankBitmap;
	private int[] bitmapPixels;

	private JSGFPLib fpLib;

	public int width;
	public int height;
	private int resolution;
	public String serialNumber;
	private int[] maxSizeOut;

	public byte[] template;
	public byte[] imageBuffer;

	private ImageView imageView;

	CaptureListener callback;

	/* state for capture automatic */
	public boolean capturing;
	/**
	 * Time of the last successful read. After more than 10 seconds of failed reads,
	 * onCaptureResult reports code 54.
	 */
	long lastCaptureTime = 0;
	long currentTime = 0;

	public FingerprintCapture(CaptureListener listener) {
		this.callback = listener;
	}

	/**
	 * Thresholds with visual feedback to the user
	 */
	private void analyzeBitmap(Bitmap bmBitmap) {

		// Dark-pixel counts for the four quadrants. total starts at 1, so the percentage below
		// cannot divide by zero if scaling throws.
		int sup = 0;
		int inf = 0;
		int izq = 0;
		int der = 0;

		int total = 1;

		try {
			int w = bmBitmap.getWidth();
			int h = bmBitmap.getHeight();
			final float rescale = 20;
			Matrix matrix = new Matrix();
			// The frame is scaled to 20x20, so total becomes 400 and each dark pixel adds 0.25%;
			// e.g. 80 dark pixels give a size of 20.
			matrix.postScale(rescale / w, rescale / h);
			bmBitmap = Bitmap.createBitmap(bmBitmap, 0, 0, w, h, matrix, true);

			total = bmBitmap.getWidth() * bmBitmap.getHeight();

			for (int y = 0; y < bmBitmap.getWidth(); y++) {
				for (int x = 0; x < bmBitmap.getHeight(); x++) {
					int pixel = bmBitmap.getPixel(y, x);
					int red = Color.red(pixel);
					int blue = Color.blue(pixel);
					int green = Color.green(pixel);
					int avg = (red + blue + green)/3;
					// A pixel counts as dark when its RGB average is under 200.
					if (avg < 200) {
						// Each dark pixel falls into exactly one quadrant, split at index 10 on
						// both axes.
						if (y < rescale / 2 && x < rescale / 2) {
							sup++;
						} else if (y < rescale / 2 && x >= rescale / 2) {
							inf++;
						} else if (y >= rescale / 2 && x < rescale / 2) {
							izq++;
						} else if (y >= rescale / 2 && x >= rescale / 2) {
							der++;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		int supinf = sup + inf;
		int izqder = izq + der;
		int izqsup = izq + sup;
		int derinf = der + inf;

		// The four counts cover every dark pixel, so size is the dark share in percent, truncated
		// toward zero.
		int size = (int) ((supinf + izqder) * 100.0F / total);

		boolean centrado;

		int centrado2 = 0;

		// When one half holds no dark pixels, the ratios below cannot be formed, so the frame
		// counts as off-center.
		if (izqder == 0 || derinf == 0) {
			centrado = false;
		} else {

			float dividendo = (float) izqsup / derinf;
			float divisor = (float) supinf / izqder;

			if (0.7692308F < dividendo) {

				if (dividendo < 1.3F)
					centrado2 = -1;
				else if (dividendo == 1.3F)
					centrado2 = 0;
				else
					centrado2 = 1;


			}
			// Centered means the dark pixels with first index under 10 and those at 10 or above
			// are balanced within a factor of 1.3 either way (1/1.3 ≈ 0.769); e.g. 110/100 = 1.1
			// passes and 140/100 = 1.4 fails.
			if (0.7692308F < divisor && divisor < 1.3F) {
				centrado = true;
			} else {
				centrado = false;
			}
		}
		String center = (centrado)?"SI":"NO";
		Log.d("ValdaTor USB",String.format("%%size: %d, sup: %d, inf: %d, izq: %d, der: %d, center: %s",
				size, izqsup, derinf, supinf, izqder, center));
		coverage = size;
		centered = centrado;
		return;
	}

	/**
	 * Convert image from FDx to bitmap grayscale
	 */
	public Bitmap toBitmap(byte[] imageBuffer) {
		// Each gray byte is copied into R, G and B with opaque alpha, giving the 4-byte ARGB_8888
		// layout. imageBuffer must hold width*height bytes, as captureLoop allocates it.
		byte[] grayRGB = new byte[imageBuffer.length * 4];
		for (int i = 0; i < imageBuffer.length; i++) {
			grayRGB[i * 4 + 2] = grayRGB[i * 4 + 1] = grayRGB[i * 4 + 0] = imageBuffer[i];
			grayRGB[i * 4 + 3] = (byte) 0xFF;
		}
		Bitmap bm = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
		bm.copyPixelsFromBuffer(ByteBuffer.wrap(grayRGB));
		return bm;
	}

	/**
	 * Terminar captura
	 */
	public void stop() {
		capturing = false;
	}

	public void setDevice(JSGFPLib jsgfpLib) {
		this.fpLib = jsgfpLib;
	}

	public void setImageView(ImageView fingerprintView) {
		this.imageView=fingerprintView;
	}

	public void logMessage(String str) {
		Log.i("ValdaTor USB", str);
	}

	public void onCaptureResult(final String message, long code) {
		Bitmap bmBitmap = toBitmap(this.imageBuffer);
		// A code of 0 is a good read. It resets the timeout, then the frame goes through the
		// coverage, pressure and centering checks in order, and the first check that fails sets
		// the hint.
		if (code == 0) {
			lastCaptureTime = System.currentTimeMillis();
			if (bmBitmap != null) {
				analyzeBitmap(bmBitmap);
				String hint;
				boolean canTemplate = true;
				if(coverage < 6){
					hint = "Coloque el dedo para realizar la captura";
					canTemplate=false;
				} else if(coverage < 20){
					hint = "Presione el dedo con más fuerza";
					canTemplate=false;
				} else if(!centered) {
					hint = "Coloque el dedo en el centro del lector";
					canTemplate = false;
				} else {
					hint = message;
				}
				if(canTemplate) {
					int[] quality = new int[1];
					fpLib.GetImageQuality(this.width, this.height, this.imageBuffer, quality);
					logMessage("img_qlty: " + quality[0]);
					// Only a quality of 75 or more stops the loop and tells the listener a
					// template can be built; a lower score keeps capturing.
					if(quality[0] >= 75) {
						hint = "Huella capturada satisfactoriamente..";
						capturing=false;
						callback.updateImage(imageView, bmBitmap, hint, true, code);
					} else {
						callback.updateImage(imageView, bmBitmap, "Calidad de imagen no adecuada",false, code);
					}
				} else {
					callback.updateImage(imageView, bmBitmap, hint,false, code);
				}
			}
		} else {
			currentTime = System.currentTimeMillis();
			logMessage("tiempo sin captura: "+(currentTime-lastCaptureTime)/1000);
			// The elapsed seconds are truncated, so 10.9 s still prompts the user, while 11 s
			// reports code 54, which makes ImageUpdater finish the activity.
			if(((currentTime-lastCaptureTime)/1000) > 10L) {
				callback.updateImage(this.imageView, null, "vuelva a capturar la huella...",
						false, 54);
			}else{
				callback.updateImage(this.imageView, null,
						"Coloque su dedo en el lector...", false, code);
			}
		}
	}

	public void initialize(short format) {
		// A 300x400 light-gray placeholder shown until the first frame arrives.
		this.bitmapPixels = new int[300*400];
		for (int i = 0; i < this.bitmapPixels.length; i++) {
			bitmapPixels[i] = 0xFFCCCCCC;
		}
		blankBitmap = Bitmap.createBitmap(300,400,Bitmap.Config.ARGB_8888);
		blankBitmap.setPixels(bitmapPixels, 0, 300, 0, 0, 300, 400);

		maxSizeOut = new int[1];
		// Width, height, resolution and serial number come from the info object filled by
		// fpLib.a(info); every later buffer uses these sizes.
		ValdaTor.FDxSDKPro.a_2 info = new ValdaTor.FDxSDKPro.a_2();
		fpLib.a(info);
		this.width = info.d;
		this.height = info.e;
		this.resolution = info.i;
		this.serialNumber = new String(info.a());
		logMessage("Image width: " + this.width + "\n");
		logMessage("Image height: " + this.height + "\n");
		logMessage("Image resolution: " + resolution + "\n");
		logMessage("Serial Number: " + this.serialNumber + "\n");

		fpLib.SetTemplateFormat(format);
		// The template buffer is sized to the maximum for the chosen format, which is 256 as
		// passed by CaptureThread.
		fpLib.GetMaxTemplateSize(maxSizeOut);
		template = new byte[ maxSizeOut[0] ];
		fpLib.a((byte) 5,(byte) 1);

		fpLib.a(true);

		callback.updateImage(this.imageView, blankBitmap, "Coloque su dedo en el lector..", false, -1);
	}

	/**
	 * Bucle de captura
	 *
	 */
	public void captureLoop() {
		// Timing starts at loop entry, and exceptions are only logged, so the loop runs until
		// something clears capturing.
		capturing = true;
		lastCaptureTime = System.currentTimeMillis();
		while (capturing) {
			try {
				fpLib.a(true);
				this.imageBuffer = new byte[this.width*this.height];
				long error_code = fpLib.a(imageBuffer);
				onCaptureResult(CaptureErrors.getErrorMessage(error_code), error_code);
			} catch (Exception e) {
				Log.e("ValdaTor USB", e.getMessage());
			}
		}
	}
}
