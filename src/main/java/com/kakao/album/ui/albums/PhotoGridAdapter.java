/*
 * Shows an album's photos in a ListView as rows of up to three, built once from photoSet.photos in
 * the constructor and not rebuilt afterwards, so later changes to that list are not reflected.
 * Each row is drawn by a RowSelectedImageLayout that calls back into this adapter as its Delegate
 * for image views, taps and refreshes. Selection lives on each GridItem, and the queries walk the
 * rows to collect it, several of them counting only photos whose user id differs from albumId.
 */
package com.kakao.album.ui.albums;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.image.ImageDisplayer;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photo;
import com.kakao.album.ui.ListItemAnimator;
import com.kakao.album.ui.widget.RowSelectedImageLayout;
import com.kakao.album.ui.widget.SelectedAlbumPhotoView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PhotoGridAdapter extends BaseAdapter implements RowSelectedImageLayout.Delegate {

    public interface Callback {
        void onChanged();
    }

    /**
     * Selection holder for one photo; starts unselected.
     */
    final class GridItem implements RowSelectedImageLayout.Item {

        private final Photo photo;
        private final ImageDisplayer imageLoader;
        private final long albumId;
        private boolean selected;

        public GridItem(Photo photo, ImageDisplayer imageLoader, long albumId) {
            this.photo = photo;
            this.imageLoader = imageLoader;
            this.albumId = albumId;
        }

        @Override
        public final void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public final boolean isSelected() {
            return selected;
        }

        @Override
        public final void bindView(com.kakao.album.ui.widget.SelectableView view) {
            // Loads the small thumbnail URL built from the photo path, and always hides the
            // own-photo overlay view.
            imageLoader.display(AppConfig.getSmallThumbnailUrl(photo.path), view.getImageView());

            View dim = view.getContentView().findViewById(R.id.item_selected_album_photo_img_my_photo);
            dim.setVisibility(View.GONE);
        }

        public final Photo getPhoto() {
            return photo;
        }
    }

    final class GridRow implements RowSelectedImageLayout.Row {
        private final List<RowSelectedImageLayout.Item> items;
        private final RowSelectedImageLayout.LayoutType layoutType;

        public GridRow(List<RowSelectedImageLayout.Item> items, RowSelectedImageLayout.LayoutType layoutType) {
            this.items = items;
            this.layoutType = layoutType;
        }

        @Override
        public final RowSelectedImageLayout.LayoutType getLayoutType() {
            return layoutType;
        }

        @Override
        public final List<RowSelectedImageLayout.Item> getItems() {
            return items;
        }
    }

    private final Context context;
    private final Album photoSet;
    private final ImageDisplayer imageLoader;
    private final long albumId;
    /**
     * Filled only by buildRows; every entry is a GridRow of GridItems, which the casts below rely
     * on.
     */
    private final List<RowSelectedImageLayout.Row> rows = new ArrayList<>();
    private final Callback callback;
    private final ListItemAnimator scrollHelper;

    public PhotoGridAdapter(Context context, Album photoSet, ImageDisplayer imageLoader, long albumId, Callback callback, ListView list) {
        this.photoSet = photoSet;
        this.imageLoader = imageLoader;
        this.context = context;
        this.callback = callback;
        this.albumId = albumId;
        this.scrollHelper = new ListItemAnimator(list);

        buildRows();
    }

    private void buildRows() {
        // Ceiling of size/3: 4 photos give 2 rows, three then one, laid out start then end. No
        // photos give no rows.
        int rowCount = (photoSet.photos.size() / 3) + ((photoSet.photos.size() % 3) > 0 ? 1 : 0);

        Iterator<Photo> it = photoSet.photos.iterator();
        for (int i = 0; i < rowCount; i++) {
            List<RowSelectedImageLayout.Item> rowItems = new ArrayList<>();
            // Takes up to three, stopping early once the iterator runs out on the last row.
            for (int j = 0; j < 3; j++) {
                if (it.hasNext()) {
                    rowItems.add(new PhotoGridAdapter.GridItem(it.next(), imageLoader, albumId));
                } else {
                    break;
                }
            }

            // A lone row is single; otherwise the first is start, the last end and the others
            // middle.
            if (i == 0 && rowCount == 1) {
                rows.add(new GridRow(rowItems, RowSelectedImageLayout.LayoutType.single));
            } else if (i == 0) {
                rows.add(new GridRow(rowItems, RowSelectedImageLayout.LayoutType.start));
            } else if (i == rowCount - 1) {
                rows.add(new GridRow(rowItems, RowSelectedImageLayout.LayoutType.end));
            } else {
                rows.add(new GridRow(rowItems, RowSelectedImageLayout.LayoutType.middle));
            }
        }
    }

    @Override
    public final int getCount() {
        return rows.size();
    }

    @Override
    public final Object getItem(int i) {
        return rows.get(i);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        // Reuses the recycled row, clears it before binding, then lets the animator play for this
        // position.
        RowSelectedImageLayout rsil = (convertView == null) ? new RowSelectedImageLayout(context, this) : (RowSelectedImageLayout) convertView;
        rsil.reset();
        rsil.bind(rows.get(position));
        scrollHelper.animateItem(position, rsil);
        return rsil;
    }

    /**
     * Flips selection locally and redraws; the callback is not notified here, only through
     * refreshData.
     */
    @Override
    public final void toggleItem(RowSelectedImageLayout.Item photo) {
        photo.setSelected(!photo.isSelected());
        this.notifyDataSetChanged();
    }

    @Override
    public final void refreshData() {
        this.notifyDataSetChanged();
        callback.onChanged();
    }

    /**
     * Collects selected photos in row order, then item order within a row.
     */
    public List<Photo> getSelectedPhotos() {
        List<Photo> selectedPhotos = new ArrayList<>();
        for (RowSelectedImageLayout.Row row : rows) {
            List<RowSelectedImageLayout.Item> rowItems = row.getItems();
            for (RowSelectedImageLayout.Item item : rowItems) {
                if (item.isSelected()) {
                    selectedPhotos.add(((GridItem) item).getPhoto());
                }
            }
        }

        return selectedPhotos;
    }

    /**
     * Builds the full selected list just to count it.
     */
    public int getSelectedCount() {
        return getSelectedPhotos().size();
    }

    /**
     * Selected photos and the total are both counted only over photos whose user id differs from
     * albumId. With 4 photos, one of them matching albumId, the 3 others selected give true.
     */
    public boolean areAllSelected() {
        int selected = 0;
        int photoCnt = 0;
        for (RowSelectedImageLayout.Row row : rows) {
            List<RowSelectedImageLayout.Item> rowItems = row.getItems();
            for (RowSelectedImageLayout.Item item : rowItems) {
                GridItem gridItem = (GridItem) item;

                if (gridItem.selected && gridItem.photo.user.id != albumId) {
                    ++selected;
                }

                if (gridItem.photo.user.id != albumId) {
                    ++photoCnt;
                }
            }
        }

        // If every photo matches albumId both counts are zero and the result is true.
        return (photoCnt == selected);
    }

    /**
     * Number of photos whose user id differs from albumId; these are the only ones areAllSelected
     * and selectOutsideAlbum consider.
     */
    public int countOutsideAlbum() {
        int photoCnt = 0;
        for (RowSelectedImageLayout.Row row : rows) {
            List<RowSelectedImageLayout.Item> rowItems = row.getItems();
            for (RowSelectedImageLayout.Item item : rowItems) {
                GridItem gridItem = (GridItem) item;

                if (gridItem.photo.user.id != albumId) {
                    ++photoCnt;
                }
            }
        }

        return photoCnt;
    }

    /**
     * Unlike selectOutsideAlbum, this sets every photo, including those matching albumId.
     */
    public final void setAllSelected(boolean selected) {
        for (RowSelectedImageLayout.Row row : rows) {
            List<RowSelectedImageLayout.Item> rowItems = row.getItems();
            for (RowSelectedImageLayout.Item item : rowItems) {
                item.setSelected(selected);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Sets only photos whose user id differs from albumId and returns whether any such photo
     * exists; redraws either way.
     */
    public final boolean selectOutsideAlbum(boolean selected) {
        boolean ret = false;
        for (RowSelectedImageLayout.Row row : rows) {
            List<RowSelectedImageLayout.Item> rowItems = row.getItems();
            for (RowSelectedImageLayout.Item item : rowItems) {
                GridItem gridItem = (GridItem) item;

                if (gridItem.photo.user.id != albumId) {
                    gridItem.setSelected(selected);
                    ret = true;
                }
            }
        }

        notifyDataSetChanged();
        return ret;
    }

    /**
     * Each image slot in a row is a new SelectedAlbumPhotoView.
     */
    @Override
    public final com.kakao.album.ui.widget.SelectableView createImageView() {
        return new SelectedAlbumPhotoView(context);
    }
}
