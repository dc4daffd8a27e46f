/*
 * Renders albums as full-width rows for an expandable list, one album per row with up to three
 * photo slots, and passes taps to an AlbumItemListener. getChildCount returns one row per album of
 * a group. getChildView picks the album, reuses or inflates the row, and fills date, title,
 * summary line, comment count, stamp and bookmark before handing the photo slots to bindPhotos.
 * bindPhotos chooses which of the three slot views to show from the static photoSlotIds table and
 * fills them, putting the album's main photo first when it has one. The bound album is stored as
 * the root view's tag for the click handlers.
 */
package com.kakao.album.ui.albums;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.image.ImageDisplayer;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photo;
import com.kakao.album.model2.UserTag;
import com.kakao.album.util.LocaleUtils;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

public final class ExpandAlbumsBuilder
        implements View.OnClickListener, View.OnLongClickListener, AlbumRowRenderer {
    protected static final Logger LOG = Logger.getLogger("ExpandAlbumsBuilder");

    /**
     * Maps a photo-count bucket (1, 2, or 3 and more) to the ids of the slot views shown for it;
     * it is built once and shared by every instance.
     */
    private static final SparseArray<List<Integer>> photoSlotIds = createPhotoSlotIds();

    private final Context context;
    private final SimpleDateFormat dateFormat;
    private final ImageDisplayer imageLoader;
    private final ImageDisplayer stampLoader;
    private final AlbumItemListener listener;

    /**
     * Each list holds view ids from ExpandAlbumsHolder.photoViews, main slot first, and bindPhotos
     * matches them against each slot view's getId.
     */
    public static SparseArray<List<Integer>> createPhotoSlotIds() {
        final SparseArray<List<Integer>> slotIds = new SparseArray<List<Integer>>(7);
        slotIds.put(1, Arrays.asList(R.id.item_albums_layout_photos_main_img));
        slotIds.put(2, Arrays.asList(R.id.item_albums_layout_photos_main_img,
                R.id.item_albums_layout_photos_other_top));
        slotIds.put(3, Arrays.asList(R.id.item_albums_layout_photos_main_img,
                R.id.item_albums_layout_photos_other_top,
                R.id.item_albums_layout_photos_other_bottom));
        return slotIds;
    }

    public ExpandAlbumsBuilder(final Context context, final SimpleDateFormat dateFormat,
                               final ImageDisplayer imageLoader,
                               final ImageDisplayer stampLoader,
                               final AlbumItemListener listener) {
        this.context = context;
        this.dateFormat = dateFormat;
        this.imageLoader = imageLoader;
        this.listener = listener;
        this.stampLoader = stampLoader;
    }

    @Override
    public final View getChildView(final int groupPosition, final int childPosition, View convertView,
                                   final List<Album> albums, final SortedMap<String, List<Album>> map,
                                   final AlbumsAdapter.UpdateState updateState, final AlbumsAdapter.AlbumTab albumTab,
                                   final UserTag userTag) {
        // The layout resource id set as the view id marks views built here, so a recycled view
        // from another layout is inflated afresh instead of being cast to ExpandAlbumsHolder.
        if (convertView == null || convertView.getId() != R.layout.item_albums) {
            convertView = View.inflate(context, R.layout.item_albums, null);
            convertView.setId(R.layout.item_albums);
            convertView.setTag(new ExpandAlbumsHolder(convertView));
        }
        final ExpandAlbumsHolder holder = (ExpandAlbumsHolder) convertView.getTag();

        // Clears all three slot images before rebinding so a recycled row shows no stale photo
        // while thumbnails load, including in slots this album will hide.
        for (View photoView : holder.photoViews) {
            ((ImageView) photoView.findViewById(R.id.item_albums_photo)).setImageBitmap(null);
        }

        final Album album;
        // Group position 1 reads from the flat albums list; other groups read the list stored in
        // map under the title from AlbumsAdapter.getGroupTitle.
        if (groupPosition == 1) {
            album = albums.get(childPosition);

        } else {
            final String groupTitle = AlbumsAdapter.getGroupTitle(groupPosition, map);
            final List<Album> albumsOfGroup = map.get(groupTitle);
            album = albumsOfGroup.get(childPosition);
        }

        final boolean ungrouped = groupPosition == 1;
        // The normal state shows the date and title on separate lines, with the new badge on every
        // album of group 1 and on none elsewhere. A date that fails to parse is logged and leaves
        // the date line empty.
        if (updateState == AlbumsAdapter.UpdateState.normal) {
            holder.date.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.VISIBLE);

            if (ungrouped) {
                holder.newBadge.setVisibility(View.VISIBLE);
            } else {
                holder.newBadge.setVisibility(View.GONE);
            }

            String date = "";
            try {
                final Date targetDate = TimeUtils.getDateFormat().parse(album.date);
                date = dateFormat.format(targetDate);
            } catch (ParseException e) {
                Log2.info(LOG, e);
            }
            holder.date.setText(date);

            // An album without a title shows an empty title here, since the date already has its
            // own line.
            String title = "";
            if (album.title != null && !TextUtils.isEmpty(album.title)) {
                title = album.title;
            }
            holder.title.setText(title);
        } else {
            // Outside the normal state the date line is hidden and an untitled album takes its
            // date reformatted through the text_format_album_date_title resource. The badge
            // follows album.somethingNew.
            holder.date.setVisibility(View.GONE);
            holder.title.setVisibility(View.VISIBLE);

            String title;
            if (album.title == null || TextUtils.isEmpty(album.title)) {
                final String dateTitleFormat = context.getString(R.string.text_format_album_date_title);
                title = TimeUtils.reformatDate(dateTitleFormat, album.date);
            } else {
                title = album.title;
            }
            holder.title.setText(title);

            if (album.somethingNew) {
                holder.newBadge.setVisibility(View.VISIBLE);
            } else {
                holder.newBadge.setVisibility(View.GONE);
            }
        }

        // The user count part appears only for more than one user. With 3 users, 5 photos, an
        // overseas locale and locations set, the line is the users format filled with 3, then ",
        // ", the photos format filled with 5, "s", two spaces and the locations.
        String subComment;
        final String locations = album.locations;
        StringBuilder sb = new StringBuilder();
        if (album.userCount > 1) {
            sb.append(String.format(context.getString(R.string.format_albums_users), album.userCount));
            sb.append(", ");
        }
        sb.append(String.format(context.getString(R.string.format_albums_photos), album.photoCount));
        // 사진 개수 복수형으로 표시
        if(album.photoCount > 1 && LocaleUtils.isOverseasLocale(context)){
            sb.append("s");
        }
        // 디자인 상 공백 2개
        sb.append("  ");
        if (locations != null && !TextUtils.isEmpty(locations)) {
            sb.append(locations);
        }
        subComment = sb.toString();

        holder.subComment.setText(subComment);

        if (album.albumCommentCount == 0) {
            holder.commentCount.setVisibility(View.GONE);
        } else {
            holder.commentCount.setVisibility(View.VISIBLE);
            // Concatenating with "" passes a String, because TextView.setText with a bare int
            // would treat the number as a string resource id.
            holder.commentCount.setText("" + album.albumCommentCount);
        }

        // Zero photos shows the placeholder and skips bindPhotos entirely.
        if (album.photoCount == 0) {
            holder.photosGroup.setVisibility(View.GONE);
            holder.emptyPhotos.setVisibility(View.VISIBLE);
        } else {
            holder.photosGroup.setVisibility(View.VISIBLE);
            holder.emptyPhotos.setVisibility(View.GONE);

            bindPhotos(album.photos, holder, album);
        }


        // On the stamp tab a non-null userTag replaces the album's first tag as the stamp, though
        // the stamp still needs the album to have tags. Other tabs also hide the stamp when the
        // first tag has no imageMap.
        if (albumTab == AlbumsAdapter.AlbumTab.stamp) {
            if (album.userTags == null || album.userTags.isEmpty()) {
                holder.stamp.setVisibility(View.GONE);

            } else {
                holder.stamp.setVisibility(View.VISIBLE);
                if (userTag == null) {
                    stampLoader.display(album.userTags.get(0).imageMap.albumList, holder.stamp);
                } else {
                    stampLoader.display(userTag.imageMap.albumList, holder.stamp);
                }
            }
        } else {
            if (album.userTags == null || album.userTags.isEmpty()) {
                holder.stamp.setVisibility(View.GONE);

            } else {
                if (album.userTags.get(0).imageMap != null) {
                    holder.stamp.setVisibility(View.VISIBLE);
                    stampLoader.display(album.userTags.get(0).imageMap.albumList, holder.stamp);
                } else {
                    holder.stamp.setVisibility(View.GONE);
                }
            }
        }

        if (album.favorite) {
            holder.bookmark.setVisibility(View.VISIBLE);
        } else {
            holder.bookmark.setVisibility(View.GONE);
        }
        // The album on root's tag is what onClick and onLongClick report, and it is replaced on
        // each bind so a recycled row does not report its previous album.
        holder.root.setTag(album);
        holder.root.setOnClickListener(this);
        holder.root.setOnLongClickListener(this);

        return convertView;
    }

    /**
     * Fills the slot views for one album and returns the chosen slot id list. One photo or fewer
     * hides photosLayout and uses only the main slot, two photos add the top slot, and three or
     * more use all three.
     */
    private List<Integer> bindPhotos(List<Photo> photos, ExpandAlbumsHolder holder, Album album) {

        final int size = photos.size();
        final List<Integer> slotIds;
        if (size <= 1) {
            holder.photosLayout.setVisibility(View.GONE);
            slotIds = photoSlotIds.get(1);
        } else if (size == 2) {
            holder.photosLayout.setVisibility(View.VISIBLE);
            slotIds = photoSlotIds.get(2);
        } else if (size >= 3) {
            holder.photosLayout.setVisibility(View.VISIBLE);
            slotIds = photoSlotIds.get(3);
        } else {
            slotIds = null;
        }

        int photoIndex = 0;
        String mainPhotoPath = null;
        for (int i = 0; i < holder.photoViews.size(); i++) {
            final View photoView = holder.photoViews.get(i);
            // A slot is hidden when its id is not chosen for this photo count or when the photos
            // run out before reaching it.
            if (!slotIds.contains(photoView.getId()) || photoIndex >= size) {
                photoView.setVisibility(View.GONE);
                continue;
            }
            photoView.setVisibility(View.VISIBLE);
            final ImageView photo = photoView.findViewById(R.id.item_albums_photo);

            String path;
            // Only slot 0 may show the main photo, with a large thumbnail and without advancing
            // photoIndex, and later slots skip the photo with the same path once. For photos A, B,
            // C with main photo B, the slots show B, then A at index 0, then index 1 is B, so C is
            // shown. Without a main photo (null or id 0), slot 0 shows photos[0] with a normal
            // thumbnail.
            if (i == 0 && album.mainPhoto != null && album.mainPhoto.id != 0) {
                // 썸네일 이미지로 표시
                path = album.mainPhoto.path;
                imageLoader.display(AppConfig.getLargeThumbnailUrl(path), photo);
                mainPhotoPath = path;
            } else {
                // 대표사진이 아닌 경우 표시했던 대표사진을 건너뜀
                if (photos.get(photoIndex).path.equals(mainPhotoPath)) {
                    photoIndex++;
                }

                path = photos.get(photoIndex).path;
                imageLoader.display(AppConfig.getThumbnailUrl(path), photo);
                photoIndex++;
            }
        }

        return slotIds;
    }

    /**
     * One row per album; group 1 counts the flat list, and other groups count the list in map
     * under their title.
     */
    @Override
    public final int getChildCount(final int groupPosition, final List<Album> albums, final SortedMap<String, List<Album>> map) {
        if (groupPosition == 1) {
            return albums.size();
        }
        final String groupTitle = AlbumsAdapter.getGroupTitle(groupPosition, map);
        final List<Album> albumsOfGroup = map.get(groupTitle);
        return albumsOfGroup.size();
    }

    /**
     * v is the row's root view, whose tag holds the album set in getChildView.
     */
    @Override
    public final void onClick(final View v) {
        Album album = (Album) v.getTag();
        listener.onSelect(album);
    }

    /**
     * Returns true to consume the long press, so no click follows it.
     */
    @Override
    public final boolean onLongClick(final View v) {
        Album album = (Album) v.getTag();
        listener.onDeselect(album);
        return true;
    }

    /**
     * Caches a row's child views. photoViews holds the main, top and bottom slots in that order,
     * and bindPhotos relies on index 0 being the main slot.
     */
    public static final class ExpandAlbumsHolder {

        public final TextView date;
        public final TextView title;
        public final TextView subComment;
        public final TextView commentCount;

        public final LinearLayout photosLayout;
        public final List<View> photoViews = new ArrayList<>();
        public final View emptyPhotos;
        public final View photosGroup;

        public final ImageView newBadge;
        public final View root;
        public final ImageView stamp;
        public final ImageView bookmark;

        public ExpandAlbumsHolder(final View v) {
            this.date = v.findViewById(R.id.item_albums_txt_date);
            this.title = v.findViewById(R.id.item_albums_txt_title);
            this.subComment = v.findViewById(R.id.item_albums_txt_sub_comment);
            this.commentCount = v.findViewById(R.id.item_albums_txt_comment_count);

            // bindPhotos hides photosLayout when only the main slot is used.
            this.photosLayout = v.findViewById(R.id.item_albums_layout_photos_other);
            photoViews.add(v.findViewById(R.id.item_albums_layout_photos_main_img));
            photoViews.add(v.findViewById(R.id.item_albums_layout_photos_other_top));
            photoViews.add(v.findViewById(R.id.item_albums_layout_photos_other_bottom));

            this.emptyPhotos = v.findViewById(R.id.item_albums_layout_empty_photos);
            this.photosGroup = v.findViewById(R.id.item_albums_layout_photos);

            this.newBadge = v.findViewById(R.id.item_albums_img_new);
            this.root = v.findViewById(R.id.item_albums_layout_root);
            this.stamp = v.findViewById(R.id.item_albums_img_stamp);

            this.bookmark = v.findViewById(R.id.item_albums_img_bookmark);
        }
    }
}
