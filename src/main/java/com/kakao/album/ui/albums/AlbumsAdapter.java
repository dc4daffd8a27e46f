/*
 * Feeds an expandable list of albums grouped under year headers (or one "updated" group), with a
 * fixed invitation row on top and album rows drawn by one of two interchangeable renderers.
 * loadAlbums and addAlbums fill two maps with descending keys: allAlbums holds every accepted
 * album, and filteredAlbums leaves out home-tab albums already in selectedAlbums. contentMode
 * picks which map is shown and whether selected albums are passed to the renderers. The update,
 * remove and member methods keep the selected list and both maps in step by replacing or dropping
 * matching Album instances. Renderer taps come back through onSelect and onDeselect and go on to
 * the outer listener.
 */
package com.kakao.album.ui.albums;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.image.ImageDisplayer;
import com.kakao.album.model2.AlbumSet;
import com.kakao.album.model2.Photo;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.UserTag;
import com.kakao.album.ui.SectionedListAnimator;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as its own click listener for the invitation row and as the AlbumItemListener given to both
 * renderers, so every row callback passes through here.
 */
public final class AlbumsAdapter extends BaseExpandableListAdapter implements OnClickListener, AlbumRowRenderer.AlbumItemListener {
    protected static final Logger logger = Logger.getLogger("AlbumsAdapter");

    /**
     * Shared by every adapter instance and handed to renderers whenever no selected albums should
     * appear; it must stay empty, so nothing may add to it.
     */
    private static final List<Album> emptyAlbums = new ArrayList<Album>(0);
    private final Context context;

    /**
     * Which of the two renderers counts and draws child rows is decided by useFirstRenderer at
     * each call; both get the same date format, displayers and this adapter as listener.
     */
    private final AlbumRowRenderer firstRenderer;
    private final AlbumRowRenderer secondRenderer;
    private final ImageDisplayer primaryRepository;
    private final ImageDisplayer secondaryRepository;
    private final SimpleDateFormat dateFormat;
    private final AlbumActionListener listener;

    private final ListView listView;
    /**
     * Recreated in resetState around the current listView; getGroupView tells it each group's
     * child count, and getChildView asks it to animate each album row.
     */
    private SectionedListAnimator exposureLogger;

    public enum AlbumTab {
        home, favorite, albumbox, byuser, stamp
    }

    /**
     * Set by loadAlbums; selected albums are held back from filteredAlbums, and are passed to
     * renderers, only on the home tab.
     */
    private AlbumTab currentTab;
    private final SimpleDateFormat yearFormat;

    public interface AlbumActionListener {
        void selectAlbum(Album album);

        void deselectAlbum(Album album);

        void onAddClick();
    }

    public enum UpdateState {
        normal, updated
    }

    /**
     * updated when the last load started at offset 0 and normal for later pages; it decides the
     * visible map, the grouping key in addAlbums and whether selected albums are shown.
     */
    private UpdateState contentMode;
    /**
     * Both maps are keyed by group title in descending order. addAlbums puts the same Album
     * instance into both when it enters filteredAlbums.
     */
    private SortedMap<String, List<Album>> filteredAlbums;
    private SortedMap<String, List<Album>> allAlbums;
    private long currentUserId;

    private UserTag viewOptions;

    /**
     * The same list object for the adapter's whole lifetime; resetState and reset leave it
     * untouched, so selections survive reloads.
     */
    private final List<Album> selectedAlbums;

    /**
     * Number of albums received since the last reset, including albums that addAlbums skipped;
     * zero tells loadAlbums to start afresh.
     */
    private int totalCount;
    /**
     * Changes newer than this time are flagged as new; a value of zero turns the flagging off.
     */
    private long lastSyncTime;
    private int invitedCount;

    private boolean useFirstRenderer;

    private SortedMap<String, List<Album>> getVisibleMap() {
        return contentMode == UpdateState.updated ? allAlbums : filteredAlbums;
    }

    /**
     * Selected albums reach the renderers only in normal mode on the home tab; otherwise the
     * shared empty list is passed.
     */
    private List<Album> getActiveAlbums() {
        return contentMode == UpdateState.updated ? emptyAlbums
                : (currentTab == AlbumTab.home ? selectedAlbums : emptyAlbums);
    }

    public AlbumsAdapter(Context context,
                         ImageDisplayer primaryRepository,
                         ImageDisplayer secondaryRepository,
                         long lastSyncTime,
                         AlbumActionListener listener, ListView listView) {
        this.contentMode = UpdateState.normal;
        this.selectedAlbums = new ArrayList<Album>();
        this.useFirstRenderer = true;
        this.currentTab = AlbumTab.home;
        this.yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        this.dateFormat = new SimpleDateFormat(context.getString(R.string.format_albums_date), Locale.getDefault());
        this.context = context;
        this.primaryRepository = primaryRepository;
        this.secondaryRepository = secondaryRepository;
        this.lastSyncTime = lastSyncTime;
        // Used by addAlbums so that the user's own photo and comment changes are not flagged as
        // new.
        this.currentUserId = GlobalApplication.getInstance().getLocalUser().getUserId();
        this.firstRenderer = new ExpandAlbumsBuilder(this.context,
                this.dateFormat,
                this.primaryRepository,
                this.secondaryRepository, this);
        this.secondRenderer = new CollapseAlbumsBuilder(this.context,
                this.dateFormat,
                this.primaryRepository,
                this.secondaryRepository, this);
        this.listener = listener;
        // listView must be assigned before resetState runs, because resetState builds the section
        // animator around it.
        this.listView = listView;
        resetState();
    }

    /**
     * Unlike reset, this swaps in new maps and a new animator and clears invitedCount, and it does
     * not notify the list.
     */
    private void resetState() {
        filteredAlbums = createSortedMap();
        allAlbums = createSortedMap();
        invitedCount = 0;
        totalCount = 0;

        exposureLogger = new SectionedListAnimator(listView);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // Group 0 has at most one child, the invitation row; the layout id stored as the view id
        // tells whether a recycled view already has this layout.
        if (groupPosition == 0) {
            if (convertView == null
                    || convertView.getId() != R.layout.item_new_invites) {
                convertView = View.inflate(context,
                        R.layout.item_new_invites, null);
                convertView.setId(R.layout.item_new_invites);
            }
            TextView invitedStr = (TextView) convertView.findViewById(R.id.item_new_invites_txt);
            // The invite count is formatted into the resource string and the result is parsed as
            // HTML, so that string may carry markup.
            invitedStr.setText(Html.fromHtml(String.format(context.getString(R.string.there_are_invited_albums), invitedCount)));
            // A tap anywhere on the row goes to onClick and on to listener.onAddClick.
            convertView.setOnClickListener(this);
        } else {
            // The returned view, which may be a fresh one rather than convertView, is the one that
            // gets animated and returned.
            View view = useFirstRenderer ? firstRenderer.getChildView(groupPosition, childPosition, convertView, getActiveAlbums(), getVisibleMap(), contentMode, currentTab, viewOptions)
                    : secondRenderer.getChildView(groupPosition, childPosition, convertView, getActiveAlbums(), getVisibleMap(), contentMode, currentTab, viewOptions);
            exposureLogger.animateSection(groupPosition, childPosition, view);
            convertView = view;
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        if (groupPosition == 0) {
            // Shows one invitation row only when invites exist and the home tab is showing.
            return !hasNoInvites() && currentTab == AlbumTab.home ? 1 : 0;
        } else {
            // Group 1 has no map key; its child count, like the count for each year group, comes
            // from the active renderer.
            return useFirstRenderer ? firstRenderer.getChildCount(groupPosition, getActiveAlbums(), getVisibleMap())
                    : secondRenderer.getChildCount(groupPosition, getActiveAlbums(), getVisibleMap());
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // Two fixed groups come before the map's keys: group 0 for invitations and group 1 with a
        // hidden header.
        return getVisibleMap().size() + 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    // Groups 0 and 1 are fixed; the map's keys start at group position 2.
    public static String getGroupTitle(int groupPosition, SortedMap<String, List<Album>> albumMap) {
        if (groupPosition >= 2) {
            // Copies the keys on every call, so the cost grows with the number of groups; with
            // keys 2024 and 2023, position 3 maps to index 1 and returns "2023".
            return new ArrayList<>(albumMap.keySet()).get(groupPosition - 2);
        } else {
            // Positions 0 and 1 have no title.
            throw new IllegalStateException("check group position");
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        // Group 0 gets the empty header layout; groups 1 and up share group_albums and are
        // recycled by the same id check used for child rows.
        if (groupPosition == 0) {
            if (convertView == null
                    || convertView.getId() != R.layout.group_albums_empty) {
                convertView = View.inflate(context, R.layout.group_albums_empty, null);
                convertView.setId(R.layout.group_albums_empty);
            }
        } else {
            if (convertView == null
                    || convertView.getId() != R.layout.group_albums) {
                convertView = View.inflate(context, R.layout.group_albums, null);
                convertView.setId(R.layout.group_albums);
            }
            TextView groupTitle = (TextView) convertView.findViewById(R.id.group_albums_txt_description);
            String group;

            // Group 1's header is hidden, so its children appear with no title above them.
            if (groupPosition == 1) {
                groupTitle.setVisibility(View.GONE);
                convertView.setVisibility(View.GONE);
            } else {
                group = getGroupTitle(groupPosition, getVisibleMap());

                // The updated group shows no title, and its header is hidden just as it is for an
                // empty key.
                if (TextUtils.equals(group, "updated")) {
                    group = "";
                }
                if (TextUtils.isEmpty(group)) {
                    convertView.setVisibility(View.GONE);
                    groupTitle.setVisibility(View.GONE);
                } else {
                    groupTitle.setText(group);
                    convertView.setVisibility(View.VISIBLE);
                    groupTitle.setVisibility(View.VISIBLE);
                }
            }
        }
        // Reports this group's child count to the animator each time the header is drawn, so the
        // count follows the current tab, mode and renderer.
        exposureLogger.setSectionCount(groupPosition, getChildrenCount(groupPosition));
        return convertView;
    }

    // Keys are sorted in descending order, so the newest year comes first.
    private SortedMap<String, List<Album>> createSortedMap() {
        return new TreeMap<String, List<Album>>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Reverses plain string order: four-digit years sort newest first, and "updated"
                // sorts ahead of any year because letters compare above digits.
                return rhs.compareTo(lhs);
            }
        });
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift as albums are added or removed.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public boolean isEmptyState() {
        // True only when there are no invites, no selected albums on show and no albums received.
        return hasNoInvites() && hasNoAlbums();
    }

    public boolean hasNoAlbums() {
        return getActiveAlbums().isEmpty() && totalCount == 0;
    }

    public boolean hasNoInvites() {
        return invitedCount == 0;
    }

    /**
     * Zeroing totalCount makes the next loadAlbums rebuild everything from scratch, and that
     * rebuild flags changes against the new time.
     */
    public void setLastSyncTime(long lastSyncTime) {
        this.totalCount = 0;
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * Clears both maps in place and redraws, keeping invitedCount, selectedAlbums and the
     * animator; because totalCount becomes zero, the next loadAlbums still calls resetState.
     */
    public void reset() {
        Log2.info(logger, "resetForLoading");

        this.totalCount = 0;
        filteredAlbums.clear();
        allAlbums.clear();
        notifyDataSetChanged();
    }


    public void loadAlbums(AlbumSet albumSet, int offset, AlbumTab tab, UserTag viewOptions) throws ParseException {
        // A load at offset 0 counts as updated content and shows allAlbums; any later offset
        // switches back to normal and shows filteredAlbums.
        contentMode = offset == 0 ? UpdateState.updated : UpdateState.normal;
        currentTab = tab;
        this.viewOptions = viewOptions;
        // Only the first load after a reset takes the invite count; later pages append to the
        // existing maps.
        if (totalCount == 0) {
            Log2.debug(logger, "caculate / init");
            resetState();
            this.invitedCount = albumSet.newInviteCount;
            addAlbums(albumSet);
        } else {
            Log2.debug(logger, "caculate / append");
            addAlbums(albumSet);
        }
    }


    // Flags albums changed by others since the last sync and groups them by year, or under "updated".
    private void addAlbums(AlbumSet albumSet) throws ParseException {
        Log2.debug(logger, "append");
        if (albumSet.albums != null) {
            for (final Album album : albumSet.albums) {
                // An album is accepted only if it is unchanged since creation or if it carries
                // photos; the rest are dropped but still counted in totalCount.
                if (album.created.equals(album.updated) || !album.photos.isEmpty()) {
                    // Every accepted album records the sync time it was judged against.
                    album.lastSeenTime = lastSyncTime;
                    // Example: lastSyncTime 1000, updated 1500 and photoUpdated 1200 by another
                    // user give somethingNew; the same photo change by currentUserId does not, and
                    // the comment check then decides. The flag is only ever set here, never
                    // cleared.
                    if (lastSyncTime > 0L && album.updated.getTime() > lastSyncTime) {
                        if (album.photoUpdated != null && album.photoUpdated.getTime() > lastSyncTime
                                && album.lastPhotoUserId != currentUserId) {
                            album.somethingNew = true;
                        }
                        else if (album.commentUpdated != null && album.commentUpdated.getTime() > lastSyncTime
                                && album.lastCommentUserId != currentUserId) {
                            album.somethingNew = true;
                        }
                    }

                    if (contentMode == UpdateState.normal) {
                        // A date that fails to parse throws out of addAlbums after earlier albums
                        // of this set have already been added and before totalCount is raised.
                        final Date albumDate = TimeUtils.getDateFormat().parse(album.date);
                        // The year is passed through Integer and back, so "2023" stays "2023" and
                        // any leading zeros are dropped.
                        String groupTitle = String.valueOf(Integer.valueOf(yearFormat.format(albumDate)));

                        // On the home tab, an album that is already selected replaces its selected
                        // copy and stays out of filteredAlbums; it still goes into allAlbums
                        // below.
                        if (!updateSelected(album)) {
                            List<Album> albumList;
                            if (filteredAlbums.containsKey(groupTitle)) {
                                albumList = filteredAlbums.get(groupTitle);
                            } else {
                                albumList = new ArrayList<Album>();
                                filteredAlbums.put(groupTitle, albumList);
                            }
                            albumList.add(album);
                        }

                        List<Album> albumList;
                        if (allAlbums.containsKey(groupTitle)) {
                            albumList = allAlbums.get(groupTitle);
                        } else {
                            albumList = new ArrayList<Album>();
                            allAlbums.put(groupTitle, albumList);
                        }
                        albumList.add(album);
                    } else if (contentMode == UpdateState.updated) {

                        if (!updateSelected(album)) {
                            List<Album> albumList;
                            if (filteredAlbums.containsKey("updated")) {
                                albumList = filteredAlbums.get("updated");
                            } else {
                                albumList = new ArrayList<Album>();
                                filteredAlbums.put("updated", albumList);
                            }
                            albumList.add(album);
                        }

                        List<Album> albumList;
                        if (allAlbums.containsKey("updated")) {
                            albumList = allAlbums.get("updated");
                        } else {
                            albumList = new ArrayList<Album>();
                            allAlbums.put("updated", albumList);
                        }
                        albumList.add(album);
                    }
                }
            }

            // Counts the whole set, including the albums skipped above.
            totalCount += albumSet.albums.size();
        }
    }

    /**
     * Swaps the fresh object in for a matching selected album on any tab, but reports a match only
     * on the home tab, which is what keeps it out of filteredAlbums; Iterables.find throws
     * NoSuchElementException when nothing matches.
     */
    private boolean updateSelected(Album album) {
        boolean isIn = false;
        try {
            Album selectedItem = Iterables.find(selectedAlbums, album);
            int position = selectedAlbums.indexOf(selectedItem);
            selectedAlbums.set(position, album);
            isIn = true;
        } catch (NoSuchElementException ignored) {
        }
        return currentTab != AlbumTab.home ? false : isIn;
    }

    /**
     * An album with photoCount 0 simply takes a copy of candidate. Otherwise, candidates that
     * match no existing photo are pushed to the front one by one, so they end up in reverse order
     * ahead of the existing photos: candidate [a, b, c] against existing [b, x], where only b
     * matches, gives [c, a, b, x] and photoCount 4.
     */
    private static void setMembers(Album album, List<Photo> candidate) {
        if (album.photoCount == 0) {
            album.photoCount = candidate.size();
            album.photos = new ArrayList<Photo>(candidate);
        } else {
            LinkedList<Photo> l = new LinkedList<Photo>();
            for (Photo p : candidate)
                if (!Iterables.any(album.photos, p))
                    l.addFirst(p);
            l.addAll(album.photos);
            album.photoCount = l.size();
            album.photos.clear();
            album.photos = new ArrayList<Photo>(l);
        }
    }

    /**
     * Album.withId builds a probe album that serves as the Guava predicate. The selected match and
     * the first match in each map get the photos, so one instance held in several of these places
     * is merged more than once. Returns true if any match was found.
     */
    public boolean updateMembers(long albumId, List<Photo> photos) {
        boolean ret = false;
        Album album = Album.withId(albumId);

        try {
            Album selectedItem = Iterables.find(selectedAlbums, album);
            setMembers(selectedItem, photos);
            ret = true;
        } catch (NoSuchElementException ignored) {
        }

        for (Entry<String, List<Album>> entry : filteredAlbums.entrySet()) {
            try {
                Album o = Iterables.find(entry.getValue(), album);
                setMembers(o, photos);
                ret = true;
                break;
            } catch (NoSuchElementException ignored) {
            }
        }
        for (Entry<String, List<Album>> entry : allAlbums.entrySet()) {
            try {
                Album o = Iterables.find(entry.getValue(), album);
                setMembers(o, photos);
                ret = true;
                break;
            } catch (NoSuchElementException ignored) {
            }
        }
        return ret;
    }

    /**
     * Refuses an album that matches one already selected and returns false; it does not touch the
     * maps or notify the list.
     */
    public boolean addSelected(Album album) {
        if (Iterables.any(selectedAlbums, album))
            return false;
        selectedAlbums.add(album);
        return true;
    }

    /**
     * Drops the first match from selectedAlbums and from each map, removing a group key once its
     * list is empty. Breaking right after the change stops the entry-set loop from going on over a
     * modified map. Once both maps are empty, reset clears the count and redraws.
     */
    public boolean removeAlbum(Album album) {
        boolean ret = false;

        try {
            Album selectedItem = Iterables.find(selectedAlbums, album);
            int position = selectedAlbums.indexOf(selectedItem);
            selectedAlbums.remove(position);
            ret = true;
        } catch (NoSuchElementException ignored) {
        }

        for (Entry<String, List<Album>> entry : filteredAlbums.entrySet()) {
            try {
                Album o = Iterables.find(entry.getValue(), album);
                entry.getValue().remove(o);
                if (entry.getValue().isEmpty())
                    filteredAlbums.remove(entry.getKey());
                ret = true;
                break;
            } catch (NoSuchElementException ignored) {
            }
        }
        for (Entry<String, List<Album>> entry : allAlbums.entrySet()) {
            try {
                Album o = Iterables.find(entry.getValue(), album);
                entry.getValue().remove(o);
                if (entry.getValue().isEmpty())
                    allAlbums.remove(entry.getKey());
                ret = true;
                break;
            } catch (NoSuchElementException ignored) {
            }
        }
        if (ret && filteredAlbums.isEmpty() && allAlbums.isEmpty())
            reset();
        return ret;

    }

    /**
     * Same as removeAlbum but leaves selectedAlbums alone, so a selected album stays selected.
     */
    public boolean removeAlbumFromAll(Album album) {
        boolean ret = false;

        for (Entry<String, List<Album>> entry : filteredAlbums.entrySet()) {
            try {
                Album o = Iterables.find(entry.getValue(), album);
                entry.getValue().remove(o);
                if (entry.getValue().isEmpty())
                    filteredAlbums.remove(entry.getKey());
                ret = true;
                break;
            } catch (NoSuchElementException ignored) {
            }
        }
        for (Entry<String, List<Album>> entry : allAlbums.entrySet()) {
            try {
                Album o = Iterables.find(entry.getValue(), album);
                entry.getValue().remove(o);
                if (entry.getValue().isEmpty())
                    allAlbums.remove(entry.getKey());
                ret = true;
                break;
            } catch (NoSuchElementException ignored) {
            }
        }
        if (ret && filteredAlbums.isEmpty() && allAlbums.isEmpty())
            reset();

        return ret;
    }

    /**
     * Puts the given object in place of each match, copying somethingNew and lastSeenTime from the
     * old entry so the flag set by addAlbums survives a refresh. The argument itself is modified,
     * and that one object ends up in every place it replaced.
     */
    public boolean updateAlbum(Album album) {
        boolean ret = false;

        try {
            Album selectedItem = Iterables.find(selectedAlbums, album);
            int position = selectedAlbums.indexOf(selectedItem);
            album.somethingNew = selectedItem.somethingNew;
            album.lastSeenTime = selectedItem.lastSeenTime;
            selectedAlbums.set(position, album);
            ret = true;
        } catch (NoSuchElementException ignored) {
        }

        for (Entry<String, List<Album>> entry : filteredAlbums.entrySet()) {
            try {
                Album o = Iterables.find(entry.getValue(), album);
                final int position = entry.getValue().indexOf(o);
                album.somethingNew = o.somethingNew;
                album.lastSeenTime = o.lastSeenTime;
                entry.getValue().set(position, album);
                ret = true;
                break;
            } catch (NoSuchElementException ignored) {
            }
        }
        for (Entry<String, List<Album>> entry : allAlbums.entrySet()) {
            try {
                Album o = Iterables.find(entry.getValue(), album);
                int position = entry.getValue().indexOf(o);
                album.somethingNew = o.somethingNew;
                album.lastSeenTime = o.lastSeenTime;
                entry.getValue().set(position, album);
                ret = true;
                break;
            } catch (NoSuchElementException ignored) {
            }
        }
        return ret;
    }

    /**
     * Takes effect at the next request for a child count or view; the list is not notified here.
     */
    public void setUseFirstRenderer(boolean b) {
        this.useFirstRenderer = b;
    }

    @Override
    public void onClick(View v) {
        listener.onAddClick();
    }

    /**
     * Renderer callback that forwards the adapter's stored instance, checking selected albums
     * before the visible map, instead of the argument; an album found in neither place is ignored.
     */
    @Override
    public void onSelect(Album album) {
        try {
            Album selectedItem = Iterables.find(selectedAlbums, album);
            listener.selectAlbum(selectedItem);
            return;
        } catch (NoSuchElementException ignored) {
        }
        for (Entry<String, List<Album>> entry : getVisibleMap().entrySet()) {
            try {
                Album selectedItem = Iterables.find(entry.getValue(), album);
                listener.selectAlbum(selectedItem);
                return;
            } catch (NoSuchElementException ignored) {
            }
        }
    }

    /**
     * Mirrors onSelect for deselection, with the same lookup order.
     */
    @Override
    public void onDeselect(Album album) {
        try {
            Album selectedItem = Iterables.find(selectedAlbums, album);
            listener.deselectAlbum(selectedItem);
            return;
        } catch (NoSuchElementException ignored) {
        }
        for (Entry<String, List<Album>> entry : getVisibleMap().entrySet()) {
            try {
                Album selectedItem = Iterables.find(entry.getValue(), album);
                listener.deselectAlbum(selectedItem);
                return;
            } catch (NoSuchElementException ignored) {
            }
        }
    }
}
