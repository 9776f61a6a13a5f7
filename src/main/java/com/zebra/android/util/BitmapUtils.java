/*
 * Decodes, downsizes, rotates and saves images as JPEG files, and works out storage paths and
 * on-screen target sizes for them. compressImage chains decodeSampledBitmap (a bounds-only decode,
 * a sampled decode, then an exact scaleBitmap step, all sized by calculateScale), an EXIF-driven
 * rotation, and saveBitmap into a UUID-named file under the image directory. In compressImage each
 * intermediate bitmap is recycled once written, so its caller gets only a path. A lighter chain,
 * setSampledBitmap, measures an ImageView through measureView and decodes with decodeSampled so
 * the bitmap roughly fits the view.
 */
package com.zebra.android.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.util.BitmapLoader;
import app.util.StorageUtil;
import hk.taldazo.common.log.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Bitmap相关工具
 *
 */
public class BitmapUtils {

	public static final String IMAGE_PREFIX = "IMG_";
	public static final String JPG_EXTENSION = ".jpg";
	/**
	 * Prefix for files written by compressImage, followed by a random UUID and JPG_EXTENSION.
	 */
	public static final String CROP_PREFIX = "cc_";

	private static final String TAG = "BitmapUtils";
	/**
	 * Default bounds for compressImage(Context, String); a 4000x3000 photo comes out at 1000x750.
	 */
	private static final int MAX_WIDTH = 1000;
	private static final int MAX_HEIGHT = 750;

	/**
	 * 保存bitmap数据到文件。
	 * 
	 * @param context
	 * @param bitmap
	 * @param file   保存文件
	 * @return 保存成功, 或保存失败
	 */
	public static boolean saveBitmap(Context context, Bitmap bitmap, File file) {
		boolean result = false;
		try {
			// 文件不存在则创建
			if (!file.exists())
				file.createNewFile();
			// Writes at JPEG quality 100; any failure, including a null bitmap or an unwritable
			// path, lands in the catch and yields false.
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * 从文件中加载bitmap并缩放到目标大小
	 * <p>
	 * 在考虑内存占用的情况下尽可能加载高分辨率图片
	 * <p>
	 * 按比例缩放，取大缩放比例，并保持aspect ratio，以显示不变形
	 * 
	 * @param pathname
	 *            文件名
	 * @param toWidth
	 *            缩放的目标宽度。 大于0：缩放到指定宽度； 宽或高不大于0时：加载原始大小的图片
	 * @param toHeight
	 *            缩放的目标高度。 大于0：缩放到指定高度； 宽或高不大于0时：加载原始大小的图片
	 * @return
	 */
	public static Bitmap decodeSampledBitmap(String pathname, int toWidth, int toHeight) {
		Bitmap bm = null;
		if (toWidth > 0 && toHeight > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			try {
				// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel
				// memory is allocated.
				BitmapFactory.decodeFile(pathname, options);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			int width = options.outWidth;
			int height = options.outHeight;
			float scale = calculateScale(width, height, toWidth, toHeight);

			options.inJustDecodeBounds = false;
			// The float scale is truncated to a whole sample factor: for 3000x1000 into 1000x750
			// the scale is 3 (the larger of 3 and 1.33), so inSampleSize is 3; a scale below 1
			// gives 0, which the decoder treats as 1.
			options.inSampleSize = (int) scale;

			Bitmap tmp = null;

			try {
				tmp = BitmapFactory.decodeFile(pathname, options);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (tmp != null) {
				// Sampling only reduces by whole factors, so an image still larger than the target
				// on either side gets an exact final resize here that keeps the aspect ratio.
				if (tmp.getWidth() > toWidth || tmp.getHeight() > toHeight) {
					bm = scaleBitmap(tmp, toWidth, toHeight);
				} else {
					bm = tmp;
				}
			}
		} else {
			try {
				bm = BitmapFactory.decodeFile(pathname);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bm;
	}

	/**
	 * 计算缩放比例
	 * 
	 * @param width
	 *            图片原宽高
	 * @param height
	 *            图片原宽高
	 * @param toWidth
	 *            缩放到的宽高
	 * @param toHeight
	 *            缩放到的宽高
	 * @return 返回宽高间较大的缩放比例，保持宽高比不变
	 */
	public static float calculateScale(int width, int height, int toWidth, int toHeight) {
		float result = 1;

		if (toWidth > 0 || toHeight > 0) {
			if (toWidth > 0 && toHeight > 0) {
				float widthScale = width * 1.f / toWidth;
				float heightScale = height * 1.f / toHeight;
				// Taking the larger ratio makes both sides fit: 3000x1000 into 1000x750 gives 3
				// versus 1.33, so 3, and the result 1000x333 fits; the smaller ratio would leave
				// the width at 2250.
				result = widthScale < heightScale ? heightScale : widthScale;
			} else if (toWidth > 0 && toHeight <= 0) {
				result = width * 1.f / toWidth;
			} else if (toWidth <= 0 && toHeight > 0) {
				result = height * 1.f / toHeight;
			}
		}

		return result;
	}

	/**
	 * 缩放bitmap。
	 * 
	 * @param bm
	 *            需要缩放的bitmap
	 * @param toWidth
	 *            缩放的目标宽度。 大于0：缩放到指定宽度； 不大于0：按高度比例缩放；
	 *            宽高都不大于0：保持原始大小。
	 * @param toHeight
	 *            缩放的目标高度。 大于0：缩放到指定高度； 不大于0：按宽度比例缩放；
	 *            宽高都不大于0：保持原始大小。
	 * @return
	 */
	public static Bitmap scaleBitmap(Bitmap bm, int toWidth, int toHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scale = calculateScale(width, height, toWidth, toHeight);
		Bitmap tmp = null;
		// calculateScale returns source over target, so the matrix uses the inverse: 2000x1500 to
		// 1000x750 gives scale 2 and a 0.5 matrix; with both targets at or below 0 the scale is 1
		// and the copy keeps the original size.
		float invScale = 1.0f / scale;

		Matrix matrix = new Matrix();
		matrix.postScale(invScale, invScale);
		try {
			// The filter flag smooths the resize; on failure null is returned and bm is left as it
			// was.
			tmp = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tmp;
	}

	/**
	 * 使新文件可以在相册中看到
	 *
	 * @param context
	 * @param file
	 */
	public static void scanFile(Context context, String file) {
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(file);
		// The media scanner broadcast makes the file show up in the gallery; the URI comes from
		// FileProviderHelper.
		scanIntent.setData(FileProviderHelper.getUriForFile(context, f));
		context.sendBroadcast(scanIntent);
	}

	/**
	 * 获取应用的文件目录
	 *
	 * @return
	 */
	public static File getAppDirectory(Context context) {
		File file;
		String state = Environment.getExternalStorageState();
		// Uses a Zebra folder on shared external storage when it is mounted, otherwise one under
		// the app's private files directory; the folder is created on demand.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			file = new File(Environment.getExternalStorageDirectory(), "Zebra");
			if (!file.exists()) {
				file.mkdirs();
			}
		} else {
			file = new File(context.getFilesDir().getAbsolutePath(), "Zebra");
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return file;
	}

	/**
	 * 获取应用文件目录的地址
	 *
	 * @return
	 */
	public static String getAppDirectoryPath(Context context) {
		String file;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File f = new File(Environment.getExternalStorageDirectory(), "Zebra");
			if (!f.exists()) {
				f.mkdirs();
			}
			// Same choice of folder as getAppDirectory, returned as an absolute path string.
			file = f.getAbsolutePath();
		} else {
			File f = new File(context.getFilesDir().getAbsolutePath(), "Zebra");
			if (!f.exists()) {
				f.mkdirs();
			}
			file = f.getAbsolutePath();
		}
		return file;
	}

	/**
	 * 生成以时间命名的图片文件，失败返回null
	 *
	 * @return
	 */
	public static File createImageFile(Context context) {
		File image = null;
		// Create an image file name
        try {
            String storageDir = StorageUtil.getImageDirPath(context);
            // Locale.US keeps the digits ASCII; names have one-second resolution, so two calls in
            // the same second give the same path. Only the File object is built; nothing is
            // created on disk.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = IMAGE_PREFIX + timeStamp;
            image = new File(storageDir, imageFileName + JPG_EXTENSION);
        } catch (Exception e) {
            LogUtil.log(TAG, e.toString());
        }
		return image;
	}

	/**
	 * 对选择的照片缩放到最大允许的宽高
	 * @param uri
	 *             原图路径
	 * @return 生成的图片路径
	 */
	public static String compressImage(Context context,String uri) {
		return compressImage(context,uri, MAX_WIDTH, MAX_HEIGHT);
	}

	/**
	 * 对选择的照片缩放到最大允许的宽高
	 * @param uri
	 *             原图路径
	 * @param maxWidth
	 *            最大允许宽度
	 * @param maxHeight
	 *            最大允许高度
	 * @return 生成的图片路径
	 */
	public static String compressImage(Context context,String uri, int maxWidth, int maxHeight) {
		// 生成图片
		String filename = CROP_PREFIX + UUID.randomUUID().toString();
		String dir = StorageUtil.getImageDirPath(context);
		File dstFile = new File(dir + File.separator + filename + JPG_EXTENSION);

		// 裁剪后生成的资源文件的长宽继承原图等比例缩放
		Bitmap scaleBitmap = decodeSampledBitmap(uri, maxWidth, maxHeight);
		// The bitmap was decoded to fit within maxWidth x maxHeight before rotation, so after a 90
		// or 270 rotation the saved image has its sides swapped relative to those bounds, e.g.
		// 1000x750 becomes 750x1000.
		Bitmap transBitmap = null;
		boolean saved = false;
		try {
			ExifInterface exif = new ExifInterface(uri);
			String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			// A missing orientation tag makes parseInt throw; the catch then leaves transBitmap
			// null and the unrotated bitmap is saved.
			int orientationInt = Integer.parseInt(orientation);

			if (orientationInt == ExifInterface.ORIENTATION_ROTATE_90 || orientationInt == ExifInterface.ORIENTATION_ROTATE_180 || orientationInt == ExifInterface.ORIENTATION_ROTATE_270) {
				transBitmap = BitmapLoader.rotateBitmap(scaleBitmap, orientationInt == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : (orientationInt == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : 270));
				// The source is recycled only after the rotated copy exists; the save step below
				// then works from transBitmap alone.
				scaleBitmap.recycle();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			// Whichever bitmap is saved is recycled right after; if decoding failed, saveBitmap
			// returns false and the method yields null.
			if (transBitmap != null) {
				saved = saveBitmap(context, transBitmap, dstFile);
				transBitmap.recycle();
			} else {
				saved = saveBitmap(context, scaleBitmap, dstFile);
				scaleBitmap.recycle();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// The path is returned only when saving succeeded; otherwise null is returned.
		return saved ? dstFile.getPath() : null;
	}

    public static Bitmap decodeSampled(String file, int[] size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first decode only fills the bounds in options; its return value is discarded.
        Bitmap bt = BitmapFactory.decodeFile(file, options);
        options.inSampleSize = computeSampleSize(options, size);
        options.inJustDecodeBounds = false;
        bt = BitmapFactory.decodeFile(file, options);

        return bt;
    }

    private static int computeSampleSize(BitmapFactory.Options options, int[] size) {
        int sampleSize = 1;
        LogUtil.log("", options.outWidth + "" + size[0] + "" + options.outHeight + "" + size[1] + "");
        // If the image fits within size on both sides it decodes at full size. Otherwise the
        // smaller of the two rounded ratios is used, so one side may stay larger than the target:
        // 4000x3000 into 1080x1920 gives min(4, 2) = 2.
        if (size[0] >= options.outWidth && size[1] >= options.outHeight) {
            return sampleSize;
        }
        sampleSize = Math.min(Math.round(options.outWidth * 1.0f / size[0]),
                Math.round(options.outHeight * 1.0f / size[1]));

        return sampleSize;
    }

    public static void measureView(ImageView imageView, int[] size) {

        ViewGroup.LayoutParams params = imageView.getLayoutParams();

        // Each side falls back in turn: the laid-out size, then the layout parameter (negative for
        // MATCH_PARENT or WRAP_CONTENT, so skipped), then the view's max-size field, then the
        // screen size.
        size[0] = imageView.getWidth();
        if (size[0] <= 0) size[0] = params.width;
        if (size[0] <= 0) size[0] = getReflectedLimit(imageView, "mMaxWidth");
        if (size[0] <= 0) size[0] = imageView.getContext().getResources().getDisplayMetrics().widthPixels;

        size[1] = imageView.getHeight();
        if (size[1] <= 0) size[1] = params.height;
        if (size[1] <= 0) size[1] = getReflectedLimit(imageView, "mMaxHeight");
        if (size[1] <= 0) size[1] = imageView.getContext().getResources().getDisplayMetrics().heightPixels;


    }

    private static int getReflectedLimit(Object object, String name) {
        int value = 0;

        try{
            // getDeclaredField looks only at the runtime class itself, so for a subclass of
            // ImageView the lookup throws and the result is 0.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            int fildValue = field.getInt(object);
            // Integer.MAX_VALUE is treated as no limit and, like 0, makes the caller fall through
            // to the next source.
            if (fildValue > 0 && fildValue < Integer.MAX_VALUE) {
                return fildValue;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public static void setSampledBitmap(ImageView imageView, String path){
        int[] size = new int[2];
        // size is filled in place by measureView before decodeSampled reads it.
        measureView(imageView, size);
        Bitmap bitmap = decodeSampled(path, size);
        imageView.setImageBitmap(bitmap);
    }

}
