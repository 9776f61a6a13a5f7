package app.qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.LuminanceSource;

import java.io.FileNotFoundException;

/**
 * Gives ZXing luminance data from an Android Bitmap. Every pixel is converted once in the
 * constructor into a row-major byte array, which getRow and getMatrix serve from.
 */
public final class BitmapLuminanceSource extends LuminanceSource {

	private final byte[] luminances;

	/**
	 * Throws FileNotFoundException when the file can't be decoded into a bitmap.
	 */
	public BitmapLuminanceSource(String path) throws FileNotFoundException {
		this(loadBitmap(path));
	}

	public BitmapLuminanceSource(Bitmap bitmap) {
		super(bitmap.getWidth(), bitmap.getHeight());

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// Get lines of bitmap
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		// Init array of luminances
		luminances = new byte[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				int pixel = pixels[offset + x];
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8) & 0xff;
				int b = pixel & 0xff;
				// Gray pixels keep their channel value, and other pixels use (r + 2g + b) / 4, so
				// pure red (255, 0, 0) gives 63. Values above 127 are stored as negative bytes.
				if (r == g && g == b) {
					// Image is already greyscale, so pick any channel.
					luminances[offset + x] = (byte) r;
				} else {
					// Calculate luminance cheaply, favoring green.
					luminances[offset + x] = (byte) ((r + g + g + b) >> 2);
				}
			}
		}
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		if (y < 0 || y >= getHeight()) {
			throw new IllegalArgumentException("Requested row is outside the image: " + y);
		}
		int width = getWidth();
		// Reuses the caller's buffer when it is long enough, otherwise allocates a new one.
		if (row == null || row.length < width) {
			row = new byte[width];
		}
		System.arraycopy(luminances, y * width, row, 0, width);
		return row;
	}

	@Override
	public byte[] getMatrix() {
		// Returns the internal array itself.
		return luminances;
	}

	private static Bitmap loadBitmap(String path) throws FileNotFoundException {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			throw new FileNotFoundException("Couldn't open " + path);
		}
		return bitmap;
	}

}
