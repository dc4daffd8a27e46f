/*
 * Shrinks a photo to fit a 1280-pixel box, writes it as a JPEG in a temp folder on external
 * storage and carries its EXIF tags over. resizeImage drives this: createFitThumbnail reads the
 * EXIF orientation, decodes a subsampled bitmap sized by calculateInSampleSize, and rotates and
 * scales it in one matrix pass. The bitmap is compressed to the path from getTempFilePath, then
 * its tags are rewritten with Sanselan or, when that yields no JPEG metadata, with ExifInterface.
 * centerCrop is a separate helper that fills a fixed-size bitmap from a source.
 */
package com.kakao.album.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.TiffImageMetadata.Directory;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public final class ImageUtils {
	private static final Logger log = Logger.getLogger("ImageUtils");
	
	/**
	 * Builds "[prefix_]fileName_resize.jpg" inside the album's temp folder, creating the folder
	 * and a .nomedia entry when they are absent; prefix "42" with "a.jpg" gives
	 * ".../temp/42_a.jpg_resize.jpg". Equal arguments give an equal path, so a repeat resize of
	 * the same file overwrites the earlier output.
	 */
	public static String getTempFilePath(String prefix, String fileName) {
		String path = Environment.getExternalStorageDirectory().getPath() +
				File.separator + "Kakao_Album" + File.separator + "temp";
		File dir = new File(path);
		if(!dir.exists()){
			dir.mkdirs();
		}

        File nomedia = new File(dir.getAbsolutePath() + "/.nomedia");
        if (!nomedia.exists()) {
            nomedia.mkdirs();
        }
		
		if(prefix == null) {
			return path + File.separator + fileName + "_resize.jpg";
		} else {
			return path + File.separator + prefix + "_" + fileName + "_resize.jpg";
		}
	}
	
	/**
	 * Result of resizeImage: the written file and the pixel size of the encoded bitmap, which is
	 * also the size written into its EXIF tags.
	 */
	public static final class ResizedImage {
		private final File file;
		private final int width;
		private final int height;

		public ResizedImage(File file, int width, int height) {
			this.file = file;
			this.width = width;
			this.height = height;
		}

		public final File getFile() {
			return file;
		}

		public final int getWidth() {
			return width;
		}

		public final int getHeight() {
			return height;
		}
	}
	
	public static final Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

    private static final String[] exifColumns = new String[]{
            MediaStore.MediaColumns.DATA,
            MediaStore.Images.ImageColumns.ORIENTATION
    };

	/**
	 * Throws IllegalStateException when the source cannot be decoded. The JPEG is compressed and
	 * its stream closed before either EXIF writer opens the same file, and both rewrites depend on
	 * that order.
	 */
	public static ResizedImage resizeImage(Context context, String userId, String filePath, int quality) throws IOException, ImageReadException, ImageWriteException {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        
        int display_height = metrics.heightPixels;
        int display_width = metrics.widthPixels;

        File file = new File(filePath);

        int width = 1280;
        int height = 1280;
        Bitmap resized = createFitThumbnail(file.getCanonicalPath(), width, height, display_width, display_height);

        if (resized == null) {
            throw new IllegalStateException("Bitmap Null : " + filePath);
        }

        final File path = new File(getTempFilePath(userId, file.getName()));
        OutputStream fos = new FileOutputStream(path);

        int o_width = resized.getWidth(); int o_height = resized.getHeight();
        int maxLength = Math.max(o_width, o_height);
        int minDemand = Math.min(width, height);

        int quality1 = quality;


        // When the result's longer side is at most 1280, the caller's quality is replaced by 100;
        // a 1280 x 960 result qualifies because 1280 <= 1280.
        if(maxLength <= minDemand){
            quality1 = 100;
        }
        resized.compress(format, quality1, fos);

        fos.close();


        JpegImageMetadata imageMetadata = null;

        // A read failure, a ClassCastException from metadata that is not JPEG metadata, or a
        // NoClassDefFoundError when the library classes are absent at runtime is logged and leaves
        // imageMetadata null, which selects the ExifInterface path below.
        try {
            imageMetadata = (JpegImageMetadata)Sanselan.getMetadata(file);
        } catch (Exception e) {
            Log2.warn(log, e);
        } catch (NoClassDefFoundError e) {
            Log2.warn(log, e);
        }

        // Fallback path: the GPS fields and the timestamp are copied and the new pixel size is
        // written. Orientation is set to ORIENTATION_NORMAL instead of the old value because the
        // pixels are already upright; copying the old value would make viewers rotate the image a
        // second time. A failed save is only logged, and the file is still returned.
        if(imageMetadata == null) {
            ExifInterface oldExif = new ExifInterface(file.getPath());

            String latitudeRef = oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String longitudeRef = oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            String latitude = oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String longitude = oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String orientation = oldExif.getAttribute(ExifInterface.TAG_ORIENTATION);
            String dateTime = oldExif.getAttribute(ExifInterface.TAG_DATETIME);

            ExifInterface newExif = new ExifInterface(path.getPath());
            if(latitudeRef != null){
                newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef);
            }
            if(longitudeRef != null){
                newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);
            }
            if(latitude != null) newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
            if(longitude != null) newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
            if(orientation != null) newExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            if(dateTime != null) newExif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
            newExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, o_height + "");
            newExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, o_width + "");

            try {
                newExif.saveAttributes();
            } catch (IOException e) {
                Log2.error(log, "failed to save exif", e);
            }

            return new ResizedImage(path, resized.getWidth(), resized.getHeight());
        }

        // Each source EXIF directory is copied. The root directory gets orientation 1 for the same
        // reason as above, and the EXIF directory gets the resized width and length. Each old
        // field is removed before its new one is added. A JPEG without an EXIF block leaves
        // outputSet null, and the file is returned untagged.
        TiffOutputSet outputSet = null;
        TiffImageMetadata exif = imageMetadata != null ? imageMetadata.getExif() : null;
        if (null != exif) {
            outputSet = new TiffOutputSet();

            @SuppressWarnings("unchecked")
            ArrayList<Directory> dirs = exif.getDirectories();
            for (Directory directory : dirs) {
                int byteOrder = TiffConstants.DEFAULT_TIFF_BYTE_ORDER;
                TiffOutputDirectory outputDirectory = directory.getOutputDirectory(byteOrder);

                if (directory.type == TiffConstants.DIRECTORY_TYPE_ROOT) {
                    TiffOutputField tiffOutputField =
                            TiffOutputField.create(TiffConstants.EXIF_TAG_ORIENTATION,
                                    byteOrder, 1);
                    outputDirectory.removeField(TiffConstants.EXIF_TAG_ORIENTATION);
                    outputDirectory.add(tiffOutputField);
                } else if (directory.type == TiffConstants.DIRECTORY_TYPE_EXIF) {
                    TiffOutputField tiffOutputField1 =
                            TiffOutputField.create(TiffConstants.EXIF_TAG_EXIF_IMAGE_WIDTH,
                                    byteOrder, resized.getWidth());
                    outputDirectory.removeField(TiffConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
                    outputDirectory.add(tiffOutputField1);

                    TiffOutputField tiffOutputField2 =
                            TiffOutputField.create(TiffConstants.EXIF_TAG_EXIF_IMAGE_LENGTH,
                                    byteOrder, resized.getHeight());
                    outputDirectory.removeField(TiffConstants.EXIF_TAG_EXIF_IMAGE_LENGTH);
                    outputDirectory.add(tiffOutputField2);
                }

                outputSet.addDirectory(outputDirectory);
            }
        }

        // The rewrite reads path while writing a second file, "<name>_temp" in the external
        // storage root, which is deleted first. The resized file is then deleted and the temp file
        // is renamed onto its path. The log line below records whether the file exists afterwards.
        if (null != outputSet) {
            File dest = new File(Environment.getExternalStorageDirectory(), file.getName() + "_temp");
            dest.delete();
            fos = new FileOutputStream(dest);
            try {
                new ExifRewriter().updateExifMetadataLossless(path, fos, outputSet);
            } finally {
                fos.close();
            }

            path.delete();
            dest.renameTo(path);
        }

        File resizedFile = new File(path.getAbsolutePath());
        Log2.info(log, "exist? " + resizedFile.exists());

        return new ResizedImage(resizedFile, resized.getWidth(), resized.getHeight());
	}

    private static Bitmap createFitThumbnail(String path, int width, int height, int v_width, int v_height){
        Log2.debug(log, "[createFitThumbnail] input" + width + ", " + height);
        if (path == null) {
            return null;
        }

        // rotate holds the raw EXIF orientation code, not degrees. Only the ROTATE_90, ROTATE_180
        // and ROTATE_270 codes turn the image, so any other code, flips included, leaves it as
        // stored. An unreadable EXIF gives 0.
        int rotate = 0;

        try {
            ExifInterface exif = new ExifInterface( path );
            int exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED );

            rotate = exifOrientation;

        } catch (IOException e) {
            Log2.error(log, "[createFitThumbnail] " + e.getMessage());
            rotate = 0;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        Log2.debug(log, "[createFitThumbnail] inJustOptions outWidth " + options.outWidth + ", outHeight " + options.outHeight);

        int maxLength = Math.max(v_width, v_height);
        int minDemand = Math.min(width, height);

        // If the stored longer side already fits the box, the target becomes the image's own
        // upright size, so nothing is enlarged: an 800 x 600 image tagged ROTATE_90 gets width 600
        // and height 800.
        int maxWidth = Math.max(options.outWidth, options.outHeight);
        if(maxWidth <= minDemand) {
            boolean swapped = rotate == ExifInterface.ORIENTATION_ROTATE_90 || rotate == ExifInterface.ORIENTATION_ROTATE_270;
            width = swapped ? options.outHeight : options.outWidth; height = swapped ? options.outWidth : options.outHeight;
        }

        Log2.debug(log, "[createFitThumbnail] fixed input " + width + ", " + height);

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, width, height);
        decodeOptions.inPurgeable = true;
        decodeOptions.inDither = true;

        Bitmap photoBitmap = BitmapFactory.decodeFile(path, decodeOptions);
        if (photoBitmap == null) {
            return null;
        }

        int orientedWidth = photoBitmap.getWidth();
        int orientedHeight = photoBitmap.getHeight();
        Matrix matrix = new Matrix();
        if (rotate == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (rotate == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
            orientedHeight = photoBitmap.getWidth();
            orientedWidth = photoBitmap.getHeight();
        } else if (rotate == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
            orientedHeight = photoBitmap.getWidth();
            orientedWidth = photoBitmap.getHeight();
        }
        final Point targetOutput = new Point();

        // Fitting by the smaller ratio keeps both sides inside the box and preserves the aspect
        // ratio. A 4000 x 3000 unrotated image samples to 2000 x 1500; w_rate 0.64 < h_rate 0.853,
        // which gives 1280 x 960. If it is tagged ROTATE_90, the upright size is 1500 x 2000 and
        // the result is 960 x 1280.
        double w_rate = (double) width / orientedWidth;
        double h_rate = (double) height / orientedHeight;

        if (w_rate < h_rate) {
            targetOutput.x = width;
            targetOutput.y = (int) (orientedHeight * w_rate);
        } else {
            targetOutput.x = (int) (orientedWidth * h_rate);
            targetOutput.y = height;
        }

        //작아야 되는데
        if(targetOutput.x > orientedWidth || targetOutput.y > orientedHeight){
            // Never upscale: if a fitted side exceeds the upright size, the upright size is kept
            // and the scale becomes 1.
            targetOutput.x = orientedWidth;
            targetOutput.y = orientedHeight;
        }

        // The scale is applied after the rotation, so its factors use the upright sizes. The
        // matrix rotates and scales the unrotated decoded bitmap in a single createBitmap call.
        matrix.postScale((float) targetOutput.x / (float) orientedWidth, (float) targetOutput.y / (float) orientedHeight);

        Log2.debug(log, "[createFitThumbnail] >> " + matrix + ", " + width + ", " + height + ", " + orientedWidth + ", " + orientedHeight + ", " + rotate  + ", " + targetOutput);
        final Bitmap oriented = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);
        // createBitmap may hand back the same bitmap when the matrix changes nothing, so the
        // source is recycled only when a new one was made.
        if (photoBitmap != oriented) {
            photoBitmap.recycle();
        }
        Log2.debug(log, "[createFitThumbnail] >> " + oriented.getWidth() + ", " + oriented.getHeight());
        return oriented;

    }

    /**
     * Starts from the rounded ratio of the shorter source side to the requested side, then raises
     * the factor until the decoded pixel count is at most twice width x height. For 4000 x 3000
     * into 1280 x 1280, round(3000/1280) = 2, and 12,000,000 / 4 = 3,000,000 is under 3,276,800,
     * so the result is 2. A source that already fits gives 1.
     */
    private static int calculateInSampleSize(float o_width, float o_height, int width, int height) {
        int inSampleSize = 1;

        if (o_height > height || o_width > width) {
            if (o_width > o_height) {
                inSampleSize = Math.round(o_height / height);
            } else {
                inSampleSize = Math.round(o_width / width);
            }

            final float totalPixels = o_width * o_height;
            final float totalReqPixelsCap = width * height * 2;

            // A narrow 100 x 2000 source rounds to 0. The first test then divides by zero in float
            // and gets Infinity, so the loop steps the factor to 1 and 0 is never returned.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        Log2.debug(log, "[calculateInSampleSize] " + String.format("inSampleSize o_w %s, o_h %s, w %s, h %s, sample %s", o_width, o_height, width, height, inSampleSize));

        return inSampleSize;
    }

    /**
     * Height comes before width in the parameters. src is scaled by the larger ratio so that it
     * covers the whole target, is centred, and has its overflow cut off. A 200 x 100 source into
     * 100 x 100 uses scale 1, is drawn at left -50 and keeps the middle 100 columns. src is not
     * recycled.
     */
    public static Bitmap centerCrop(Bitmap src, int dstHeight, int dstWidth) {
        int width = src.getWidth();
        int height = src.getHeight();
        float widthScale = (float) dstWidth / width;
        float heightScale = (float) dstHeight / height;

        final float scale = Math.max(widthScale, heightScale);

        final float scaledWidth = scale * width;
        final float scaledHeight = scale * height;
        final float left = (dstWidth - scaledWidth) / 2;
        final float top = (dstHeight - scaledHeight) / 2;

        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        Bitmap dest = Bitmap.createBitmap(dstWidth, dstHeight, src.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(src, null, targetRect, null);

        return dest;
    }


}
