/*
 * Feeds an expandable list with photos grouped under date headers, each group's photos split into
 * rows of up to three that a RowSelectedImageLayout draws. The static buildSections turns a list
 * of Meta records into that sorted map, and setGroups copies it into groupedPhotos.
 * displayedGroups points either at that same map or at a subset made by the Filter, and the group
 * and child view callbacks read displayedGroups. Selection lives on each PhotoItem, so the header
 * toggle, flag export and import, and the count queries all read or write the same objects,
 * filtered or not. Changes and taps are reported outward through the Listener.
 */
package com.kakao.album.ui.albums;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.primitives.Booleans;
import com.kakao.album.R;
import com.kakao.album.database.Meta;
import com.kakao.album.image.ImageDisplayer;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.widget.RowSelectedImageLayout;
import com.kakao.album.ui.widget.SelectedImageView;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Serves as its own toggle listener, click listener, filter source, section indexer and row
 * delegate, so one instance handles every header and row it creates.
 */
public final class GalleryAdapter extends BaseExpandableListAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, Filterable, SectionIndexer, RowSelectedImageLayout.Delegate {

    private final Context context;
    private final Listener listener;

    /**
     * original set of photos (grouped by photo-taken date)
     */
    private final SortedMap<DateGroup, List<PhotoRow>> groupedPhotos = new TreeMap<>();

    /**
     * displaying subset (in case of search) of photos (grouped by photo-taken date), initially equals to groupedPhotos
     */
    private SortedMap<DateGroup, List<PhotoRow>> displayedGroups;

    protected final static Logger log = Logger.getLogger("BaseGalleryAdapter");

    /**
     * Starts unfiltered: displayedGroups is the very map held in groupedPhotos, which stays empty
     * until setGroups is called.
     */
    public GalleryAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.displayedGroups = groupedPhotos;
    }

    /**
     * Children and groups have no backing object here; views are built from displayedGroups by
     * position instead.
     */
    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Reuses the recycled row when given; reset clears whatever the previous row left before
        // bind draws this one.
        RowSelectedImageLayout rsil = (convertView == null) ? new RowSelectedImageLayout(context, this) : (RowSelectedImageLayout) convertView;
        rsil.reset();

        DateGroup dateGroup = getGroupAt(groupPosition);
        PhotoRow row = displayedGroups.get(dateGroup).get(childPosition);
        rsil.bind(row);

        return rsil;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        DateGroup dateGroup = getGroupAt(groupPosition);
        List<PhotoRow> rows = displayedGroups.get(dateGroup);
        return rows.size();
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public final int getGroupCount() {
        return displayedGroups.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.group_base_gallery, null);
        }

        DateGroup dateGroup = getGroupAt(groupPosition);

        TextView tvDate = (TextView) convertView.findViewById(R.id.group_base_gellery_txt_date);
        TextView tvPhotoCount = (TextView) convertView.findViewById(R.id.group_base_gellery_txt_photo_count);
        View vLine = convertView.findViewById(R.id.group_base_gellery_line);
        ToggleButton tbAllCheck = (ToggleButton) convertView.findViewById(R.id.group_base_gallery_btn_all_check);

        tvDate.setText(TimeUtils.reformatDate(context.getString(R.string.text_format_album_date_title), dateGroup.getDate()));

        List<PhotoRow> photoRowList = displayedGroups.get(dateGroup);
        // Counts every photo in the group and, separately, those with a positive imageUploadCount;
        // 5 photos with 2 uploaded give the count text followed by the shared-count text formatted
        // with 2.
        int count = 0;
        int uploadCount = 0;
        for (PhotoRow photoRow : photoRowList) {
            for (PhotoItem photo : photoRow.getPhotos()) {
                ++count;
                if (photo.getPhoto().imageUploadCount > 0) {
                    ++uploadCount;
                }
            }
        }

        String photoCount = count + context.getString(R.string.number_picture);
        if (uploadCount > 0) {
            photoCount += String.format(context.getString(R.string.format_shared_photo_count), uploadCount);
        }
        tvPhotoCount.setText(photoCount);

        // The tag carries the group to onCheckedChanged. The listener is detached while setting
        // the state so that restoring a recycled toggle does not fire onCheckedChanged and
        // overwrite the selection of every photo in the group.
        tbAllCheck.setTag(dateGroup);
        tbAllCheck.setOnCheckedChangeListener(null);
        tbAllCheck.setChecked(isGroupChecked(dateGroup));
        tbAllCheck.setOnCheckedChangeListener(this);
        tbAllCheck.setOnClickListener(this);

        // The divider line is hidden only above the first header.
        if (groupPosition == 0) {
            vLine.setVisibility(View.GONE);
        } else {
            vLine.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Advances the iterator index+1 times, so index 0 yields the first group in DateGroup order;
     * an index at or past the group count makes the iterator throw NoSuchElementException.
     */
    private DateGroup getGroupAt(int index) {
        Iterator<DateGroup> it = displayedGroups.keySet().iterator();
        DateGroup dateGroup = null;
        for (int i = 0; i < index + 1; i++) {
            dateGroup = it.next();
        }
        return dateGroup;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces the contents under the lock that performFiltering also takes, then points
     * displayedGroups back at the full map, which drops any active filter. Entries are copied, but
     * the row lists stay shared with the caller's map. No notifyDataSetChanged is issued here.
     */
    public final void setGroups(SortedMap<DateGroup, List<PhotoRow>> groupedPhotos) {
        synchronized (this.groupedPhotos) {
            this.groupedPhotos.clear();
            this.groupedPhotos.putAll(groupedPhotos);
        }
        this.displayedGroups = this.groupedPhotos;
    }

    /**
     * A group counts as checked only when it has at least one row and every photo in it is
     * selected; an empty group gives false.
     */
    private boolean isGroupChecked(DateGroup dateGroup) {
        List<PhotoRow> photoRowList = displayedGroups.get(dateGroup);
        boolean allSelected = true;
        for (PhotoRow photoRow : photoRowList) {
            for (PhotoItem photo : photoRow.getPhotos()) {
                if (!photo.isSelected()) {
                    allSelected = false;
                }
            }
        }
        return (!photoRowList.isEmpty()) && allSelected;
    }

    /**
     * Counts over groupedPhotos, so selected photos hidden by a filter are still included.
     */
    public final int getSelectedCount() {

        int selectedCount = 0;
        for (Map.Entry<DateGroup, List<PhotoRow>> entry : groupedPhotos.entrySet()) {
            List<PhotoRow> photoRow = entry.getValue();
            for (PhotoRow pr : photoRow) {
                for (PhotoItem photo : pr.getPhotos()) {
                    if (photo.isSelected()) {
                        ++selectedCount;
                    }
                }
            }
        }

        return selectedCount;
    }

    /**
     * Like getSelectedCount, walks the full map in group, row and photo order, so hidden photos
     * that are selected are returned too.
     */
    public final List<Meta> getSelectedPhotos() {
        List<Meta> selected = new ArrayList<>();
        for (Map.Entry<DateGroup, List<PhotoRow>> entry : groupedPhotos.entrySet()) {
            List<PhotoRow> photoRow = entry.getValue();
            for (PhotoRow pr : photoRow) {
                for (PhotoItem photo : pr.getPhotos()) {
                    if (photo.isSelected()) {
                        selected.add(photo.getPhoto());
                    }
                }
            }
        }
        return selected;
    }

    /**
     * Looks only at displayed groups for a date string equal to groupKey; any exception while
     * iterating is logged and yields false.
     */
    public final boolean hasGroupKey(String groupKey) {
        boolean result = false;
        try {
            for (Map.Entry<DateGroup, List<PhotoRow>> entry : displayedGroups.entrySet()) {
                DateGroup key = entry.getKey();
                if (key.getDate().equals(groupKey)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log2.error(log, e);
        }
        return result;
    }

    /**
     * Stops at the first displayed group whose date equals any of groupKeys; the inner break only
     * leaves the keyword loop, hence the second check on result.
     */
    public final boolean hasAnyGroupKey(List<String> groupKeys) {
        boolean result = false;
        try {
            for (Map.Entry<DateGroup, List<PhotoRow>> entry : displayedGroups.entrySet()) {
                DateGroup key = entry.getKey();
                for (String groupKey : groupKeys) {
                    if (key.getDate().equals(groupKey)) {
                        result = true;
                        break;
                    }
                }
                if (result) break;
            }
        } catch (Exception e) {
            Log2.error(log, e);
        }
        return result;
    }

    /**
     * Works in two passes: photos are first bucketed into sorted sets per group, then each set is
     * cut into rows of three. Metas whose file no longer exists at meta.path are skipped. With key
     * non-null every photo lands in a single group dated key.
     */
    public static SortedMap<DateGroup, List<PhotoRow>> buildSections(List<Meta> photos, ImageDisplayer imageLoader, String key) {
        SortedMap<DateGroup, SortedSet<PhotoItem>> intermediate = new TreeMap<>();
        // Holds the year of the last labelled group; a photo whose year differs from it creates
        // DateGroup(y, m), and later photos of the same year create unlabelled DateGroup(m).
        String preGroup = null;
        for (Meta meta : photos) {
            if (!new File(meta.path).exists()) continue;

            String y = meta.getTakenYear();
            String m = meta.takenDay;

            DateGroup dateGroup;
            if (key != null) {
                dateGroup = new GalleryAdapter.DateGroup(key);
            } else if (!y.equals(preGroup)) {
                dateGroup = new GalleryAdapter.DateGroup(y, m);
                preGroup = y;
            } else {
                dateGroup = new GalleryAdapter.DateGroup(m);
            }

            SortedSet<PhotoItem> p;
            // DateGroup compares by date alone, so a labelled and an unlabelled key with the same
            // takenDay find the same bucket; the stored key is whichever was created first for
            // that date.
            if (intermediate.containsKey(dateGroup)) {
                p = intermediate.get(dateGroup);
            } else {
                if (key != null) {
                    // For the single keyed group, photos sort newest takenDate first; the
                    // comparator never returns 0, so photos with equal takenDate are all kept.
                    p = new TreeSet<>(new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            PhotoItem l = (PhotoItem) lhs;
                            PhotoItem r = (PhotoItem) rhs;

                            if (l.photo.takenDate > r.photo.takenDate) {
                                return -1;
                            }
                            return 1;
                        }
                    });
                } else {
                    // Natural order uses Meta.compareByTakenDate; a photo comparing equal to one
                    // already in the set is not added, as TreeSet.add does.
                    p = new TreeSet<>();
                }

                intermediate.put(dateGroup, p);
            }

            p.add(new PhotoItem(meta, imageLoader));
        }

        SortedMap<DateGroup, List<PhotoRow>> groupedPhotos = new TreeMap<>();
        for (Map.Entry<DateGroup, SortedSet<PhotoItem>> entry : intermediate.entrySet()) {
            SortedSet<PhotoItem> itemSet = entry.getValue();
            DateGroup dateGroup = entry.getKey();

            // Ceiling of size/3: 7 photos give 2 + 1 = 3 rows, 6 give exactly 2.
            int rowCount = (itemSet.size() / 3) + ((itemSet.size() % 3) > 0 ? 1 : 0);

            List<PhotoRow> photoRows;
            if (groupedPhotos.containsKey(dateGroup)) {
                photoRows = groupedPhotos.get(dateGroup);
            } else {
                photoRows = new ArrayList<>();
                groupedPhotos.put(dateGroup, photoRows);
            }

            Iterator<PhotoItem> it = itemSet.iterator();
            for (int i = 0; i < rowCount; i++) {
                List<PhotoItem> rowItems = new ArrayList<>();
                int start = (i * 3);
                // Each full row takes three and the last takes the remainder. With 7 photos, row 2
                // starts at 6, 7 >= 9 is false, so end = 6 + 1 and the row holds one photo.
                int end = (itemSet.size() >= start + 3 ? (start + 3) : (start + itemSet.size() % 3));
                for (int j = 0; j < end - start; j++) {
                    rowItems.add(it.next());
                }

                // Layout type marks a row's place in its group: a lone row is single, otherwise
                // the first is start, the last end and the rest middle; 7 photos give start,
                // middle, end.
                if (rowCount == 1) {
                    photoRows.add(new PhotoRow(rowItems, RowSelectedImageLayout.LayoutType.single));
                } else if (i == 0) {
                    photoRows.add(new PhotoRow(rowItems, RowSelectedImageLayout.LayoutType.start));
                } else if (i == rowCount - 1) {
                    photoRows.add(new PhotoRow(rowItems, RowSelectedImageLayout.LayoutType.end));
                } else {
                    photoRows.add(new PhotoRow(rowItems, RowSelectedImageLayout.LayoutType.middle));
                }
            }
        }

        return groupedPhotos;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Sets every photo in the header's group, found through the tag set in getGroupView, then
        // redraws and tells the listener; with a filter active the same PhotoItem objects in
        // groupedPhotos change too.
        DateGroup dateGroup = (DateGroup) buttonView.getTag();
        List<PhotoRow> photoRowList = displayedGroups.get(dateGroup);
        for (PhotoRow photoRow : photoRowList) {
            for (PhotoItem photo : photoRow.getPhotos()) {
                photo.setSelected(isChecked);
            }
        }
        GalleryAdapter.this.notifyDataSetChanged();
        listener.onDataChanged();
    }

    /**
     * Delegate callback from the row layout; redraws and forwards to the listener.
     */
    @Override
    public final void refreshData() {
        notifyDataSetChanged();
        listener.onDataChanged();
    }

    /**
     * Returns a new Filter on each call. Android runs performFiltering on a worker thread and
     * publishResults on the UI thread, which is why the scan of groupedPhotos holds the same lock
     * as setGroups.
     */
    @Override
    public final Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                // A null or empty query restores the full map itself, not a copy.
                if (charSequence == null || charSequence.length() == 0) {
                    results.count = groupedPhotos.size();
                    results.values = groupedPhotos;
                } else {
                    String charStr = charSequence.toString();
                    // The query is a list of dates split on ';': "a;b" keeps groups whose date
                    // equals "a" or "b", with no partial matching. Kept groups share their row
                    // lists with groupedPhotos.
                    String[] keywords = charStr.split(";");
                    SortedMap<DateGroup, List<PhotoRow>> result = new TreeMap<>();
                    synchronized (groupedPhotos) {
                    for (Map.Entry<DateGroup, List<PhotoRow>> entry : groupedPhotos.entrySet()) {
                        DateGroup dateGroup = entry.getKey();
                        List<PhotoRow> photoRowList = entry.getValue();
                        for (String keyword : keywords) {
                            if (dateGroup.getDate().equals(keyword)) {
                                result.put(dateGroup, photoRowList);
                            }
                        }
                    }
                    }
                    results.count = result.size();
                    results.values = result;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Switches the displayed map and leaves redrawing to the listener;
                // notifyDataSetChanged is not called here.
                displayedGroups = (SortedMap<DateGroup, List<PhotoRow>>) filterResults.values;
                listener.onFilterApplied();
            }
        };
    }

    @Override
    public final void onClick(View view) {
        // Header toggle clicks only animate; the state change itself arrives through
        // onCheckedChanged.
        UIUtil.playBounceAnimation(view);
    }

    /**
     * Section i maps straight to group position i.
     */
    @Override
    public final int getPositionForSection(int sectionIndex) {
        List<DateGroup> dateGroups = new ArrayList<>(displayedGroups.keySet());
        // fails for a section index outside the displayed groups
        dateGroups.get(sectionIndex);
        return sectionIndex;
    }

    /**
     * Every position reports section 0.
     */
    @Override
    public final int getSectionForPosition(int sectionIndex) {
        return 0;
    }

    /**
     * One blank label per displayed group, so the indexer exposes as many sections as groups, with
     * no visible text.
     */
    @Override
    public final Object[] getSections() {
        List<String> sectionsLabel = new ArrayList<>(displayedGroups.keySet().size());
        for (int i = 0; i < displayedGroups.keySet().size(); i++) {
            String label = " ";
            sectionsLabel.add(label);
        }
        return sectionsLabel.toArray();
    }

    /**
     * onSelectionReady receives the intent built in toggleItem; onDataChanged follows selection
     * changes and refreshData; onFilterApplied follows publishResults.
     */
    public interface Listener {
        void onSelectionReady(Intent it);

        void onDataChanged();

        void onFilterApplied();
    }

    /**
     * Flattens selection over displayed groups in group, row, photo order. This order is the index
     * space shared with getAllPhotos, indexOfPhoto and setSelectedFlags, so changing the filter
     * between export and import shifts which photo each index means.
     */
    public final List<Boolean> getSelectedFlags() {
        List<Boolean> selectedFlags = new ArrayList<>();
        for (Map.Entry<DateGroup, List<PhotoRow>> entry : displayedGroups.entrySet()) {
            List<PhotoRow> photoRow = entry.getValue();
            for (PhotoRow pr : photoRow) {
                for (PhotoItem photo : pr.getPhotos()) {
                    if (photo.selected) {
                        selectedFlags.add(true);
                    } else {
                        selectedFlags.add(false);
                    }
                }
            }
        }

        return selectedFlags;
    }

    /**
     * Same traversal and order as getSelectedFlags, so entry i here matches flag i.
     */
    public final List<Meta> getAllPhotos() {
        List<Meta> allPhotos = new ArrayList<>();
        for (Map.Entry<DateGroup, List<PhotoRow>> entry : displayedGroups.entrySet()) {
            List<PhotoRow> photoRow = entry.getValue();
            for (PhotoRow pr : photoRow) {
                for (PhotoItem photo : pr.getPhotos()) {
                    allPhotos.add(photo.getPhoto());
                }
            }
        }

        return allPhotos;
    }

    /**
     * Returns the position of the first displayed photo with the same md5 in that flat order, or
     * -1 if none; two photos sharing an md5 both resolve to the first.
     */
    private int indexOfPhoto(PhotoItem photo) {
        int index = 0;
        for (Map.Entry<DateGroup, List<PhotoRow>> entry : displayedGroups.entrySet()) {
            List<PhotoRow> photoRow = entry.getValue();
            for (PhotoRow pr : photoRow) {
                for (PhotoItem p : pr.getPhotos()) {
                    if (p.getPhoto().md5.equals(photo.getPhoto().md5)) {
                        return index;
                    } else {
                        ++index;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Does not flip the selection itself: it packs the current flags as a boolean array under
     * "selected_idx" and the tapped photo's flat index under "idx" for the listener to act on.
     */
    @Override
    public final void toggleItem(RowSelectedImageLayout.Item photo) {
        Intent it = new Intent();
        it.putExtra("selected_idx", Booleans.toArray(getSelectedFlags()));
        it.putExtra("idx", indexOfPhoto((PhotoItem) photo));

        listener.onSelectionReady(it);
    }

    /**
     * Applies flags in the same flat order; the list needs at least one entry per displayed photo
     * or List.get throws, and extra entries are ignored. Only the listener is notified.
     */
    public final void setSelectedFlags(List<Boolean> selectedFlags) {
        int index = 0;
        for (Map.Entry<DateGroup, List<PhotoRow>> entry : displayedGroups.entrySet()) {
            List<PhotoRow> photoRow = entry.getValue();
            for (PhotoRow pr : photoRow) {
                for (PhotoItem photo : pr.getPhotos()) {
                    photo.selected = selectedFlags.get(index);
                    ++index;
                }
            }
        }
        listener.onDataChanged();
    }

    /**
     * Compares group counts only, so a filter that matches every group reads as unfiltered.
     */
    public final boolean isFiltered() {
        return displayedGroups.size() != groupedPhotos.size();
    }

    /**
     * Selection state for one photo; compareTo orders by Meta.compareByTakenDate and is the
     * natural order used by the unkeyed groups in buildSections.
     */
    public static final class PhotoItem implements RowSelectedImageLayout.Item, Comparable {
        private final Meta photo;
        private final ImageDisplayer imageLoader;
        private boolean selected;

        public PhotoItem(Meta photo, ImageDisplayer imageLoader) {
            this.photo = photo;
            selected = false;
            this.imageLoader = imageLoader;
        }

        public Meta getPhoto() {
            return photo;
        }

        @Override
        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }

        @Override
        public void bindView(com.kakao.album.ui.widget.SelectableView view) {
            // Dims the image according to imageUploadCount before loading the thumbnail by id,
            // path and thumbnail path.
            UIUtil.setDimmed(view.getImageView(), photo.imageUploadCount);
            imageLoader.displayById(photo.id, photo.path, photo.thumbnailPath, view.getImageView());
        }

        @Override
        public int compareTo(Object another) {
            PhotoItem right = (PhotoItem) another;
            return this.photo.compareByTakenDate(right.photo);
        }
    }

    /**
     * rowItems holds the same PhotoItem objects as photos, typed as Item for the Row interface, so
     * selection set through either list is shared.
     */
    public static final class PhotoRow implements RowSelectedImageLayout.Row {
        private final List<PhotoItem> photos;
        private final List<RowSelectedImageLayout.Item> rowItems;
        private final RowSelectedImageLayout.LayoutType layoutType;

        public PhotoRow(List<PhotoItem> photos, RowSelectedImageLayout.LayoutType layoutType) {
            this.photos = photos;
            this.layoutType = layoutType;
            this.rowItems = new ArrayList<>(this.photos.size());
            for (PhotoItem item : this.photos) {
                rowItems.add(item);
            }
        }

        @Override
        public RowSelectedImageLayout.LayoutType getLayoutType() {
            return layoutType;
        }

        public List<PhotoItem> getPhotos() {
            return photos;
        }

        @Override
        public List<RowSelectedImageLayout.Item> getItems() {
            return rowItems;
        }
    }

    /**
     * Ordering and TreeMap key equality use date only, ignoring label, and run in reverse string
     * order: date "b" sorts before "a".
     */
    public static final class DateGroup implements Comparable {
        private final String label;
        private final String date;

        public DateGroup(String label, String date) {
            this.label = label;
            this.date = date;
        }

        public DateGroup(String date) {
            this.label = "";
            this.date = date;
        }

        public String getDate() {
            return this.date;
        }

        @Override
        public final int compareTo(Object another) {
            DateGroup right = (DateGroup) another;
            return right.date.compareTo(date);
        }
    }

    /**
     * Reports the default emptiness (no groups) until disableEmptyCheck is called; after that the
     * adapter never reports empty.
     */
    @Override
    public final boolean isEmpty() {
        return useDefaultEmpty ? super.isEmpty() : false;
    }

    /**
     * Each image slot in a row is a new SelectedImageView.
     */
    @Override
    public final com.kakao.album.ui.widget.SelectableView createImageView() {
        return new SelectedImageView(context);
    }

    /**
     * Read by isEmpty; only disableEmptyCheck clears it.
     */
    private boolean useDefaultEmpty = true;

    public final void disableEmptyCheck() {
        useDefaultEmpty = false;
    }
}
