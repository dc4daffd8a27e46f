/*
 * Builds the app's side menu: a header with the user's profile and settings button above an
 * expandable list with three groups. The groups are album boxes (after fixed Home and Favorites
 * rows), one row holding a grid of stamps, and albums grouped by user. Menu data comes from one
 * server request run through BaseTask and is copied into three lists that both adapters read. A
 * SelectionState records which row is highlighted. Clicks update it and post MenuEvents on the
 * default EventBus, while bus events coming in rename or remove boxes, reset the selection, or
 * mark the menu for a reload on the next onResume. The host must be a RootActivity, and the list
 * is only wired up in onActivityCreated, after the view exists.
 */
package com.kakao.album.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.event.InvalidateEvent;
import com.kakao.album.event.MenuEvents;
import com.kakao.album.model.EmptyHolders;
import com.kakao.album.model.EventHolders;
import com.kakao.album.model.IndexHolder;
import com.kakao.album.model2.AlbumBox;
import com.kakao.album.model2.ByUser;
import com.kakao.album.model2.MenuData;
import com.kakao.album.model2.UserTag;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.activity.AlbumBoxActivity;
import com.kakao.album.ui.activity.ProfileActivity;
import com.kakao.album.ui.activity.RootActivity;
import com.kakao.album.ui.activity.SettingsActivity;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * One instance is the click listener for the profile area, settings button, sort button and edit
 * button, the child-click listener for the expandable list, and the item-click listener for the
 * stamp grid.
 */
public final class SideMenuFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener {

    protected static final Logger logger = Logger.getLogger("SideMenuFragment");

    /**
     * Set in onAttach and used only as the owner passed to BaseTask in loadMenuData.
     */
    private RootActivity rootActivity;
    private ImageView profileImage;
    private TextView usernameText;
    private ImageButton settingsButton;
    private ExpandableListView listView;

    /**
     * Feeds the stamp GridView inside group 1 from stampItems; a cell is highlighted when the
     * selection type is 1 and the selection position equals the cell index.
     */
    private BaseAdapter stampAdapter = new BaseAdapter() {
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                // The size is fixed from dimensions only when a cell is first inflated; recycled
                // cells keep those layout params.
                view = View.inflate(getActivity(), R.layout.side_menu_item_stamp_subitem, null);
                ViewGroup.LayoutParams params = new AbsListView.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.w_side_stamp),
                        getResources().getDimensionPixelSize(R.dimen.h_side_stamp));
                view.setLayoutParams(params);
            }

            UserTag userTag = stampItems.get(position);
            // The layout's root view must be an ImageView, since the recycled view itself is cast
            // and used as the stamp image.
            ImageView stampImg = (ImageView) view;
            GlobalApplication.getInstance().getCacheService().getStampDisplayer().display(
                    userTag.imageMap.sidebar, stampImg);

            // setBackgroundResource can replace a view's padding with the padding of the new
            // drawable, so the current padding is saved here and restored after the background is
            // chosen.
            int left = stampImg.getPaddingLeft();
            int right = stampImg.getPaddingRight();
            int top = stampImg.getPaddingTop();
            int bottom = stampImg.getPaddingBottom();
            if (selection.getSelectionType() == 1 && selection.getSelectionPosition() == position) {
                stampImg.setBackgroundResource(R.drawable.side_stampbg);
            } else {
                stampImg.setBackgroundResource(android.R.color.transparent);
            }
            stampImg.setPadding(left, top, right, bottom);
            return view;
        }

        @Override
        public int getCount() {
            return stampItems.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; onItemClick reads stampItems by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    };

    /**
     * Three fixed groups: 0 is Home, Favorites and the album boxes, 1 is a single row holding the
     * whole stamp grid, and 2 is one row per user. Row views are recycled across groups, so each
     * bind resets everything it may have changed.
     */
    private BaseExpandableListAdapter groupAdapter = new BaseExpandableListAdapter() {
        @Override
        public int getGroupCount() {
            return 3;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == 0) {
                // Two fixed rows come before the boxes, so child c shows stamps.get(c - 2); with 3
                // boxes the group has 5 children.
                return stamps.size() + 2;
            } else if (groupPosition == 1) {
                // All stamps share one child row, which holds the grid, and the row is dropped
                // when there are none.
                return stampItems.isEmpty() ? 0 : 1;
            } else {
                return albumsByUsers.size();
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every child reports id 0, which works only because hasStableIds returns false.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            if (view == null) {
                view = View.inflate(getActivity(), R.layout.side_menu_group_header, null);
            }

            TextView txtDescription  = (TextView) view.findViewById(R.id.group_side_menu_header_txt_description);
            View editBtn = view.findViewById(R.id.group_side_menu_header_btn_edit_albumbox);
            // Hidden first because a recycled header may come from group 0, where the button was
            // shown.
            editBtn.setVisibility(View.GONE);
            // Used as a flag: nonzero shows the header, 0 hides it. Group 0's header is always
            // shown; groups 1 and 2 hide theirs when their list is empty.
            int visibility = 0;
            String textString;
            if (groupPosition == 0) {
                textString = getString(R.string.my_albumbox);
                visibility = 1;
                editBtn.setVisibility(View.VISIBLE);
                editBtn.setOnClickListener(SideMenuFragment.this);
            } else if (groupPosition == 1) {
                visibility = stampItems.isEmpty() ? 0 : 1;
                textString = getString(R.string.sort_by_stamp);
            } else {
                visibility = albumsByUsers.isEmpty() ? 0 : 1;
                textString = getString(R.string.album_by_users);
            }
            txtDescription.setText(textString);
            txtDescription.setVisibility(visibility != 0 ? View.VISIBLE : View.GONE);
            // The whole header view is hidden too, not just its text, so an empty group leaves no
            // title bar.
            view.setVisibility(visibility != 0 ? View.VISIBLE : View.GONE);
            if (visibility != 0) {
                view.setBackgroundResource(R.drawable.side_bg_title);
            } else {
                view.setBackgroundResource(android.R.color.transparent);
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            if (groupPosition == 0) {
                if (childPosition == 0) {
                    // The view id is set to the layout resource id to mark which layout a recycled
                    // view came from; a view from another layout is discarded and a new one is
                    // inflated with its holder stored as the tag.
                    if (view == null || view.getId() != R.layout.side_menu_item_home) {
                        view = View.inflate(getActivity(), R.layout.side_menu_item_home, null);
                        view.setId(R.layout.side_menu_item_home);
                        view.setTag(new HomeHolder(view));
                    }
                } else {
                    if (view == null || view.getId() != R.layout.side_menu_item_albumbox) {
                        view = View.inflate(getActivity(), R.layout.side_menu_item_albumbox, null);
                        view.setId(R.layout.side_menu_item_albumbox);
                        view.setTag(new AlbumBoxHolder(view));
                    }
                }
            } else if (groupPosition == 1) {
                if (view == null || view.getId() != R.layout.side_menu_item_stamp) {
                    view = View.inflate(getActivity(), R.layout.side_menu_item_stamp, null);
                    view.setId(R.layout.side_menu_item_stamp);
                    StampHolder holder = new StampHolder(view);
                    // The width matches the parent and the height wraps for now; the real height
                    // is set on every bind below.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    holder.stampGrid.setLayoutParams(params);
                    view.setTag(holder);
                }
            } else {
                if (view == null || view.getId() != R.layout.side_menu_item_byuser) {
                    view = View.inflate(getActivity(), R.layout.side_menu_item_byuser, null);
                    view.setId(R.layout.side_menu_item_byuser);
                    view.setTag(new ByUserHolder(view));
                }
            }

            if (groupPosition == 0) {
                if (childPosition == 0) {
                    HomeHolder holder = (HomeHolder) view.getTag();
                    // Sort mode 0 shows sort_updated and any other mode shows sort_normal, the
                    // same order as the items in the sort dialog built in onClick.
                    if (GlobalApplication.getInstance().getLocalUser().getSortMode() == 0) {
                        holder.sortText.setText(R.string.sort_updated);
                    } else {
                        holder.sortText.setText(R.string.sort_normal);
                    }
                    holder.sortButton.setOnClickListener(SideMenuFragment.this);
                    // The sort button of the Home row is drawn checked when the selection is type
                    // 0, position 0.
                    if (selection.selectionType == 0 && selection.selectionPosition == childPosition) {
                        holder.sortButton.setBackgroundResource(R.drawable.selector_btn_side_menu_list_checked);
                    } else {
                        holder.sortButton.setBackgroundResource(R.drawable.selector_btn_side_menu_list);
                    }
                } else if (childPosition == 1) {
                    AlbumBoxHolder holder = (AlbumBoxHolder) view.getTag();
                    // Made visible again first because a recycled row may still be invisible from
                    // a zero count.
                    holder.countText.setVisibility(View.VISIBLE);
                    holder.nameText.setText(R.string.favorite_album);
                    // INVISIBLE rather than GONE, so the row keeps the space where the count would
                    // be.
                    if (favoriteCount == 0) {
                        holder.countText.setVisibility(View.INVISIBLE);
                    } else {
                        holder.countText.setText(String.valueOf(favoriteCount));
                    }
                } else {
                    // Skips the Home and Favorites rows, matching the + 2 in getChildrenCount.
                    AlbumBox stamp = stamps.get(childPosition - 2);
                    AlbumBoxHolder holder = (AlbumBoxHolder) view.getTag();
                    holder.countText.setVisibility(View.VISIBLE);
                    holder.nameText.setText(stamp.boxName);
                    if (stamp.boxCount == 0) {
                        holder.countText.setVisibility(View.INVISIBLE);
                    } else {
                        holder.countText.setText(String.valueOf(stamp.boxCount));
                    }
                }
            } else if (groupPosition == 1) {
                StampHolder holder = (StampHolder) view.getTag();
                // Columns = (screen width - w_side_behind) / (w_side_stamp + m_normal_small),
                // using integer division; for example a width of 720 with 120, 100 and 10 gives
                // 600 / 110 = 5 columns. Rows round up: 12 stamps give 12 / 5 = 2 plus 1 for the
                // remainder of 2, so 3 rows.
                Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                int maxWidth = metrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.w_side_behind);
                Log2.debug(logger, "==== > width : " + maxWidth);
                int stampWidth = getResources().getDimensionPixelOffset(R.dimen.w_side_stamp) + getResources().getDimensionPixelOffset(R.dimen.m_normal_small);
                int column = maxWidth / stampWidth;
                Log2.debug(logger, "==== > col count : " + column);
                int row = stampItems.size() / column + (stampItems.size() % column > 0 ? 1 : 0);
                Log2.debug(logger, "==== > row count : " + row);
                // Height = rows + rows * h_side_stamp + 2 * m_normal_small + (m_normal_small / 2)
                // * (2 * rows - 1); with 3 rows, h_side_stamp 100 and m_normal_small 10 this gives
                // 3 + 300 + 20 + 5 * 5 = 348.
                int maxHeight = row + getResources().getDimensionPixelOffset(R.dimen.h_side_stamp) * row
                        + getResources().getDimensionPixelOffset(R.dimen.m_normal_small) * 2
                        + (getResources().getDimensionPixelOffset(R.dimen.m_normal_small) / 2) * (row * 2 - 1);
                Log2.debug(logger, "==== > height : " + maxHeight);

                // The grid sits inside the list, so it is given the full height of all its rows
                holder.stampGrid.getLayoutParams().height = maxHeight;
                holder.stampGrid.setNumColumns(column);
                // The shared stampAdapter is attached again on every bind, so a recycled grid
                // always shows the current stampItems.
                holder.stampGrid.setAdapter(stampAdapter);
                holder.stampGrid.setOnItemClickListener(SideMenuFragment.this);
            } else {
                ByUser byUser = albumsByUsers.get(childPosition);
                ByUserHolder holder = (ByUserHolder) view.getTag();
                holder.nameText.setText(byUser.user.nickname);
                holder.countText.setText(String.valueOf(byUser.albumCount));
                GlobalApplication.getInstance().getCacheService().getUserDisplayer().display(
                        byUser.user.profileImageUrl, holder.profileImage);
            }
            // Saved for the same reason as in stampAdapter: the background change below can reset
            // padding.
            int paddingLeft = view.getPaddingLeft();
            int paddingRight = view.getPaddingRight();
            int paddingTop = view.getPaddingTop();
            int paddingBottom = view.getPaddingBottom();
            // The stamp row always uses the plain top style; selection inside it is shown per cell
            // by stampAdapter.
            if (groupPosition == 1) {
                view.setBackgroundResource(R.drawable.selector_cell_side_menu_item_top);
            } else {
                // Groups 0 and 2 are checked when the selection type equals the group and the
                // position equals the child. Child 0 uses the top variant of each style.
                if (selection.getSelectionType() == groupPosition && selection.getSelectionPosition() == childPosition) {
                    if (childPosition == 0) {
                        view.setBackgroundResource(R.drawable.selector_cell_side_menu_checked_item_top);
                    } else {
                        view.setBackgroundResource(R.drawable.selector_cell_side_menu_checked_item);
                    }
                } else {
                    if (childPosition == 0) {
                        view.setBackgroundResource(R.drawable.selector_cell_side_menu_item_top);
                    } else {
                        view.setBackgroundResource(R.drawable.selector_cell_side_menu_item);
                    }
                }
            }
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child returns true so that onChildClick is called for them.
            return true;
        }

        // Holders cache the views found in a row; each is stored as the row's tag when the row is
        // inflated.
        final class ByUserHolder {
            public TextView nameText;
            public ImageView profileImage;
            public TextView countText;

            public ByUserHolder(View view) {
                this.nameText = (TextView) view.findViewById(R.id.item_side_menu_byuser_txt_name);
                this.profileImage = (ImageView) view.findViewById(R.id.item_side_menu_byuser_img_profile);
                this.countText = (TextView) view.findViewById(R.id.item_side_menu_byuser_txt_count);
            }
        }

        final class StampHolder {
            public GridView stampGrid;

            public StampHolder(View view) {
                this.stampGrid = (GridView) view.findViewById(R.id.side_menu_item_stamps);
            }
        }

        final class AlbumBoxHolder {
            public TextView nameText;
            public TextView countText;

            public AlbumBoxHolder(View view) {
                this.nameText = (TextView) view.findViewById(R.id.item_side_menu_albumbox_txt_name);
                this.countText = (TextView) view.findViewById(R.id.item_side_menu_albumbox_txt_count);
            }
        }

        final class HomeHolder {
            public View sortButton;
            public TextView sortText;

            public HomeHolder(View view) {
                this.sortButton = view.findViewById(R.id.item_side_menu_home_btn_sort_option);
                this.sortText = (TextView) view.findViewById(R.id.item_side_menu_home_txt_sort_option);

                // The sort button is made non-focusable so that it does not take focus from its
                // list row, and the row keeps receiving child clicks while the button handles its
                // own clicks.
                this.sortButton.setFocusable(false);
                this.sortButton.setFocusableInTouchMode(false);
            }
        }
    };

    /**
     * Album boxes of group 0. They are replaced in applyMenuData and changed in place by the
     * AlbumWrapper and ItemWrapper events.
     */
    private List<AlbumBox> stamps = new ArrayList<AlbumBox>();
    private List<ByUser> albumsByUsers = new ArrayList<ByUser>();
    /**
     * User tags shown as cells in the stamp grid; grid index equals list index.
     */
    private List<UserTag> stampItems = new ArrayList<UserTag>();
    private int favoriteCount;
    /**
     * Set by the EmptyBox and EmptyMarker events; the next onResume clears it and reloads from the
     * server instead of only redrawing.
     */
    private boolean pendingRefresh = false;
    /**
     * Read by both adapters while drawing. Type 0 means group 0, type 1 means the stamp grid and
     * type 2 means the users group. Position is the child index, or the grid index for type 1.
     */
    public SelectionState selection = new SelectionState();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a RootActivity because loadMenuData passes it to BaseTask.
        if (!(activity instanceof RootActivity)) {
            throw new IllegalStateException(logger + " must be attached to a RootActivity.");
        }
        this.rootActivity = (RootActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(logger, "+++ onCreateView");
        return inflater.inflate(R.layout.side_menu_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log2.debug(logger, "+++ onActivityCreated");
        this.listView = (ExpandableListView) getView().findViewById(R.id.side_menu_list);

        View headerView = View.inflate(getActivity(), R.layout.side_menu_header, null);
        profileImage = (ImageView) headerView.findViewById(R.id.header_side_menu_img_user_profile);
        usernameText = (TextView) headerView.findViewById(R.id.header_side_menu_txt_username);
        settingsButton = (ImageButton) headerView.findViewById(R.id.header_side_menu_btn_setting);
        settingsButton.setOnClickListener(this);
        headerView.findViewById(R.id.header_side_menu_layout_profile).setOnClickListener(SideMenuFragment.this);
        // The header is added before setAdapter, which older Android versions require. Passing
        // false as the last argument keeps the header from being selected.
        listView.addHeaderView(headerView, null, false);
        this.listView.setAdapter(this.groupAdapter);
        // Returning true consumes every group click, so groups never collapse; refreshMenu keeps
        // them all expanded.
        this.listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true;
            }
        });
        this.listView.setOnChildClickListener(this);
        // Registered here and unregistered in onDestroyView, so bus events arrive only while the
        // list view exists.
        EventBus.getDefault().register(this);
        bindHeader();
        // The load is asynchronous; refreshMenu and notifyAdapters draw the current lists right
        // away, and the result redraws them later.
        loadMenuData();
        refreshMenu();
        notifyAdapters();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(logger, "Logger.et(Tag, \"onOpened\");");
        // A pending refresh means data may have changed elsewhere, so the server data is fetched
        // again; otherwise only the list is redrawn and the settings icon updated.
        if (pendingRefresh) {
            pendingRefresh = false;
            loadMenuData();
        } else {
            refreshMenu();
        }
    }

    private void bindHeader() {
        GlobalApplication.getInstance().getCacheService().getUserDisplayer().display(
                GlobalApplication.getInstance().getLocalUser().getProfileImageUrl(), profileImage);
        usernameText.setText(GlobalApplication.getInstance().getLocalUser().getNickname());
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Runs the menu request through BaseTask. A failed request is logged and yields null, and
     * onSuccess ignores null, so the menu keeps its previous contents.
     */
    public void loadMenuData() {
        final BaseTask<MenuData> task = new BaseTask<MenuData>(rootActivity, new BaseTask.SilentTask<MenuData>() {

            @Override
            public MenuData execute() throws Exception {
                MenuData obj = null;
                try {
                    obj = GlobalApplication.getInstance().getApiService().requestWithArgs(
                            AppConfig.mainUrl, MenuData.class, null);
                } catch (Exception e) {
                    Log2.error(logger, e);
                }
                return obj;
            }

            @Override
            public void onSuccess(MenuData result) {
                if (result != null) {
                    applyMenuData(result);
                    notifyAdapters();
                }
            }
        });
        task.execute();
    }

    /**
     * Replaces all three lists, stores the favorite count and posts the summary index on the bus.
     * If an album box was selected, it is found again with the stored entry as the Guava predicate
     * and its position is updated. For example, a box that moves to index 3 gets selection
     * position 5. If no box matches, the selection is left as it was.
     */
    protected void applyMenuData(MenuData menuData) {
        stamps.clear();
        stamps.addAll(menuData.albumBoxes);
        albumsByUsers.clear();
        albumsByUsers.addAll(menuData.byUsers);
        stampItems.clear();
        stampItems.addAll(menuData.userTags);
        favoriteCount = menuData.summary.favoriteCount;
        EventBus.getDefault().post(IndexHolder.IndexValue.of(menuData.summary.index));
        if (selection.getSelectionType() == 0) {
            if (selection.getSelectionEntry() != null) {
                try {
                    AlbumBox foundStamp = Iterables.find(stamps, selection.getSelectionEntry());
                    int position = stamps.indexOf(foundStamp);
                    selection.setSelectionWithEntry(0, position + 2, foundStamp);
                } catch (NoSuchElementException e) {
                }
            }
        }
        refreshMenu();
    }

    /**
     * Notifies the group adapter, expands every group again, and shows the settings icon with its
     * "new" mark when the local user has a new app version or a new notice.
     */
    private void refreshMenu() {
        groupAdapter.notifyDataSetChanged();
        for (int i = 0; i < groupAdapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
        if (GlobalApplication.getInstance().getLocalUser().isNewAppVersion()
                || GlobalApplication.getInstance().getLocalUser().isNewAppNotice()) {
            settingsButton.setImageResource(R.drawable.side_icon_edit_new);
        } else {
            settingsButton.setImageResource(R.drawable.side_icon_edit);
        }
    }

    /**
     * Only the header's profile image and nickname are rebound.
     */
    public void onEventMainThread(InvalidateEvent holder) {
        bindHeader();
    }

    /**
     * The reload is deferred to the next onResume.
     */
    public void onEventMainThread(EventHolders.EmptyBox holder) {
        pendingRefresh = true;
    }

    public void onEventMainThread(EventHolders.EmptyMarker holder) {
        pendingRefresh = true;
    }

    /**
     * Finds the box that matches the event's album and copies its new name; other fields are left
     * unchanged.
     */
    public void onEventMainThread(EventHolders.AlbumWrapper holder) {
        AlbumBox album = holder.getAlbum();
        try {
            AlbumBox foundStamp = Iterables.find(stamps, album);
            foundStamp.boxName = album.boxName;
            groupAdapter.notifyDataSetChanged();
        } catch (NoSuchElementException e) {
        }
    }

    /**
     * The index is taken before removal so it can be compared with the selection. If the removed
     * box was the selected one (position index + 2), the selection goes back to Home.
     */
    public void onEventMainThread(EventHolders.ItemWrapper holder) {
        try {
            AlbumBox album = holder.getItem();
            AlbumBox foundStamp = Iterables.find(stamps, album);
            int position = stamps.indexOf(foundStamp);
            stamps.remove(foundStamp);
            groupAdapter.notifyDataSetChanged();
            if (selection.getSelectionType() == 0 && selection.getSelectionPosition() == position + 2) {
                clearSelection();
            }
        } catch (NoSuchElementException e) {
        }
    }

    /**
     * Creating an album sends the menu back to Home.
     */
    public void onEventMainThread(AlbumEvents.Create holder) {
        clearSelection();
    }

    /**
     * Unlike clearSelection, this resets the selection and posts OnClickHome without redrawing the
     * adapters.
     */
    public void onEventMainThread(EmptyHolders.BackPressed holder) {
        selection.setSelection(0, 0);
        EventBus.getDefault().post(MenuEvents.OnClickHome.create());
    }

    /**
     * Selects Home (type 0, position 0), redraws, and posts OnClickHome so listeners show the home
     * view.
     */
    private void clearSelection() {
        selection.setSelection(0, 0);
        notifyAdapters();
        EventBus.getDefault().post(MenuEvents.OnClickHome.create());
    }

    /**
     * Dispatches on the clicked view's id. The sort dialog preselects the current sort mode as its
     * checked item, and SortOptionListener handles the choice.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.header_side_menu_layout_profile) {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (v.getId() == R.id.header_side_menu_btn_setting) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (v.getId() == R.id.item_side_menu_home_btn_sort_option) {
            CharSequence[] items = {getString(R.string.sort_updated), getString(R.string.sort_normal)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.sort_comment);
            builder.setSingleChoiceItems(items, GlobalApplication.getInstance().getLocalUser().getSortMode(), new SortOptionListener(this));
            AlertDialog dlg = builder.create();
            dlg.show();
        } else if (v.getId() == R.id.group_side_menu_header_btn_edit_albumbox) {
            Intent intent = new Intent(getActivity(), AlbumBoxActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("forEdit", true);
            startActivity(intent);
        }
    }

    /**
     * Skipped when the fragment has no view, for example when a load finishes after the view has
     * been destroyed.
     */
    public void notifyAdapters() {
        if (getView() != null) {
            groupAdapter.notifyDataSetChanged();
            stampAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only groups 0 and 2 are handled here; the stamp row's cells are handled by onItemClick.
     * Returning false leaves the click to the list's default handling.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        if (groupPosition == 0) {
            if (childPosition == 0) {
                clearSelection();
            } else {
                if (childPosition == 1) {
                    EventBus.getDefault().post(MenuEvents.OnClickFavoriteAlbum.create());
                    selection.setSelection(0, 1);
                } else {
                    AlbumBox stamp = stamps.get(childPosition - 2);
                    EventBus.getDefault().post(MenuEvents.OnClickAlbumbox.of(stamp));
                    // The box is stored with the selection so applyMenuData can find it again
                    // after a reload changes its position.
                    selection.setSelectionWithEntry(groupPosition, childPosition, stamp);
                }
            }
            notifyAdapters();
        } else if (groupPosition == 2) {
            ByUser albumsByUser = albumsByUsers.get(childPosition);
            EventBus.getDefault().post(MenuEvents.OnClickByUser.of(albumsByUser));
            selection.setSelection(groupPosition, childPosition);
            notifyAdapters();
        }
        return false;
    }

    /**
     * The position is the grid cell index, which is also the index into stampItems.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        UserTag item = stampItems.get(position);
        selection.setSelection(1, position);
        notifyAdapters();
        EventBus.getDefault().post(MenuEvents.OnClickTag.of(item));
    }

    /**
     * Current highlighted row. The entry is set only for a selected album box; setSelection always
     * clears it.
     */
    final class SelectionState {
        private int selectionType = 0;
        private int selectionPosition = 0;
        private AlbumBox selectionEntry = null;

        public int getSelectionType() {
            return selectionType;
        }

        public int getSelectionPosition() {
            return selectionPosition;
        }

        public AlbumBox getSelectionEntry() {
            return selectionEntry;
        }

        public void setSelection(int type, int position) {
            selectionType = type;
            selectionPosition = position;
            selectionEntry = null;
        }

        public void setSelectionWithEntry(int type, int position, AlbumBox entry) {
            selectionType = type;
            selectionPosition = position;
            selectionEntry = entry;
        }
    }
}
