/*
 * Makes QR code bitmaps with ZXing at error correction level H and utf-8. It can stamp a logo
 * centred on a white rounded box, and it sets the result into an ImageView. The overloads without
 * a size use 300 by 300, and when creation fails the ImageView is left unchanged.
 */
package app.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QrCodeImageMaker {

	public static void showQrCode(String codeText, ImageView imageView) {
		showQrCode(codeText, imageView, 300, 300);
	}

	public static void showQrCode(String codeText, ImageView imageView, int w, int h) {
		Bitmap qrInfo = createQrCode(codeText, w, h);

		if (qrInfo != null) {
			imageView.setImageBitmap(qrInfo);
		}
	}

	public static void showQrCodeWithLogo(String codeText, ImageView imageView,
			Bitmap logo) {
		showQrCodeWithLogo(codeText, imageView, logo, 300, 300);
	}

	public static void showQrCodeWithLogo(String codeText, ImageView imageView,
			Bitmap logo, int w, int h) {
		Bitmap qrInfo = createQrCodeWithLogo(codeText, logo, w, h);

		if (qrInfo != null) {
			imageView.setImageBitmap(qrInfo);
		}
	}

	public static Bitmap createQrCodeWithLogo(String codeText, Bitmap logo,
			int w, int h) {
		Bitmap qrCodeBitmap = createQrCode(codeText, w, h);

		if (qrCodeBitmap != null && logo != null) {
			// 获取图片的宽高
			int logoWidth = logo.getWidth();
			int logoHeight = logo.getHeight();

			// Each side is clamped to one sixth of the code size on its own, so the aspect ratio
			// can change. A 120 by 80 logo on a 300 by 300 code becomes 50 by 50.
			int validLogoWidth = logoWidth > (w / 6) ? (w / 6) : logoWidth;
			int validLogoHeight = logoHeight > (h / 6) ? (h / 6) : logoHeight;

			// Centres the logo: (300 - 50) / 2 = 125, so it spans 125 to 175.
			int pos_x = (w - validLogoWidth) / 2;
			int pos_y = (h - validLogoHeight) / 2;
			int pos_x2 = pos_x + validLogoWidth;
			int pos_y2 = pos_y + validLogoHeight;

			// The background box reaches 5 px beyond the logo on each side.
			RectF round = new RectF(pos_x - 5, pos_y - 5, pos_x2 + 5, pos_y2 + 5);
			
			Canvas canvas = new Canvas(qrCodeBitmap);
			// 设置画笔
			Paint paint = new Paint();
			paint.setAntiAlias(true);// 抗锯齿
			paint.setColor(Color.WHITE);// 白色
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.FILL);

			// 设置背景框为圆角矩形
			canvas.drawRoundRect(round, 3, 3, paint);

			// 重新定位画板坐标
			Rect rect = new Rect(pos_x, pos_y, pos_x2, pos_y2);
			// The whole logo is scaled into the clamped rectangle.
			canvas.drawBitmap(logo, new Rect(0, 0, logo.getWidth(),
					logo.getHeight()), rect, null);
		}
		return qrCodeBitmap;
	}

	public static Bitmap createQrCode(String codeText, int w, int h) {
		Bitmap qrBitmap = null;
		try {
			// Null or empty text skips encoding and returns null.
			if (codeText != null && !"".equals(codeText) && codeText.length() >= 1) {
				Hashtable h_s = new Hashtable();

				// 2.这里进行编码
				h_s.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);// 指定纠错等级，纠错级别（L 7%、M15%、Q25%、H30%）
				h_s.put(EncodeHintType.CHARACTER_SET, "utf-8");
				BitMatrix matrix = new MultiFormatWriter().encode(codeText, BarcodeFormat.QR_CODE, w, h, h_s);

				int width = w;
				int height = h;
				int[] pixels = new int[width * height];
				// 3.两循环除了生成一个二维码，并给这个二维码每个像素填上黑点
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						if (matrix.get(x, y)) {
							pixels[y * width + x] = 0xff000000;
						} else {
							pixels[y * width + x] = 0xffffffff;
						}
					}
				}
				// A bitmap created from dimensions is mutable, which the Canvas in
				// createQrCodeWithLogo needs in order to draw on it.
				qrBitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			}
		} catch (Throwable e) {
			// Any encoding failure yields null.
			qrBitmap = null;
			e.printStackTrace();
		}

		return qrBitmap;
	}
}
