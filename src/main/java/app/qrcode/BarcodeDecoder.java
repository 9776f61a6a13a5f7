/*
 * Encodes text to a QR bitmap and decodes a QR code from an image file, both with ZXing. Decoding
 * reads the file downsampled, draws it into a grayscale copy and wraps that in
 * BitmapLuminanceSource. It then binarizes the copy with HybridBinarizer and runs QRCodeReader.
 * Either method returns null on any failure and prints the throwable.
 */
package app.qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class BarcodeDecoder {
	
	public static Bitmap encode2(String url, int size) {
		Bitmap bitmap = null;
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		int barCodeWidth = size;
		int barCodeHeight = size;
		BitMatrix bitMatrix;
		try {
			bitMatrix = qrCodeWriter.encode(url, BarcodeFormat.QR_CODE,
					barCodeWidth, barCodeHeight);
			bitmap = toBitmap(bitMatrix);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Pixels are stored row-major at y * width + x: opaque black for set modules, opaque white
	 * otherwise.
	 */
	private static Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if (matrix.get(x, y))
					pixels[y * width + x] = 0xff000000;
				else
					pixels[y * width + x] = 0xffffffff;

			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	public static Result decode(String path) {
		Result result = null;
		// A null or empty path returns null without touching the file.
		if (!TextUtils.isEmpty(path)) {
			QRCodeReader barcodeReader = new QRCodeReader();
			try {
				// 设置参数编码方式
				Hashtable hints = new Hashtable();
				hints.put(DecodeHintType.CHARACTER_SET, "utf-8");

				// 解析的内容是传入的File图片
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first pass reads only the dimensions. The second pass, after this flag is
				// cleared, decodes the pixels.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);
				opts.inJustDecodeBounds = false;
				// Aims at roughly 200 px of height. A 1000 px tall image gives 5, and anything
				// under 200 px gives 0, which is raised to 1 below.
				int sampleSize = (int) (opts.outHeight / (float) 200);
				if (sampleSize <= 0)
					sampleSize = 1;
				opts.inSampleSize = sampleSize;
				Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

				Bitmap grayScaleBitmap = toGrayscale(bitmap);

				// The original is no longer needed once the grayscale copy exists.
				bitmap.recycle();

				BitmapLuminanceSource source = new BitmapLuminanceSource(
						grayScaleBitmap);
				BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(
						source));
				// If no code is found, this throws, and the catch leaves result null.
				result = barcodeReader.decode(bitmap1, hints);

				grayScaleBitmap.recycle();

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static Bitmap toGrayscale(Bitmap bmpOriginal) {
		int width, height;
		height = bmpOriginal.getHeight();
		width = bmpOriginal.getWidth();

		//创建具有相同宽度和高度的bitmap对象,但可变
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Zero saturation turns every colour into gray when the original is drawn into the new
		// same-size bitmap.
		cm.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

}
