/*
 * Shows a list of photos as rows of three cells, each with a thumbnail and a check mark, and lets
 * the user select photos one at a time. The adapter keeps the caller's list of
 * CheckablePhotoUIItem and reads and writes each item's selected flag directly. The toggles made
 * by the click handlers that getView installs are therefore what isAllChecked, getCheckedStates
 * and getCheckedPhotos report later. Taps on a thumbnail or a check mark reach the
 * CheckablePhotoListener along with the photo's index in that list.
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

import java.util.ArrayList;
import java.util.List;

public final class CheckablePhotoAdapter extends BaseAdapter {

    private final Context context;

    private final ImageDisplayer imageLoader;
    private final int              placeholderRes;

    private final int addPhotoWidth;
    private final int addPhotoHeight;

    /**
     * The caller's list is kept by reference. Check toggles write the selected flags on these
     * items in place, so the caller sees every change.
     */
    private List<CheckablePhotoUIItem>      photos;
    private CheckablePhotoAdapter.CheckablePhotoListener listener;
    /**
     * Cells per row. getCount uses it for the row count, and getView uses it to map a row and a
     * column to an index in photos. It must match the three cells that ViewHolder looks up.
     */
    private int                             columns;

    private DisplayMetrics metrics;
    /**
     * Height given to each row: one column's share of the screen width minus one m_normal margin,
     * so the row height follows the column width.
     */
    private final int      itemWidth;

    public CheckablePhotoAdapter(Context context, List<CheckablePhotoUIItem> photos,
                                 ImageDisplayer imageLoader, CheckablePhotoAdapter.CheckablePhotoListener listener) {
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
        // Integer division drops any spare pixels. For example, a 1080-pixel-wide screen gives
        // 1080 / 3 = 360, less the m_normal size in pixels.
        this.itemWidth = metrics.widthPixels / columns - context.getResources().getDimensionPixelSize(R.dimen.m_normal);

        // Pixel sizes applied to each cell's add-photo image when a ViewHolder is built.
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
     * Changes only the flags. Rows already on screen keep their old check marks until the list
     * view redraws them, for example after notifyDataSetChanged.
     */
    public void setAllChecked(boolean checked) {
        for (CheckablePhotoUIItem photo : photos) {
            photo.selected = checked;
        }
    }

    /**
     * Builds a new list in item order, so index i here matches index i in getCheckedStates and in
     * the positions passed to onPhotoClick.
     */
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
     * Collects only the selected photos' Meta, in list order. The result is empty when nothing is
     * selected.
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

    @Override
    public int getCount() {
        // Rows needed for all photos, rounded up. Seven photos give 7 / 3 = 2 with remainder 1, so
        // 3 rows. An empty list gives 0 rows.
        return photos.size() % columns == 0 ? photos.size() / columns : photos.size() / columns + 1;
    }

    @Override
    public Object getItem(int position) {
        // Rows have no single backing item. Photo indexes reach the caller through the listener
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled one is offered. Its holder is stored as the
        // tag so that later binds skip the findViewById lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_checkable_photos, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                     itemWidth));
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        // Photos in this row: a full row of columns, unless this is the last, partial row. With 7
        // photos, row 2 gives offSet = 7 - 3 * 3 = -2, so 3 - 2 = 1 photo.
        int numOfView = columns;
        int offSet = photos.size() - columns * (position + 1);
        if (offSet < 0) {
            numOfView = offSet + columns;
        }

        // initialize cell visibilities
        for (View cell : viewHolder.cells) {
            // INVISIBLE keeps an empty cell's space, so a short last row stays aligned with the
            // rows above. It also clears cells that a recycled row showed for an earlier position.
            cell.setVisibility(View.INVISIBLE);
        }

        for (int i = 0; i < numOfView; i++) {
            // Absolute index into photos. It is stored as the tag on the check mark and on the
            // thumbnail, and the click handlers read it back from the clicked view.
            int photoPosition = columns * position + i;
            CheckablePhotoUIItem uiItem = photos.get(photoPosition);
            Meta target = uiItem.meta;
            ImageView img = viewHolder.pictures.get(i);
            View addLayout = viewHolder.addLayouts.get(i);

            // Each photo cell is reset in full, because a recycled row may carry visibility state
            // from another position.
            viewHolder.cells.get(i).setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);

            // The placeholder background shows until the ImageDisplayer fills the view with the
            // photo.
            img.setBackgroundResource(placeholderRes);
            imageLoader.displayById(target.id, target.path, target.thumbnailPath, img);

            boolean selected = uiItem.selected;
            viewHolder.checkBoxes.get(i).setVisibility(View.VISIBLE);
            viewHolder.checkBoxes.get(i).setChecked(selected);
            viewHolder.checkBoxes.get(i).setTag(photoPosition);
            viewHolder.checkBoxes.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = (Integer) v.getTag();
                    // Flips the shared item's flag, then shows the new value on the check mark and
                    // notifies the listener.
                    photos.get(position).selected = !photos.get(position).selected;
                    ((CheckedTextView) v).setChecked(photos.get(position).selected);
                    listener.onCheckChanged();
                }
            });

            img.setTag(photoPosition);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer photoPosition = (Integer) v.getTag();
                    listener.onPhotoClick(photoPosition);
                }
            });

        }

        return convertView;
    }

    /**
     * Caches a row's cells and, for each cell, its picture, check mark and add-photo layout in
     * parallel lists, so index i in every list is column i of the row.
     */
    final class ViewHolder {

        List<View> cells = new ArrayList<View>();
        List<ImageView> pictures = new ArrayList<ImageView>();
        List<CheckedTextView> checkBoxes = new ArrayList<CheckedTextView>();
        List<View> addLayouts = new ArrayList<View>();

        public ViewHolder(View convertView) {
            // Cells are added from left to right. getView relies on this order to put photo
            // columns * row + i into cell i.
            cells.add(convertView.findViewById(R.id.item_checkable_photos_left));
            cells.add(convertView.findViewById(R.id.item_checkable_photos_mid));
            cells.add(convertView.findViewById(R.id.item_checkable_photos_right));

            for (View cell : cells) {
                pictures.add((ImageView) cell.findViewById(R.id.item_checkable_photo_img_picture));
                checkBoxes.add((CheckedTextView) cell.findViewById(R.id.item_checkable_photo_checked));
                addLayouts.add(cell.findViewById(R.id.item_checkable_photo_layout_add_photo));
                View addPhotoView = cell.findViewById(R.id.item_checkable_photo_img_add_photo);
                addPhotoView.getLayoutParams().width = addPhotoWidth;
                addPhotoView.getLayoutParams().height = addPhotoHeight;
            }
        }
    }

    /**
     * onPhotoClick receives the index into the adapter's photo list. onCheckChanged fires after a
     * check mark has been toggled and its flag updated.
     */
    public interface CheckablePhotoListener {

        void onPhotoClick(int position);
        void onCheckChanged();
    }

}
