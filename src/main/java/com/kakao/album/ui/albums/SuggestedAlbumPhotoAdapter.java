/*
 * Shows the photos of an album as a grid of four columns, with a trailing "add photo" cell after
 * the last photo. Photos appear without check marks, because ViewHolder hides them when each row
 * is built. Taps on a thumbnail or on the add cell go to PhotoActionListener. The query methods
 * read the selected flags that the caller's items already carry, and nothing in this adapter
 * changes them. getCount reserves room for the add cell, and getView fills the photo cells first,
 * then the add cell in the next free column.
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

import com.kakao.album.R;
import com.kakao.album.database.Meta;
import com.kakao.album.image.ImageDisplayer;
import com.kakao.album.ui.CheckablePhotoUIItem;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

public final class SuggestedAlbumPhotoAdapter extends BaseAdapter {

    protected static final Logger LOG = Logger.getLogger("SelectPhotoWhenSeggestedAlbumAdapter");

    private final Context context;

    private final ImageDisplayer imageLoader;
    private final int              placeholderRes;

    private final int addPhotoWidth;
    private final int addPhotoHeight;

    /**
     * Held by reference. hasCheckedPhoto, getCheckedStates and getCheckedPhotos report the
     * selected flags as they were set outside this adapter.
     */
    private List<CheckablePhotoUIItem>      photos;
    PhotoActionListener listener;
    /**
     * Four columns, matching the four cells that ViewHolder looks up. The row math in getCount and
     * getView depends on both agreeing.
     */
    private int                             columns;

    private DisplayMetrics metrics;
    private final int      itemWidth;

    public SuggestedAlbumPhotoAdapter(Context context, List<CheckablePhotoUIItem> photos,
                                             ImageDisplayer imageLoader, PhotoActionListener listener) {
        this.context = context;
        this.photos = photos;
        this.imageLoader = imageLoader;
        this.columns = 4;
        this.placeholderRes = R.drawable.photobg_default;
        this.listener = listener;

        WindowManager windowService = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // With four columns, a 1080-pixel-wide screen gives 1080 / 4 = 270 pixels per row before
        // m_normal is subtracted.
        this.itemWidth = metrics.widthPixels / columns - context.getResources().getDimensionPixelSize(R.dimen.m_normal);

        // Uses the small add-photo dimensions, unlike the three-column adapters.
        this.addPhotoWidth = context.getResources().getDimensionPixelSize(R.dimen.w_img_add_photo_img_small);
        this.addPhotoHeight = context.getResources().getDimensionPixelSize(R.dimen.h_img_add_photo_img_small);
    }

    /**
     * Returns false for an empty list and stops at the first selected item.
     */
    public boolean hasCheckedPhoto() {

        for (CheckablePhotoUIItem photo : photos) {
            if (photo.selected) {
                return true;
            }
        }
        return false;
    }

    public List<Meta> getPhotos() {
        List<Meta> photoList = new ArrayList<Meta>();
        for (CheckablePhotoUIItem photo : photos) {
            photoList.add(photo.meta);
        }
        return photoList;
    }

    public List<Boolean> getCheckedStates() {
        List<Boolean> checkedStates = new ArrayList<Boolean>();
        for (CheckablePhotoUIItem photo : photos) {
            checkedStates.add(photo.selected);
        }
        return checkedStates;
    }

    /**
     * Only the selected photos' Meta, in list order. The result is empty when no flag is set.
     */
    public ArrayList<Meta> getCheckedPhotos() {
        ArrayList<Meta> checkedPhotoList = new ArrayList<Meta>();
        for (CheckablePhotoUIItem photo : photos) {
            if (photo.selected) {
                checkedPhotoList.add(photo.meta);
            }
        }
        return checkedPhotoList;
    }

    private int getExtendedCount() {
        // One extra slot for the add cell, present even when there are no photos.
        return photos.size() + 1;
    }

    @Override
    public int getCount() {
        // Seven photos give 8 cells, so exactly 2 rows, and the add cell sits in the fourth column
        // of row 2. Eight photos give 9 cells, so 9 / 4 + 1 = 3 rows, and the last row holds only
        // the add cell.
        return getExtendedCount() / columns + (getExtendedCount() % columns == 0 ? 0 : 1);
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
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_created_album_photos, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                     itemWidth));
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        int numOfPhotos = columns;
        // With 7 photos, row 2 gives 7 - 4 * 2 = -1, so 3 photos, and the add cell goes into
        // column index 3.
        int numOfRemainedPhotos = photos.size() - columns * (position + 1);
        if (numOfRemainedPhotos < 0) {
            numOfPhotos = numOfRemainedPhotos + columns;
        }

        // initialize cell visibilities
        for (View cell : viewHolder.cells) {
            // INVISIBLE keeps an empty cell's width in the row and clears cells that a recycled
            // row showed earlier.
            cell.setVisibility(View.INVISIBLE);
        }

        for (int i = 0; i < numOfPhotos; i++) {
            viewHolder.cells.get(i).setVisibility(View.VISIBLE);

            // Absolute index into photos, stored as the thumbnail's tag and read back in the click
            // handler.
            int photoPosition = columns * position + i;
            CheckablePhotoUIItem uiItem = photos.get(photoPosition);

            ImageView img = viewHolder.pictures.get(i);
            View addLayout = viewHolder.addLayouts.get(i);
            addLayout.setVisibility(View.GONE);

            addLayout.setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);

            img.setBackgroundResource(placeholderRes);
            // The placeholder background shows until the ImageDisplayer fills the view.
            imageLoader.displayById(uiItem.meta.id, uiItem.meta.path, uiItem.meta.thumbnailPath, img);

            img.setTag(photoPosition);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = (Integer) v.getTag();
                    listener.onPhotoClick(position);
                }
            });

        }

        // Runs only on the last row, and only when a column is left over for the add cell.
        if (columns > numOfPhotos) {
            // for add photo view
            viewHolder.cells.get(numOfPhotos).setVisibility(View.VISIBLE);
            ImageView addPhotoImg = viewHolder.pictures.get(numOfPhotos);
            View addLayout = viewHolder.addLayouts.get(numOfPhotos);
            // Swaps this cell to its add layout and hides the picture. Photo cells on later binds
            // turn these back the other way.
            addLayout.setVisibility(View.VISIBLE);
            addPhotoImg.setVisibility(View.GONE);

            addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddPhotoClick();
                }
            });
        }

        return convertView;
    }

    /**
     * Caches a row's four cells, left to right, with each cell's picture and add layout in lists
     * indexed by column.
     */
    final class ViewHolder {

        List<View> cells = new ArrayList<View>();
        List<ImageView> pictures = new ArrayList<ImageView>();
        List<View> addLayouts = new ArrayList<View>();

        public ViewHolder(View convertView) {
            cells.add(convertView.findViewById(R.id.item_created_album_photos_left));
            cells.add(convertView.findViewById(R.id.item_created_album_photos_mid_left));
            cells.add(convertView.findViewById(R.id.item_created_album_photos_mid_right));
            cells.add(convertView.findViewById(R.id.item_created_album_photos_right));

            for (View cell : cells) {
                pictures.add((ImageView) cell.findViewById(R.id.item_checkable_photo_img_picture));
                // The check marks are hidden once, when the row is built. getView never shows
                // them, so recycled rows stay without them.
                cell.findViewById(R.id.item_checkable_photo_checked).setVisibility(View.GONE);
                addLayouts.add(cell.findViewById(R.id.item_checkable_photo_layout_add_photo));
                View addPhotoView = cell.findViewById(R.id.item_checkable_photo_img_add_photo);
                addPhotoView.getLayoutParams().width = addPhotoWidth;
                addPhotoView.getLayoutParams().height = addPhotoHeight;
            }
        }
    }

    /**
     * onPhotoClick receives the index into the photo list. onAddPhotoClick fires from the trailing
     * add cell.
     */
    public interface PhotoActionListener {

        void onPhotoClick(int position);
        void onAddPhotoClick();
    }

}
