/*
 * Renders albums as rows of two side-by-side cards for an expandable list and passes taps on a
 * card to an AlbumItemListener. getChildCount reports how many two-card rows a group needs.
 * getChildView picks the pair of albums for a row, reuses or inflates the row view, and fills each
 * card through bindItem. Each row view carries a CollapseHolder as its tag, and its two card views
 * carry CollapseItemHolders. The album bound to a card is stored as the tag of that card's root
 * view, which is where the click handlers read it back.
 */
package com.kakao.album.ui.albums;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.image.ImageDisplayer;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.UserTag;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

public final class CollapseAlbumsBuilder
        implements View.OnClickListener, View.OnLongClickListener, AlbumRowRenderer {
    protected static final Logger LOG = Logger.getLogger("CollapseAlbumsCovertViewBuilder");

    private final Context context;
    /**
     * Turns an album's parsed date into the title shown when the album has no title of its own in
     * the normal update state.
     */
    private final SimpleDateFormat dateFormat;
    private final ImageDisplayer imageLoader;
    /**
     * Loads tag stamp images, kept apart from imageLoader, which loads album photo thumbnails.
     */
    private final ImageDisplayer stampLoader;
    private final AlbumItemListener listener;

    public CollapseAlbumsBuilder(final Context context,
                                 final SimpleDateFormat dateFormat,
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
    public final View getChildView(final int groupPosition,
                                   final int childPosition,
                                   View convertView,
                                   final List<Album> albums,
                                   final SortedMap<String, List<Album>> map,
                                   final AlbumsAdapter.UpdateState updateState,
                                   final AlbumsAdapter.AlbumTab albumTab,
                                   UserTag userTag) {
        // The view id is set to the layout resource id as a marker. A recycled view inflated from
        // any other layout is then rebuilt instead of being cast to CollapseHolder, and the holder
        // lookup happens once per inflated view.
        if (convertView == null || convertView.getId() != R.layout.item_albums_collapse) {
            convertView = View.inflate(context, R.layout.item_albums_collapse, null);
            convertView.setId(R.layout.item_albums_collapse);
            convertView.setTag(new CollapseHolder(convertView));
        }

        final CollapseHolder holder = (CollapseHolder) convertView.getTag();

        // each row shows two albums side by side
        Album first, second = null;
        // Group position 1 reads from the flat albums list; every other group reads its own list
        // from map under the title AlbumsAdapter.getGroupTitle gives. Row n covers indices 2n and
        // 2n+1, so with five albums row 2 takes index 4, and since 5 > 5 fails, second stays null.
        if (groupPosition == 1) {
            first = albums.get(childPosition * 2);
            if (albums.size() > childPosition * 2 + 1) {
                second = albums.get(childPosition * 2 + 1);
            }
        } else {
            final String groupTitle = AlbumsAdapter.getGroupTitle(groupPosition, map);
            final List<Album> albumsOfGroup = map.get(groupTitle);
            first = albumsOfGroup.get(childPosition * 2);
            if (albumsOfGroup.size() > childPosition * 2 + 1) {
                second = albumsOfGroup.get(childPosition * 2 + 1);
            }
        }

        final CollapseItemHolder firstHolder = (CollapseItemHolder) holder.first.getTag();
        // The card's root tag is replaced on every bind, so a click always reports the album shown
        // now and not one from the row's earlier use.
        firstHolder.root.setTag(first);
        holder.first.setOnClickListener(this);
        holder.first.setOnLongClickListener(this);
        bindItem(firstHolder, groupPosition, first, updateState, albumTab, userTag);

        final CollapseItemHolder secondHolder = (CollapseItemHolder) holder.second.getTag();
        // Set even when second is null, which clears the album left by an earlier binding of this
        // recycled row.
        secondHolder.root.setTag(second);
        if (second != null) {
            holder.second.setOnClickListener(this);
            holder.second.setOnLongClickListener(this);
            bindItem(secondHolder, groupPosition, second, updateState, albumTab, userTag);
        }

        // INVISIBLE rather than GONE keeps the empty slot's space in the layout, so a lone last
        // card stays where it would sit in a full row.
        holder.second.setVisibility(second != null ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    /**
     * Fills one card: stamp, cover photo or empty placeholder, title, new badge and bookmark. Each
     * view's visibility is set on both branches because the card may be recycled from another
     * album.
     */
    private void bindItem(final CollapseItemHolder holder,
                          final int groupPosition,
                          final Album album,
                          final AlbumsAdapter.UpdateState updateState,
                          final AlbumsAdapter.AlbumTab albumTab,
                          final UserTag userTag) {
        // On the stamp tab a non-null userTag replaces the album's first tag as the stamp image,
        // but the stamp still shows only when the album has tags of its own.
        if (albumTab == AlbumsAdapter.AlbumTab.stamp) {
            if (album.userTags == null || album.userTags.isEmpty()) {
                holder.stamp.setVisibility(View.GONE);
            } else {
                holder.stamp.setVisibility(View.VISIBLE);
                if (userTag != null) {
                    stampLoader.display(userTag.imageMap.albumList, holder.stamp);
                } else {
                    stampLoader.display(album.userTags.get(0).imageMap.albumList, holder.stamp);
                }
            }
        } else {
            if (album.userTags == null || album.userTags.isEmpty()) {
                holder.stamp.setVisibility(View.GONE);
            } else {
                holder.stamp.setVisibility(View.VISIBLE);
                stampLoader.display(album.userTags.get(0).imageMap.albumList, holder.stamp);
            }
        }

        // An album with zero photos shows the empty placeholder instead of the photo layout and
        // loads nothing.
        if (album.photoCount == 0) {
            holder.mainLayout.setVisibility(View.GONE);
            holder.emptyPhotos.setVisibility(View.VISIBLE);
        } else {
            holder.mainLayout.setVisibility(View.VISIBLE);
            holder.emptyPhotos.setVisibility(View.GONE);
            // Clears the previous bitmap first so a recycled card does not show another album's
            // cover while the new thumbnail loads.
            holder.photo.setImageBitmap(null);
            // A main photo with id 0 counts as absent, and the cover then falls back to the first
            // entry of photos, which this branch expects to exist whenever photoCount is nonzero.
            if (album.mainPhoto != null && album.mainPhoto.id != 0) {
                final String path = album.mainPhoto.path;
                imageLoader.display(AppConfig.getThumbnailUrl(path), holder.photo);
            } else {
                final String path = album.photos.get(0).path;
                imageLoader.display(AppConfig.getThumbnailUrl(path), holder.photo);
            }
        }

        final boolean ungrouped = groupPosition == 1;
        // In the normal state an untitled album is titled by its date, parsed with
        // TimeUtils.getDateFormat and re-rendered with the injected dateFormat. If parsing fails,
        // the exception is logged and the title stays empty. The new badge here shows for every
        // album of group 1 and for none elsewhere.
        if (updateState == AlbumsAdapter.UpdateState.normal) {
            String title = "";
            if (album.title == null || TextUtils.isEmpty(album.title)) {
                try {
                    final Date date = TimeUtils.getDateFormat().parse(album.date);
                    title = dateFormat.format(date);
                } catch (ParseException e) {
                    Log2.info(LOG, e);
                }
            } else {
                title = album.title;
            }

            holder.title.setText(title);
            if (ungrouped) {
                holder.newBadge.setVisibility(View.VISIBLE);
            } else {
                holder.newBadge.setVisibility(View.GONE);
            }
        } else {
            // Outside the normal state an untitled album's date is rewritten through the
            // text_format_album_date_title string resource, and the new badge follows
            // album.somethingNew instead of the group.
            final String title;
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

        if (album.favorite) {
            holder.bookmark.setVisibility(View.VISIBLE);
        } else {
            holder.bookmark.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the number of two-card rows, rounded up: 5 albums give 5 / 2 + 1 = 3 rows, and 4
     * albums give 2.
     */
    @Override
    public final int getChildCount(final int groupPosition, final List<Album> albums, final SortedMap<String, List<Album>> map) {
        final int size;
        if (groupPosition == 1) {
            size = albums.size();

        } else {
            final String groupTitle = AlbumsAdapter.getGroupTitle(groupPosition, map);
            final List<Album> albumsOfGroup = map.get(groupTitle);
            size = albumsOfGroup.size();
        }
        return size / 2 + (((size % 2 > 0) ? 1 : 0));
    }

    /**
     * v is one of the two card views, whose tag is its CollapseItemHolder; the album comes from
     * that holder's root tag as set in getChildView.
     */
    @Override
    public final void onClick(final View v) {
        final CollapseItemHolder holder = (CollapseItemHolder) v.getTag();
        Album album = (Album) holder.root.getTag();
        listener.onSelect(album);
    }

    /**
     * A long press reports the card's album through onDeselect and returns true to consume the
     * event, so no click follows it.
     */
    @Override
    public final boolean onLongClick(final View v) {
        final CollapseItemHolder holder = (CollapseItemHolder) v.getTag();
        Album album = (Album) holder.root.getTag();
        listener.onDeselect(album);
        return true;
    }

    /**
     * Row-level holder stored as the row view's tag. Each of the two card views gets its own
     * CollapseItemHolder as its tag here, and getChildView and the click handlers read them back
     * from there.
     */
    public final class CollapseHolder {

        private final View first;
        private final View second;

        public CollapseHolder(final View v) {
            this.first = v.findViewById(R.id.item_albums_collapse_layout_first);
            this.first.setTag(new CollapseItemHolder(first));

            this.second = v.findViewById(R.id.item_albums_collapse_layout_second);
            this.second.setTag(new CollapseItemHolder(second));
        }
    }

    /**
     * Caches one card's child views so binding does not repeat findViewById; root also carries the
     * bound album as its tag.
     */
    public final class CollapseItemHolder {
        public final View root;
        public final View emptyPhotos;
        public final View mainLayout;
        public final ImageView photo;
        public final ImageView stamp;
        public final ImageView newBadge;
        public final ImageView bookmark;
        public final TextView title;

        public CollapseItemHolder(final View v) {
            this.root = v.findViewById(R.id.item_albums_layout_root);
            this.emptyPhotos = v.findViewById(R.id.item_albums_layout_empty_photos);
            this.mainLayout = v.findViewById(R.id.item_albums_layout_main);
            this.photo = v.findViewById(R.id.item_albums_photo);
            this.stamp = v.findViewById(R.id.item_albums_img_stamp);
            this.newBadge = v.findViewById(R.id.item_albums_img_new);
            this.bookmark = v.findViewById(R.id.item_albums_img_bookmark);
            this.title = v.findViewById(R.id.item_albums_txt_title);
        }
    }
}
