/*
 * Configures the process-wide Universal Image Loader and exposes one ImageDisplayer per ImageType,
 * each bound to its own display options for placeholder, caching and EXIF handling. Callers fetch
 * a displayer through a getter and call either display with a URI or displayById with file paths;
 * each displayer supports only one of the two and throws IllegalAccessError for the other.
 * Thumbnail displays turn local paths into file URIs and can rotate a thumbnail by the orientation
 * read for its id. The manager also clears the loader's memory cache when told memory is low.
 */
package com.kakao.album.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.util.MediaMetaUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.EnumMap;

/**
 * The constructor builds one options object and one displayer per ImageType. The manager also
 * passes itself to every display request, so failed loads are logged through onLoadingFailed below.
 */
public final class ImageCacheManager extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener implements GlobalApplication.LowMemoryListener {

    protected static final Logger log = Logger.getLogger("ImageCacheService");

    /**
     * Used to build the loader's configuration and downloader and, later, to look up a thumbnail's
     * orientation by id.
     */
    private final Context context;

    /**
     * The constructor puts an entry for every ImageType in both maps, so no getter returns null;
     * displayers read options.get at display time rather than holding the options object.
     */
    private final EnumMap<ImageType, DisplayImageOptions> options;
    private final EnumMap<ImageType, ImageDisplayer> displayers;

    // --------------------------------------------------------------------------------------------
    // Option Category Section
    // --------------------------------------------------------------------------------------------

    enum ImageType {
        /**
         * Each constant keys one entry in options and one in displayers.
         */
        image,
        user,
        stamp,
        user_side_menu, // SideBar
        user_like, // Like profile
        image_large, // larger static image
        thumbnail, // dynamic
        thumbnail_large; // larger dynamic image

    }

    /**
     * Rotates the bitmap by the given degrees around its center; the source bitmap is recycled
     * when a new one is created.
     */
    private static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        // A rotation of 0 or a null bitmap returns the input unchanged.
        if (degrees != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            // The pivot is the centre; a 200x100 bitmap rotates about (100.0, 50.0).
            matrix.setRotate(degrees, bitmap.getWidth() / 2.0F, bitmap.getHeight() / 2.0F);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can hand back the source itself; recycling only a distinct source keeps
            // the returned bitmap usable.
            if (bitmap != rotated) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }
        return bitmap;
    }

    public ImageCacheManager(Context context) {
        this.context = context;
        options = new EnumMap<ImageType, DisplayImageOptions>(ImageType.class);
        displayers = new EnumMap<ImageType, ImageDisplayer>(ImageType.class);

        // Three download threads at priority NORM_PRIORITY - 2, that is 5 - 2 = 3, take tasks
        // first in first out; the memory cache keeps one size per URI, and disc cache files are
        // named by the URI's hash code.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context) //
                .threadPoolSize(3) //
                .threadPriority(Thread.NORM_PRIORITY - 2) //
                .tasksProcessingOrder(QueueProcessingType.FIFO) //
                .denyCacheImageMultipleSizesInMemory() //
                .writeDebugLogs() //
                .discCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator()) //
                .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context)) //
                .imageDecoder(new com.nostra13.universalimageloader.core.decode.BaseImageDecoder(false)) //
                .build(); //

        // Initializes the shared ImageLoader singleton that every displayer below calls; it must
        // be initialized before any displayImage call.
        ImageLoader.getInstance().init(config);

        // image
        options.put(ImageType.image, new DisplayImageOptions.Builder() //
                .resetViewBeforeLoading() //
                .considerExifParams(true) //
                .cacheOnDisc() //
                .cacheInMemory() //
                .showImageOnLoading(android.R.color.transparent) //
                .showImageOnFail(android.R.color.transparent) //
                .showImageForEmptyUri(android.R.color.transparent) //
                .build());

        displayers.put(ImageType.image, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                // Passing the manager as listener routes load failures to onLoadingFailed.
                ImageLoader.getInstance().displayImage(imageURI, imageView, options.get(ImageType.image), ImageCacheManager.this);
            }

            @Override
            public void displayById(long uid, String image, String thumbnail, ImageView imageView) {
                // Only URI display is supported by this type.
                throw new IllegalAccessError("not supported interface");
            }

        });

        // image_large
        options.put(ImageType.image_large, new DisplayImageOptions.Builder() //
                .resetViewBeforeLoading() //
                .considerExifParams(true) //
                .cacheOnDisc() //
                .cacheInMemory() //
                .showImageOnLoading(android.R.color.transparent) //
                .showImageOnFail(android.R.color.transparent) //
                .showImageForEmptyUri(android.R.color.transparent) //
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()) //
                .build());

        displayers.put(ImageType.image_large, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                ImageLoader.getInstance().displayImage(imageURI, imageView, options.get(ImageType.image_large), ImageCacheManager.this);
            }

            @Override
            public void displayById(long uid, String image, String thumbnail, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

        });

        // user
        options.put(ImageType.user, new DisplayImageOptions.Builder() //
                .resetViewBeforeLoading() //
                .considerExifParams(true) //
                .showImageOnLoading(R.drawable.noprofle_64) //
                .showImageOnFail(R.drawable.noprofle_64) //
                .showImageForEmptyUri(R.drawable.noprofle_64) //
                .cacheInMemory() //
                .build());

        // Uses the profile options built just above, which cache in memory only and show the
        // default profile drawable while loading, on failure and for an empty URI.
        displayers.put(ImageType.user, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                ImageLoader.getInstance().displayImage(imageURI, imageView, options.get(ImageType.user), ImageCacheManager.this);
            }

            @Override
            public void displayById(long uid, String image, String thumbnail, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

        });

        // like profile user
        options.put(ImageType.user_like, new DisplayImageOptions.Builder() //
                .resetViewBeforeLoading() //
                .considerExifParams(true) //
                .showImageOnLoading(R.drawable.like_noprofile) //
                .showImageOnFail(R.drawable.like_noprofile) //
                .showImageForEmptyUri(R.drawable.like_noprofile) //
                .cacheInMemory() //
                .build());

        // Same memory-only caching as user, differing only in its placeholder drawable; the side
        // menu entry below follows the same pattern.
        displayers.put(ImageType.user_like, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                ImageLoader.getInstance().displayImage(imageURI, imageView, options.get(ImageType.user_like), ImageCacheManager.this);
            }

            @Override
            public void displayById(long uid, String image, String thumbnail, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

        });

        // sidemenu
        options.put(ImageType.user_side_menu, new DisplayImageOptions.Builder() //
                .resetViewBeforeLoading() //
                .considerExifParams(true) //
                .showImageOnLoading(R.drawable.noprofle_32_side) //
                .showImageOnFail(R.drawable.noprofle_32_side) //
                .showImageForEmptyUri(R.drawable.noprofle_32_side) //
                .cacheInMemory() //
                .build());
        displayers.put(ImageType.user_side_menu, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                ImageLoader.getInstance().displayImage(imageURI, imageView, options.get(ImageType.user_side_menu), ImageCacheManager.this);
            }

            @Override
            public void displayById(long uid, String image, String thumbnail, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

        });

        // stamp image
        options.put(ImageType.stamp, new DisplayImageOptions.Builder() //
                .resetViewBeforeLoading() //
                .considerExifParams(true) //
                .cacheInMemory() //
                .showImageOnLoading(android.R.color.transparent) //
                .showImageOnFail(android.R.color.transparent) //
                .showImageForEmptyUri(android.R.color.transparent) //
                .build());
        // Stamp options cache in memory only, unlike image, with a transparent placeholder.
        displayers.put(ImageType.stamp, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                ImageLoader.getInstance().displayImage(imageURI, imageView, options.get(ImageType.stamp), ImageCacheManager.this);
            }

            @Override
            public void displayById(long uid, String image, String thumbnail, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

        });

        // create opitons and displayers for thumbnail on the fly
        options.put(ImageType.thumbnail, newOptionsBuilder().build());
        // The shared thumbnail options come from newOptionsBuilder with no processor and serve
        // only calls without a thumbnail path.
        displayers.put(ImageType.thumbnail, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

            @Override
            public void displayById(final long uid, String image, String thumbnail, ImageView imageView) {
                // Without a thumbnail the full image is loaded from its file path with the shared
                // options and no rotation.
                if (thumbnail == null) {
                    ImageLoader.getInstance().displayImage("file:///" + image, imageView, options.get(ImageType.thumbnail), ImageCacheManager.this);
                } else {
                    // With a thumbnail, new options are built on each call so the pre-processor
                    // can capture this uid; the library applies it to the decoded bitmap, turning
                    // it by the orientation returned for the id.
                    ImageLoader.getInstance().displayImage("file:///" + thumbnail, imageView,
                            newOptionsBuilder().preProcessor(new com.nostra13.universalimageloader.core.process.BitmapProcessor() {
                                @Override
                                public Bitmap process(Bitmap bitmap) {
                                    return rotateBitmap(MediaMetaUtils.getOrientation(context, uid), bitmap);
                                }
                            }).build(), ImageCacheManager.this);
                }
            }

        });

        // Unlike the other options, EXIF orientation is not applied for this type.
        options.put(ImageType.thumbnail_large, new DisplayImageOptions.Builder() //
                .resetViewBeforeLoading() //
                .considerExifParams(false) //
                .cacheOnDisc() //
                .cacheInMemory() //
                .showImageOnLoading(android.R.color.transparent) //
                .showImageOnFail(android.R.color.transparent) //
                .showImageForEmptyUri(android.R.color.transparent) //
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()) //
                .build());

        displayers.put(ImageType.thumbnail_large, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

            @Override
            public void displayById(final long uid, String image, String thumbnail, ImageView imageView) {
                // Always loads the full image path; the thumbnail argument is ignored.
                ImageLoader.getInstance().displayImage("file:///" + image, imageView, options.get(ImageType.thumbnail_large), ImageCacheManager.this);
            }
        });
    }

    /**
     * Returns the builder unfinished so callers can add steps before calling build(). The shared
     * thumbnail options and the per-call rotation options both start from it.
     */
    public static DisplayImageOptions.Builder newOptionsBuilder() {
        // Same settings as the image options, left unbuilt.
        return new DisplayImageOptions.Builder() //
                .resetViewBeforeLoading() //
                .considerExifParams(true) //
                .cacheOnDisc() //
                .cacheInMemory() //
                .showImageOnLoading(android.R.color.transparent) //
                .showImageOnFail(android.R.color.transparent) //
                .showImageForEmptyUri(android.R.color.transparent);
    }

    /**
     * Each getter returns the displayer registered for its type; thumbnail and thumbnail_large
     * accept only displayById, all others only display.
     */
    public ImageDisplayer getImageDisplayer() {
        return displayers.get(ImageType.image);
    }

    public ImageDisplayer getUserSideMenuDisplayer() {
        return displayers.get(ImageType.user_side_menu);
    }

    public ImageDisplayer getUserDisplayer() {
        return displayers.get(ImageType.user);
    }

    public ImageDisplayer getThumbnailDisplayer() {
        return displayers.get(ImageType.thumbnail);
    }

    public ImageDisplayer getThumbnailLargeDisplayer() {
        return displayers.get(ImageType.thumbnail_large);
    }

    public ImageDisplayer getImageLargeDisplayer() {
        return displayers.get(ImageType.image_large);
    }

    public ImageDisplayer getStampDisplayer() {
        return displayers.get(ImageType.stamp);
    }

    public ImageDisplayer getUserLikeDisplayer() {
        return displayers.get(ImageType.user_like);
    }

    // --------------------------------------------------------------------------------------------
    // Low memory listener Section
    // --------------------------------------------------------------------------------------------

    @Override
    public void onLowMemory() {
        Log2.warn(log, "&==> low memory start");
        // Clears only the memory cache; files in the disc cache remain.
        ImageLoader.getInstance().clearMemoryCache();
        Log2.warn(log, "&==> low memory end");
    }

    // --------------------------------------------------------------------------------------------
    // Image loading listener Section
    // --------------------------------------------------------------------------------------------

    @Override
    public void onLoadingFailed(String imageUri, android.view.View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
        // Logs the URI and reason; a null reason prints as "null".
        Log2.warn(log, "onLoadingFailed " + imageUri + " / reason : " + (failReason == null ? null : failReason.toString()));
    }

    /**
     * Stops the loader's pending task bound to this view; static because it touches only the
     * loader singleton.
     */
    public static void cancelDisplayTask(ImageView imageView) {
        ImageLoader.getInstance().cancelDisplayTask(imageView);
    }

}
