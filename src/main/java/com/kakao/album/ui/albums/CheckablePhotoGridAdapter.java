/*
 * Shows the photos in rows of three checkable cells, followed by one trailing "add photo" cell, so
 * the grid always has one more cell than there are photos. The adapter holds the caller's
 * CheckablePhotoUIItem list and flips each item's selected flag in the check-mark click handler.
 * getCheckedCount, hasCheckedPhoto and isAllChecked read those same flags. getCount counts the
 * extra cell when it works out the number of rows. getView fills the photo cells first, then
 * places the add cell in the first free column of the last row. User actions reach the caller
 * through CheckablePhotoGridListener.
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
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.kakao.album.R;
import com.kakao.album.database.Meta;
import com.kakao.album.image.ImageDisplayer;
import com.kakao.album.ui.CheckablePhotoUIItem;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

public final class CheckablePhotoGridAdapter extends BaseAdapter {

    protected static final Logger LOG = Logger.getLogger("SelectPhotoWhenSeggestedAlbumAdapter");

    private final Context context;

    private final ImageDisplayer imageLoader;
    private final int              placeholderRes;

    private final int addPhotoWidth;
    private final int addPhotoHeight;

    /**
     * Kept by reference. Check toggles write the selected flags on these items in place.
     */
    List<CheckablePhotoUIItem> photos;
    CheckablePhotoGridListener listener;
    /**
     * Three columns, matching the three cells that ViewHolder looks up. The row math in getCount
     * and getView depends on both agreeing.
     */
    private int                                          columns;

    private DisplayMetrics metrics;
    private final int      itemWidth;

    public CheckablePhotoGridAdapter(Context context, List<CheckablePhotoUIItem> photos,
                                 ImageDisplayer imageLoader, CheckablePhotoGridListener listener) {
        this.context = context;
        this.photos = photos;
        this.imageLoader = imageLoader;
        this.columns = 3;
        this.placeholderRes = R.drawable.photobg_default;
        this.listener = listener;

        WindowManager windowService = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Row height in pixels, using integer division. A 720-pixel-wide screen gives 720 / 3 =
        // 240, before the m_normal margin is subtracted.
        this.itemWidth = metrics.widthPixels / columns - context.getResources().getDimensionPixelSize(R.dimen.m_normal);

        this.addPhotoWidth = context.getResources().getDimensionPixelSize(R.dimen.w_img_add_photo_img_large);
        this.addPhotoHeight = context.getResources().getDimensionPixelSize(R.dimen.h_img_add_photo_img_large);
    }

    /**
     * Returns true for an empty list, because no item fails the check.
     */
    public boolean isAllChecked() {

        for (CheckablePhotoUIItem photo : photos) {
            if (!photo.selected) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts selected items with a full scan. The count is 0 for an empty list.
     */
    public int getCheckedCount() {

        int checkedCount = 0;
        for (CheckablePhotoUIItem photo : photos) {
            if (photo.selected) {
                checkedCount++;
            }
        }
        return checkedCount;
    }

    /**
     * Changes only the flags. Rows already drawn keep their old check marks until the grid redraws
     * them.
     */
    public void setAllChecked(boolean checked) {
        for (CheckablePhotoUIItem photo : photos) {
            photo.selected = checked;
        }
    }

    /**
     * Stops at the first selected item. Returns false for an empty list.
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

    /**
     * Flags in list order, aligned index for index with getPhotos.
     */
    public List<Boolean> getCheckedStates() {
        List<Boolean> checkedStates = new ArrayList<Boolean>();
        for (CheckablePhotoUIItem photo : photos) {
            checkedStates.add(photo.selected);
        }
        return checkedStates;
    }

    /**
     * Photo count plus one slot for the add-photo cell. That slot exists even when there are no
     * photos.
     */
    private int getExtendedCount() {
        return photos.size() + 1;
    }

    @Override
    public int getCount() {
        // Rows for the extended count, rounded up. Five photos give 6 cells, so 6 / 3 = 2 rows.
        // Six photos give 7 cells, so 2 + 1 = 3 rows, and the last row holds only the add cell. An
        // empty list still gives 1 row.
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
            convertView = View.inflate(context, R.layout.item_checkable_photos, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                     itemWidth));
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        int numOfPhotos = columns;
        // Photo cells in this row. With 6 photos, row 2 gives 6 - 3 * 3 = -3, so 0 photos and only
        // the add cell. Row 1 gives 0, which is not negative, so that row is a full 3.
        int numOfRemainedPhotos = photos.size() - columns * (position + 1);
        if (numOfRemainedPhotos < 0) {
            numOfPhotos = numOfRemainedPhotos + columns;
        }

        // initialize cell visibilities
        for (View cell : viewHolder.cells) {
            // INVISIBLE keeps the space of unused cells, so the last row lines up with the rows
            // above. It also clears cells that a recycled row showed earlier.
            cell.setVisibility(View.INVISIBLE);
        }

        for (int i = 0; i < numOfPhotos; i++) {
            viewHolder.cells.get(i).setVisibility(View.VISIBLE);

            int photoPosition = columns * position + i;
            // The index stays below photos.size(), because numOfPhotos stops the loop at the
            // photos that remain.
            CheckablePhotoUIItem uiItem = photos.get(photoPosition);

            ImageView img = viewHolder.pictures.get(i);
            View addLayout = viewHolder.addLayouts.get(i);
            addLayout.setVisibility(View.GONE);

            addLayout.setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);

            // The placeholder shows until the ImageDisplayer loads the photo into the view.
            img.setBackgroundResource(placeholderRes);
            imageLoader.displayById(uiItem.meta.id, uiItem.meta.path, uiItem.meta.thumbnailPath, img);

            boolean selected = uiItem.selected;
            viewHolder.checkBoxes.get(i).setVisibility(View.VISIBLE);
            viewHolder.checkBoxes.get(i).setChecked(selected);
            // The absolute index goes on the view's tag, and the handler reads it back at click
            // time.
            viewHolder.checkBoxes.get(i).setTag(photoPosition);
            viewHolder.checkBoxes.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = (Integer) v.getTag();
                    // Flips the shared item's flag, then shows the new value on the check mark and
                    // tells the listener.
                    photos.get(position).selected = !photos.get(position).selected;
                    ((CheckedTextView) v).setChecked(photos.get(position).selected);
                    listener.onCheckChanged();
                }
            });

            img.setTag(photoPosition);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = (Integer) v.getTag();
                    listener.onPhotoClick(position);
                }
            });

        }

        // True only on the last row, and only when it has a free column. A full row leaves no
        // room, which is why getCount adds a row when the photo count is a multiple of three.
        if (columns > numOfPhotos) {
            // for add photo view
            viewHolder.cells.get(numOfPhotos).setVisibility(View.VISIBLE);
            ImageView addPhotoImg = viewHolder.pictures.get(numOfPhotos);
            View addLayout = viewHolder.addLayouts.get(numOfPhotos);
            // Swaps this cell to its add layout and hides the picture and the check mark. Photo
            // cells turn their check marks back on, so a recycled row shows the right set.
            addLayout.setVisibility(View.VISIBLE);
            addPhotoImg.setVisibility(View.GONE);

            addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddPhotoClick();
                }
            });
            viewHolder.checkBoxes.get(numOfPhotos).setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches a row's three cells, left to right, with each cell's picture, check mark and
     * add-photo layout in parallel lists indexed by column.
     */
    final class ViewHolder {

        List<View> cells = new ArrayList<View>();
        List<ImageView> pictures = new ArrayList<ImageView>();
        List<CheckedTextView> checkBoxes = new ArrayList<CheckedTextView>();
        List<View> addLayouts = new ArrayList<View>();

        public ViewHolder(View convertView) {
            cells.add(convertView.findViewById(R.id.item_checkable_photos_left));
            cells.add(convertView.findViewById(R.id.item_checkable_photos_mid));
            cells.add(convertView.findViewById(R.id.item_checkable_photos_right));

            for (View cell : cells) {
                pictures.add((ImageView) cell.findViewById(R.id.item_checkable_photo_img_picture));
                checkBoxes.add((CheckedTextView) cell.findViewById(R.id.item_checkable_photo_checked));
                addLayouts.add(cell.findViewById(R.id.item_checkable_photo_layout_add_photo));
                View addPhotoView = cell.findViewById(R.id.item_checkable_photo_img_add_photo);
                // Sizes every cell's add-photo image once per row, whether or not that cell ever
                // shows it.
                addPhotoView.getLayoutParams().width = addPhotoWidth;
                addPhotoView.getLayoutParams().height = addPhotoHeight;
            }
        }
    }

    /**
     * onPhotoClick receives the index into the photo list. onAddPhotoClick fires from the trailing
     * add cell. onCheckChanged fires after a toggle.
     */
    public interface CheckablePhotoGridListener {

        void onPhotoClick(int position);
        void onCheckChanged();
        void onAddPhotoClick();
    }

}
