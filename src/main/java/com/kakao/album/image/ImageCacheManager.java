package com.kakao.album.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.e.a.b.a.g;
import com.e.a.b.c_2;
import com.e.a.b.d_2;
import com.e.a.b.e_2;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.util.MediaMetaUtils;
import com.kakao.util.log.Log2;
import com.kakao.util.log.Logger;

import java.util.EnumMap;

/**
 * The constructor builds one options object and one displayer per ImageType. The manager also
 * passes itself to every display request, so failed loads are logged through a(String, ...) below.
 */
public final class ImageCacheManager implements com.e.a.b.f.a_2, GlobalApplication.OnLowMemoryListener {

    protected static final Logger log = Logger.getLogger("ImageCacheService");

    private final Context context;

    /**
     * Both maps are filled for every ImageType in the constructor and never changed afterwards.
     * The getters rely on that and would return null for a type left out.
     */
    private final EnumMap<ImageType, c_2> options;
    private final EnumMap<ImageType, ImageDisplayer> displayers;

    // --------------------------------------------------------------------------------------------
    // Option Category Section
    // --------------------------------------------------------------------------------------------

    enum ImageType {
        /**
         * Each constant needs an entry in both options and displayers, created in the constructor.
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
        // A zero angle or a null bitmap is returned as is. A 90 or 270 degree turn swaps the
        // sides, so a 640x480 bitmap comes back 480x640.
        if (degrees != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees, bitmap.getWidth() / 2.0F, bitmap.getHeight() / 2.0F);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may hand back the source itself. Recycling it then would leave the
            // caller with an unusable bitmap, so only a distinct source is recycled.
            if (bitmap != rotated) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }
        return bitmap;
    }

    public ImageCacheManager(Context context) {
        this.context = context;
        options = new EnumMap<ImageType, c_2>(ImageType.class);
        displayers = new EnumMap<ImageType, ImageDisplayer>(ImageType.class);

        e_2 config = new e_2.a_2(context) //
                .a() //
                .b() //
                .a(g.FIFO) //
                .c() //
                .d() //
                .a(new com.e.a.a.a.b.b()) //
                .a(new com.e.a.b.d.a_2(context)) //
                .a(new com.e.a.b.b.a_2(false)) //
                .e(); //

        // The configuration is applied here, before any displayer is created, so no display call
        // can run ahead of it.
        d_2.a().a(config);

        // image
        options.put(ImageType.image, new c_2.a_2() //
                .a() //
                .a(true) //
                .c() //
                .b() //
                .a(android.R.color.transparent) //
                .c(android.R.color.transparent) //
                .b(android.R.color.transparent) //
                .d());

        // Displayers read their options from the map on each call rather than capturing them.
        displayers.put(ImageType.image, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                d_2.a().a(imageURI, imageView, options.get(ImageType.image), ImageCacheManager.this);
            }

            @Override
            public void displayById(long uid, String image, String thumbnail, ImageView imageView) {
                // IllegalAccessError is an Error, not an Exception, so catch blocks for Exception
                // will not stop it.
                throw new IllegalAccessError("not supported interface");
            }

        });

        // image_large
        options.put(ImageType.image_large, new c_2.a_2() //
                .a() //
                .a(true) //
                .c() //
                .b() //
                .a(android.R.color.transparent) //
                .c(android.R.color.transparent) //
                .b(android.R.color.transparent) //
                .a(new com.e.a.b.c.b()) //
                .d());

        displayers.put(ImageType.image_large, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                d_2.a().a(imageURI, imageView, options.get(ImageType.image_large), ImageCacheManager.this);
            }

            @Override
            public void displayById(long uid, String image, String thumbnail, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

        });

        // user
        options.put(ImageType.user, new c_2.a_2() //
                .a() //
                .a(true) //
                .a(R.drawable.noprofle_64) //
                .c(R.drawable.noprofle_64) //
                .b(R.drawable.noprofle_64) //
                .b() //
                .d());

        displayers.put(ImageType.user, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                d_2.a().a(imageURI, imageView, options.get(ImageType.user), ImageCacheManager.this);
            }

            @Override
            public void displayById(long uid, String image, String thumbnail, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

        });

        // like profile user
        options.put(ImageType.user_like, new c_2.a_2() //
                .a() //
                .a(true) //
                .a(R.drawable.like_noprofile) //
                .c(R.drawable.like_noprofile) //
                .b(R.drawable.like_noprofile) //
                .b() //
                .d());

        displayers.put(ImageType.user_like, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                d_2.a().a(imageURI, imageView, options.get(ImageType.user_like), ImageCacheManager.this);
            }

            @Override
            public void displayById(long uid, String image, String thumbnail, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

        });

        // sidemenu
        options.put(ImageType.user_side_menu, new c_2.a_2() //
                .a() //
                .a(true) //
                .a(R.drawable.noprofle_32_side) //
                .c(R.drawable.noprofle_32_side) //
                .b(R.drawable.noprofle_32_side) //
                .b() //
                .d());
        displayers.put(ImageType.user_side_menu, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                d_2.a().a(imageURI, imageView, options.get(ImageType.user_side_menu), ImageCacheManager.this);
            }

            @Override
            public void displayById(long uid, String image, String thumbnail, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

        });

        // stamp image
        options.put(ImageType.stamp, new c_2.a_2() //
                .a() //
                .a(true) //
                .b() //
                .a(android.R.color.transparent) //
                .c(android.R.color.transparent) //
                .b(android.R.color.transparent) //
                .d());
        displayers.put(ImageType.stamp, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                d_2.a().a(imageURI, imageView, options.get(ImageType.stamp), ImageCacheManager.this);
            }

            @Override
            public void displayById(long uid, String image, String thumbnail, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

        });

        // create opitons and displayers for thumbnail on the fly
        options.put(ImageType.thumbnail, newOptionsBuilder().d());
        // This displayer takes file paths by id; display(String, ImageView) is rejected.
        displayers.put(ImageType.thumbnail, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

            @Override
            public void displayById(final long uid, String image, String thumbnail, ImageView imageView) {
                // Without a thumbnail, the full image path is loaded with the shared thumbnail
                // options and no rotation is applied.
                if (thumbnail == null) {
                    d_2.a().a("file:///" + image, imageView, options.get(ImageType.thumbnail), ImageCacheManager.this);
                } else {
                    // A new options object is built per call because the rotation step captures
                    // this call's uid, which the shared entry in options cannot hold.
                    d_2.a().a("file:///" + thumbnail, imageView,
                            newOptionsBuilder().a(new com.e.a.b.g.a_2() {
                                @Override
                                public Bitmap a(Bitmap bitmap) {
                                    // The orientation lookup runs inside the step, once for each
                                    // bitmap it processes, and uses the context held by this
                                    // manager.
                                    return rotateBitmap(MediaMetaUtils.getOrientation(context, uid), bitmap);
                                }
                            }).d(), ImageCacheManager.this);
                }
            }

        });

        // It shares the transparent placeholders of the image types, but it is reached only
        // through displayById with a file path.
        options.put(ImageType.thumbnail_large, new c_2.a_2() //
                .a() //
                .a(false) //
                .c() //
                .b() //
                .a(android.R.color.transparent) //
                .c(android.R.color.transparent) //
                .b(android.R.color.transparent) //
                .a(new com.e.a.b.c.b()) //
                .d());

        displayers.put(ImageType.thumbnail_large, new ImageDisplayer() {
            @Override
            public void display(String imageURI, ImageView imageView) {
                throw new IllegalAccessError("not supported interface");
            }

            @Override
            public void displayById(final long uid, String image, String thumbnail, ImageView imageView) {
                d_2.a().a("file:///" + image, imageView, options.get(ImageType.thumbnail_large), ImageCacheManager.this);
            }
        });
    }

    /**
     * Returns the builder unfinished so callers can add steps before calling d(). The shared
     * thumbnail options and the per-call rotation options both start from it.
     */
    public static c_2.a_2 newOptionsBuilder() {
        return new c_2.a_2() //
                .a() //
                .a(true) //
                .c() //
                .b() //
                .a(android.R.color.transparent) //
                .c(android.R.color.transparent) //
                .b(android.R.color.transparent);
    }

    /**
     * Each getter returns the displayer created for its type in the constructor, the same object
     * on every call.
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
        d_2.a().b();
        Log2.warn(log, "&==> low memory end");
    }

    // --------------------------------------------------------------------------------------------
    // Image loading listener Section
    // --------------------------------------------------------------------------------------------

    @Override
    public void a(String imageUri, com.e.a.b.a.b failReason) {
        // A null failReason is logged as "null" rather than dereferenced.
        Log2.warn(log, "onLoadingFailed " + imageUri + " / reason : " + (failReason == null ? null : failReason.toString()));
    }

    public static void cancelDisplayTask(ImageView imageView) {
        d_2.a().a(imageView);
    }

}
