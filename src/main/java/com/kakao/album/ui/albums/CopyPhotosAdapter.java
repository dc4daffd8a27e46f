/*
 * Shows a list of photos as rows of four thumbnails, backed by a BaseAdapter. The constructor
 * derives a cell size from the screen width once, getCount turns the photo count into a row count,
 * and getView maps row position p to photo indices 4p through 4p+3, filling a recycled row through
 * its CopyPhotosHolder.
 */
package com.kakao.album.ui.albums;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.image.ImageDisplayer;
import com.kakao.album.model2.Photo;

import java.util.ArrayList;
import java.util.List;

public final class CopyPhotosAdapter extends BaseAdapter {

    private List<Photo> albums;
    private final Context context;
    private final ImageDisplayer imageLoader;
    private final int itemWidth;

    PhotoClickListener listener;

    public CopyPhotosAdapter(final Context context, final List<Photo> albums, final ImageDisplayer imageLoader, final PhotoClickListener listener) {
        this.context = context;
        this.albums = albums;
        this.imageLoader = imageLoader;
        this.listener = listener;
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // One quarter of the screen width less the m_normal dimension, used as the height of every
        // row in getView. For example, 1080 px wide with a 16 px dimension gives 270 - 16 = 254
        // px.
        itemWidth = metrics.widthPixels / 4 - context.getResources().getDimensionPixelSize(R.dimen.m_normal);
    }

    @Override
    public int getCount() {
        // Rounds up, so 10 photos give 10 / 4 + 1 = 3 rows.
        return albums.size() / 4 + ((albums.size() % 4 == 0) ? 0 : 1);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // One layout serves every row, so any recycled view can be reused as it is.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_copy_photos, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemWidth));
            convertView.setTag(new CopyPhotosHolder(convertView));
        }
        final CopyPhotosHolder holder = (CopyPhotosHolder) convertView.getTag();
        // Negative for a short last row: with 10 photos at position 2, 10 - 12 = -2, so itemSize
        // is 4 - 2 = 2 and only indices 8 and 9 are shown.
        final int size = albums.size() - (position + 1) * 4;
        final int itemSize;

        // the last row may hold fewer than four photos
        itemSize = (size >= 0) ? 4 : 4 + size;

        // All four cells are hidden before the needed ones are shown again, so a recycled row
        // drops cells left over from a fuller row.
        for (final View v : holder.views) {
            v.setVisibility(View.INVISIBLE);

        }
        for (int i = 0; i < itemSize; i++) {
            holder.views.get(i).setVisibility(View.VISIBLE);
            final int photoIndex = 4 * position + i;
            final Photo photo = albums.get(photoIndex);
            final ImageView photoView = holder.photoViews.get(i);
            photoView.setVisibility(View.VISIBLE);
            photoView.setBackgroundResource(R.drawable.photobg_default);
            imageLoader.display(AppConfig.getTinyThumbnailUrl(photo.path), photoView);
            // The view's tag carries the photo's index in the full list, not its cell position in
            // the row.
            photoView.setTag(photoIndex);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Integer i = (Integer) view.getTag();
                    i.intValue();
                }
            });
        }
        return convertView;
    }

    /**
     * Holds the four cell views in a fixed order with the image view found inside each, so index i
     * in both lists refers to the same cell.
     */
    final class CopyPhotosHolder {
        public final List<View> views = new ArrayList<>();
        public final List<ImageView> photoViews = new ArrayList<>();

        public CopyPhotosHolder(final View v) {
            views.add(v.findViewById(R.id.item_copy_photos_one));
            views.add(v.findViewById(R.id.item_copy_photos_two));
            views.add(v.findViewById(R.id.item_copy_photos_three));
            views.add(v.findViewById(R.id.item_copy_photos_four));
            for (final View view : views) {
                photoViews.add((ImageView) view.findViewById(R.id.item_default_album_photo_img));
            }
        }
    }

    public interface PhotoClickListener {
    }
}
