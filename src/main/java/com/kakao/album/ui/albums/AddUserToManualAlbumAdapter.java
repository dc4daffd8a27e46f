/*
 * Shows users in three fixed sections of an expandable list and tracks which ones are checked.
 * setUsers sorts users into the complete section map allGroups. The filter builds a new section
 * map of matching users, and publishResults swaps it in as visibleGroups, which every view and
 * count method reads. Filtered maps hold the same UserItem objects as allGroups, so a checked flag
 * changed while filtered stays set. getCheckedItems reads allGroups, so it ignores the current
 * filter.
 */
package com.kakao.album.ui.albums;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.kakao.album.R;
import com.kakao.album.account.KakaoUser;
import com.kakao.album.image.ImageDisplayer;
import com.kakao.common.log.Logger;
import com.kakao.text.core.NameSortKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class AddUserToManualAlbumAdapter extends BaseExpandableListAdapter implements Filterable {
    protected static final Logger LOG = Logger.getLogger("AddUserToManualAlbumAdapter");
    private final ImageDisplayer imageLoader;
    /**
     * The complete, unfiltered user lists. They are filled by setUsers and never replaced, so
     * getCheckedItems and the empty-query filter always see every item.
     */
    private final Map<Section, List<UserItem>> allGroups = createGroupMap();
    private final Context context;
    /**
     * Starts as the same map as allGroups. publishResults replaces it with a filter result, and an
     * empty query points it back at allGroups.
     */
    private Map<Section, List<UserItem>> visibleGroups = allGroups;

    public AddUserToManualAlbumAdapter(Context context, ImageDisplayer imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /**
     * EnumMap iterates in enum ordinal order, so group positions 0, 1 and 2 match
     * Section.fromPosition. Every section gets an empty list, so later get calls never return
     * null.
     */
    private static Map<Section, List<UserItem>> createGroupMap() {
        Map<Section, List<UserItem>> map = new EnumMap(Section.class);
        for (Section section : Section.values()) {
            map.put(section, new ArrayList());
        }
        return map;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        return getItem(groupPosition, childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Ids are positions within the visible group, so they change after filtering; hasStableIds
        // returns false to match.
        return (long) childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.item_user_checkable, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        Section section = Section.fromPosition(groupPosition);
        UserItem userItem = getItem(groupPosition, childPosition);
        KakaoUser user = userItem.user;
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // A recycled row may still show the mark from another user, so it is reset for every bind.
        holder.appUserMark.setVisibility(View.GONE);
        // Example: userId 42 shows the mark, while userId 0 or a negative id hides it.
        if (user.userId > 0) {
            holder.appUserMark.setVisibility(View.VISIBLE);
        } else {
            holder.appUserMark.setVisibility(View.GONE);
        }
        // The suggested and favorite sections use blue row and line colours; the kakao section
        // uses gray.
        if (section.equals(Section.suggested) || section.equals(Section.favorite)) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.background_blue_d3ddef));
            holder.lineTop.setBackgroundColor(context.getResources().getColor(R.color.list_line_blue));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.background_gray));
            holder.lineTop.setBackgroundColor(context.getResources().getColor(R.color.list_line));
        }
        holder.name.setText(user.nickname);
        // Overrides the checked state that ViewHolder sets on a new row, so recycled rows show
        // this item's state.
        holder.checkBox.setChecked(userItem.checked);
        imageLoader.display(user.profileImageUrl, holder.picture);
        return convertView;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        return ((List) this.visibleGroups.get(Section.fromPosition(groupPosition))).size();
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return this.visibleGroups.get(Section.fromPosition(groupPosition));
    }

    @Override
    public final int getGroupCount() {
        // Always 3, because createGroupMap fills every section and filtering keeps all keys even
        // when lists are empty.
        return this.visibleGroups.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.group_header, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.group_header_txt_description);
        Section section = Section.fromPosition(groupPosition);
        // An empty section keeps its group row, but hides the header text and clears the
        // background to colour 0, which is fully transparent.
        if (((List) this.visibleGroups.get(section)).isEmpty()) {
            textView.setVisibility(View.GONE);
            convertView.setBackgroundColor(0);
        } else {
            textView.setVisibility(View.VISIBLE);
            convertView.setBackgroundResource(R.drawable.bg_categorybar);
        }
        if (section == Section.suggested) {
            textView.setText(R.string.text_user_to_suggest);
        } else if (section == Section.favorite) {
            textView.setText(R.string.user_to_favorite);
        } else {
            textView.setText(R.string.text_kakao_friends);
        }
        return convertView;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private UserItem getItem(int groupPosition, int childPosition) {
        return (UserItem) ((List) this.visibleGroups.get(Section.fromPosition(groupPosition))).get(childPosition);
    }

    /**
     * Same lookup as getItem, for callers outside the adapter. A position past the group's list
     * throws IndexOutOfBoundsException.
     */
    public final UserItem getItemAt(int groupPosition, int childPosition) {
        return (UserItem) ((List) this.visibleGroups.get(Section.fromPosition(groupPosition))).get(childPosition);
    }

    /**
     * Collects checked items section by section from allGroups, then re-sorts the whole list. The
     * result is in name order, not section order.
     */
    public final List<UserItem> getCheckedItems() {
        List<UserItem> list = new ArrayList();
        List<UserItem> suggestedUsers = (List) this.allGroups.get(Section.suggested);
        List<UserItem> favorites = (List) this.allGroups.get(Section.favorite);
        List<UserItem> others = (List) this.allGroups.get(Section.kakao);
        for (UserItem userItem : suggestedUsers) {
            if (userItem.checked) {
                list.add(userItem);
            }
        }
        for (UserItem userItem : favorites) {
            if (userItem.checked) {
                list.add(userItem);
            }
        }
        for (UserItem userItem : others) {
            if (userItem.checked) {
                list.add(userItem);
            }
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Each call appends to the existing section lists and keeps earlier items. A user found in
     * friendList goes to the suggested section. A user found only in favoriteList goes to
     * favorite, and every other user goes to kakao. Matching is by user id, and an item starts
     * checked when the user is in suggestList. Each batch is sorted before it is appended.
     */
    public final void setUsers(Collection<KakaoUser> sources, List<KakaoUser> favoriteList, List<KakaoUser> suggestList, List<KakaoUser> friendList) {
        List<UserItem> reco = new ArrayList();
        List<UserItem> favorite = new ArrayList();
        List<UserItem> others = new ArrayList();
        for (KakaoUser user : sources) {
            boolean isSuggestedUser = Iterables.any(suggestList, KakaoUser.sameUserId(user));
            boolean isKakaoFriend = Iterables.any(friendList, KakaoUser.sameUserId(user));
            if (isKakaoFriend) {
                reco.add(new UserItem(user, isSuggestedUser));
            } else if (Iterables.any(favoriteList, KakaoUser.sameUserId(user))) {
                favorite.add(new UserItem(user, isSuggestedUser));
            } else {
                others.add(new UserItem(user, isSuggestedUser));
            }
        }
        Collections.sort(reco);
        Collections.sort(favorite);
        Collections.sort(others);
        this.allGroups.get(Section.suggested).addAll(reco);
        this.allGroups.get(Section.favorite).addAll(favorite);
        this.allGroups.get(Section.kakao).addAll(others);
    }

    @Override
    public final Filter getFilter() {
        return new Filter() {
            @Override
            @SuppressLint({"DefaultLocale"})
            protected final FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                if (charSequence == null || charSequence.length() == 0) {
                    // count is the number of sections, not the number of users. The unfiltered
                    // case returns allGroups itself rather than a copy.
                    results.count = AddUserToManualAlbumAdapter.this.allGroups.size();
                    results.values = AddUserToManualAlbumAdapter.this.allGroups;
                } else {
                    Map<Section, List<UserItem>> filteredGroupMap = AddUserToManualAlbumAdapter.createGroupMap();
                    // Lower-cased once for the substring check; NameSortKey.matches gets the query
                    // unchanged.
                    String query = charSequence.toString().toLowerCase();
                    for (Map.Entry<Section, List<UserItem>> entry : filteredGroupMap.entrySet()) {
                        List<UserItem> fullList = (List) AddUserToManualAlbumAdapter.this.allGroups.get(entry.getKey());
                        List<UserItem> filteredList = (List) entry.getValue();
                        // Walks each full list in its stored order, so filtered lists keep the
                        // same sort order. Example: query "Ann" becomes "ann", which matches the
                        // nickname "Joanne" through the lower-case contains check.
                        for (UserItem userItem : fullList) {
                            if (NameSortKey.matches(userItem.user.nickname, charSequence.toString())) {
                                filteredList.add(userItem);
                            } else if (userItem.user.nickname.toLowerCase().contains(query)) {
                                filteredList.add(userItem);
                            }
                        }
                    }
                    // As in the empty case, this is always 3, the number of sections.
                    results.count = filteredGroupMap.size();
                    results.values = filteredGroupMap;
                }
                return results;
            }

            @Override
            protected final void publishResults(CharSequence constraint, FilterResults results) {
                // Runs after performFiltering and replaces the map every view and count method
                // reads. notifyDataSetChanged then makes the list rebind.
                AddUserToManualAlbumAdapter.this.visibleGroups = (Map) results.values;
                AddUserToManualAlbumAdapter.this.notifyDataSetChanged();
            }
        };
    }

    /**
     * Holds a user and its checked flag. The same instance is shared between allGroups and any
     * filtered map, so toggling checked affects both views.
     */
    public static final class UserItem implements Comparable {
        public final KakaoUser user;
        public boolean checked;

        @Override
        public final int compareTo(Object other) {
            UserItem that = (UserItem) other;
            // Orders first by NameSortKey.sortIndex and only compares nickname strings when both
            // indexes are equal. Example: indexes 3 and 5 give -2, so this item sorts first
            // whatever the nicknames are.
            int lNameindex = NameSortKey.sortIndex(this.user.nickname);
            int rNameIndex = NameSortKey.sortIndex(that.user.nickname);
            if (lNameindex == rNameIndex) {
                return this.user.nickname.compareTo(that.user.nickname);
            }
            // Subtraction gives the sign the sort needs, because both values come from the same
            // sortIndex call.
            return lNameindex - rNameIndex;
        }

        public UserItem(KakaoUser user, boolean checked) {
            this.user = user;
            this.checked = checked;
        }
    }

    /**
     * Caches the row's child views in the view tag so recycled rows skip findViewById.
     */
    final class ViewHolder {
        public final ImageView appUserMark;
        public final CheckBox checkBox;
        public final TextView name;
        public final ImageView picture;
        public final View lineTop;

        public ViewHolder(View view) {
            this.picture = (ImageView) view.findViewById(R.id.item_user_img_picture);
            this.name = (TextView) view.findViewById(R.id.item_user_txt_name);
            this.checkBox = (CheckBox) view.findViewById(R.id.item_user_checkbox_select);
            this.appUserMark = (ImageView) view.findViewById(R.id.item_user_image_app_user);
            this.checkBox.setChecked(true);
            this.lineTop = view.findViewById(R.id.list_line_top);
        }
    }

    private enum Section {
        suggested,
        favorite,
        kakao;

        /**
         * Maps a group position to the enum constant with that ordinal; a position outside 0 to 2
         * throws ArrayIndexOutOfBoundsException.
         */
        public static Section fromPosition(int position) {
            return values()[position];
        }
    }
}
