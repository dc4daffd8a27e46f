/*
 * Backs an expandable list for choosing people to add to an album, with three fixed groups in enum
 * order: album (current participants, read-only), then suggest and ex (checkable candidates).
 * populate fills the master groups map from the Participant lists and a map of friends, removing
 * each matched friend so nobody appears twice. getChildView then picks a layout and holder per
 * group. getFilter swaps visibleGroups for a per-group filtered copy, and every position-based
 * getter reads visibleGroups, while getSelectedItems and the album member count read the
 * unfiltered groups.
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

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.kakao.album.R;
import com.kakao.album.account.KakaoUser;
import com.kakao.album.image.ImageDisplayer;
import com.kakao.album.model2.Participant;
import com.kakao.album.model2.ParticipantItem;
import com.kakao.album.model2.User;
import com.kakao.album.ui.albums.AddUserToAlbumAdapter.UserItem.Role;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;
import com.kakao.text.core.NameSortKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;

public final class AddUserToAlbumAdapter extends BaseExpandableListAdapter implements Filterable{

	private static final Logger log = Logger.getLogger("AddUserToAlbumAdpater");
	private final Context context;

	private final ImageDisplayer dataSource;
	private final boolean showCheckbox;

	/**
	 * Master data: one list per Group, created up front so groups.get never returns null.
	 */
	private final Map<Group, List<UserItem>> groups = createGroupMap();
	/**
	 * The same map as groups until a filter publishes a filtered copy.
	 */
	private Map<Group, List<UserItem>> visibleGroups = groups;

	/**
	 * EnumMap iterates in Group declaration order, matching the ordinal mapping in
	 * Group.fromPosition.
	 */
	private static Map<Group, List<UserItem>> createGroupMap() {

		Map<Group, List<UserItem>> groups = new EnumMap<Group, List<UserItem>>(Group.class);
		for (Group group : Group.values()) {
			groups.put(group, new ArrayList<UserItem>());
		}
		return groups;
	}

	public AddUserToAlbumAdapter(Context context, ImageDisplayer dataSource, boolean showCheckbox) {
		this.context = context;
		this.dataSource = dataSource;
		this.showCheckbox = showCheckbox;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return itemAt(groupPosition, childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are only positions within a group, which is why hasStableIds reports false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
		ViewGroup parent) {

		final Group group = Group.fromPosition(groupPosition);
		final UserItem item = itemAt(groupPosition, childPosition);
		UserHolder holder;

		if (group == Group.album) {

			// The layout resource id is stored as the view id to tell which row type a recycled
			// view holds; a view of the other type is inflated anew instead of reused.
			if (convertView == null || convertView.getId() != R.layout.item_user_inviting) {
				convertView = View.inflate(context, R.layout.item_user_inviting, null);
				convertView.setId(R.layout.item_user_inviting);
				convertView.setTag(new InvitingHolder(convertView));
			}

			final InvitingHolder itemHolder = (InvitingHolder)convertView.getTag();
			holder = itemHolder;
			// Invited rows show the invite status marker, and the owner's name gets its own
			// colour.
			if (item.group.equals(Role.invited)) {
				itemHolder.inviteStatus.setVisibility(View.VISIBLE);
			} else {
				itemHolder.inviteStatus.setVisibility(View.GONE);
			}

			if (item.group.equals(Role.owner)) {
				itemHolder.nameText.setTextColor(context.getResources().getColor(R.color.text_4b5ebb));
			} else {
				itemHolder.nameText.setTextColor(context.getResources().getColor(R.color.text_black));
			}

		} else {
			if (convertView == null || convertView.getId() != R.layout.item_user_checkable) {
				convertView = View.inflate(context, R.layout.item_user_checkable, null);
				convertView.setId(R.layout.item_user_checkable);
				final CheckableHolder checkableHolder = new CheckableHolder(convertView);
				checkableHolder.checkBox.setChecked(true);
				convertView.setTag(checkableHolder);
			}

			final CheckableHolder checkableHolder = (CheckableHolder)convertView.getTag();
			holder = checkableHolder;
			if (item.selected) {
				checkableHolder.checkBox.setChecked(true);
			} else {
				checkableHolder.checkBox.setChecked(false);
			}
			
			// The app-user icon is hidden only for ex rows without an id; suggest rows always show
			// it.
			if (!item.hasId && group != Group.suggest) {

				checkableHolder.appUserIcon.setVisibility(View.GONE);
			} else {

				checkableHolder.appUserIcon.setVisibility(View.VISIBLE);
			}
			
			// Suggest rows get a blue background and divider, ex rows gray ones.
			if (group == Group.suggest) {

				convertView.setBackgroundResource(R.color.background_blue_d3ddef);
				checkableHolder.divider.setBackgroundResource(R.color.list_line_blue );
			} else {
				
				convertView.setBackgroundResource(R.color.background_gray );
				checkableHolder.divider.setBackgroundResource(R.color.list_line );
			}
			
		}

		holder.nameText.setText(item.nickname);
		holder.picture.setVisibility(View.VISIBLE);
		// Image loading is delegated to the ImageDisplayer given to the constructor.
		dataSource.display(item.imageUrl, holder.picture);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Group group = Group.fromPosition(groupPosition);
		return visibleGroups.get(group).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return visibleGroups.get(Group.fromPosition(groupPosition));
	}

	@Override
	public int getGroupCount() {
		// Always three, since both the master map and filtered maps hold every Group; empty groups
		// are hidden through their header instead.
		return visibleGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.group_header, null);
		}
		
		final TextView title = (TextView)convertView.findViewById(R.id.group_header_txt_description);
		
		final Group group = Group.fromPosition(groupPosition);
		
		// An empty group keeps its header row but shows no title and a transparent background.
		if (visibleGroups.get(group).isEmpty()) {
			title.setVisibility(View.GONE);
			convertView.setBackgroundColor(0);
		} else {
			
			title.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.drawable.bg_categorybar);
		}
		
		if (group == Group.album) {

			String fmt = context.getResources().getString(R.string.member_with_count);
			// Counts the unfiltered album list, so the number stays the same during a search.
			title.setText(String.format(fmt, groups.get(Group.album).size()));
		} else if (group == Group.suggest) {

			title.setText(R.string.text_user_to_suggest);
		} else {

			title.setText(R.string.text_kakao_friends);
		}
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private UserItem itemAt(int groupPosition, int childPosition) {
		return visibleGroups.get(Group.fromPosition(groupPosition)).get(childPosition);
	}

	/**
	 * Returns null for album rows, which cannot be selected.
	 */
	public UserItem getSelectableItem(int groupPosition, int childPosition) {
		return Group.fromPosition(groupPosition).equals(Group.album) ? null :
			visibleGroups.get(Group.fromPosition(groupPosition)).get(childPosition);
	}

	/**
	 * Reads the unfiltered suggest and ex lists, so checked items hidden by the current filter are
	 * still returned, then sorts them with UserItem.compareTo.
	 */
	public List<UserItem> getSelectedItems() {
		List<UserItem> m = new ArrayList<UserItem>();

		final List<UserItem> suggest = groups.get(Group.suggest);
		final List<UserItem> others = groups.get(Group.ex);

		for (UserItem item : suggest) {
			if (item.selected) {
				m.add(item);
			}
		}
	
		for (UserItem item : others) {
			if (item.selected) {
				m.add(item);
			}
		}
		
		Collections.sort(m);
		return m;

	}

	/**
	 * Appends to the existing lists without clearing them, and removes matched entries from the
	 * caller's users map as it goes.
	 */
	public void populate(final Participant participants, Map<Long, KakaoUser> users, final User localUser,
		final User owner, boolean showOthers) {
		
		List<UserItem> albumUserList = new ArrayList<UserItem>();

		if (participants.album != null) {

			// The owner is added first and the local user second, each only if found in
			// participants.album; a missing one is logged and skipped.
			try {
				final ParticipantItem selfParticipantFromClient =
					Iterables.find(participants.album, new Predicate<ParticipantItem>() {
						@Override
						public boolean apply(final ParticipantItem input) {
							return owner.id == input.user.id;
						}
					});
				groups.get(Group.album).add(new UserItem(selfParticipantFromClient, Role.owner));
			} catch (NoSuchElementException e) {
				Log2.warn(log, "not found owner : " + owner);
			}

			// When the local user is the owner, the single owner entry covers both.
			if (owner.id != localUser.id) {
				try {
					final ParticipantItem selfParticipantFromClient =
						Iterables.find(participants.album, new Predicate<ParticipantItem>() {
							@Override
							public boolean apply(final ParticipantItem input) {
								return localUser.id == input.user.id;
							}
						});

					groups.get(Group.album).add(new UserItem(selfParticipantFromClient, Role.member));
				} catch (NoSuchElementException e) {
					Log2.warn(log, "not found localuer : " + localUser);
				}
			}

			// Other participants go into albumUserList, which is sorted before being appended, so
			// owner and local user stay on top; every album participant is removed from users by
			// serviceUserId.
			for (final ParticipantItem participant : participants.album) {

				if (participant.user.id != localUser.id && participant.user.id != owner.id) {
					albumUserList.add(new UserItem(participant, Role.member));
				}

				if (users.containsKey(Long.valueOf(participant.user.serviceUserId))) {
					users.remove(Long.valueOf(participant.user.serviceUserId));
				}

			}
		}

		if (participants.invite != null) {
			
			final Set<Long> keySet = users.keySet();
			
			for (final ParticipantItem participant : participants.invite) {

				// Invitees with an app account are listed from their participant data; others are
				// matched to a friend by hashedTalkUserId and listed from that friend's data.
				if (participant.appUser) {
					albumUserList.add(new UserItem(participant, Role.invited));

					if (users.containsKey(Long.valueOf(participant.user.serviceUserId))) {
						users.remove(Long.valueOf(participant.user.serviceUserId));
					}

				} else {

					for (Long userId : keySet ) {
						KakaoUser user = users.get(userId);
					
						if (participant.hashedTalkUserId.equals(user.hashedTalkUserId)) {
							albumUserList.add(new UserItem(users.get(user.userId)));
							
							users.remove(user.userId);
							// The loop stops right after the removal, so the key-set iterator is
							// never advanced over the changed map.
							break;
						}
					}
				}
			}
		}

		if (participants.suggest != null) {

			for (final ParticipantItem participant : participants.suggest) {

				// Suggested users start unchecked and take Role.selected.
				UserItem userItem = new UserItem(participant, Role.selected, (byte) 0);
				groups.get(Group.suggest).add(userItem);

				if (users.containsKey(Long.valueOf(participant.user.serviceUserId))) {
					users.remove(Long.valueOf(participant.user.serviceUserId));
				}
			}
		}

		final List<UserItem> filteredUsers = new ArrayList<UserItem>();

		for (final KakaoUser user : users.values()) {

			// Leftover friends become ex candidates; a userId above zero sets hasId, which shows
			// the app-user icon.
			filteredUsers.add(new UserItem(user, user.userId > 0));
		}

		Collections.sort(albumUserList);

		groups.get(Group.album).addAll(albumUserList);
		Collections.sort(groups.get(Group.suggest));

		Collections.sort(filteredUsers);

		// When showOthers is false the leftover friends are built and sorted but not shown.
		if (showOthers) {
			groups.get(Group.ex).addAll(filteredUsers);
		}
	}

	private enum Group {
		album, suggest, ex;

		/**
		 * Treats the list's group position as the enum ordinal; a position of 3 or more throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static Group fromPosition(int position) {
			return values()[position];
		}
	}

	static class UserHolder {

		public final ImageView picture;
		public final TextView nameText;

		public UserHolder(final View view) {
			picture = (ImageView)view.findViewById(R.id.item_user_img_picture);
			nameText = (TextView)view.findViewById(R.id.item_user_txt_name);
		}
	}

	/**
	 * An inner class so it can read the adapter's showCheckbox when each row is inflated.
	 */
	final class CheckableHolder extends UserHolder {

		public final CheckBox checkBox;
		public final ImageView appUserIcon;
		public final View divider;

		public CheckableHolder(View view) {
			super(view);
			checkBox = (CheckBox)view.findViewById(R.id.item_user_checkbox_select);
			appUserIcon = (ImageView)view.findViewById(R.id.item_user_image_app_user);

			if (AddUserToAlbumAdapter.this.showCheckbox) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
			}
			
			divider = view.findViewById(R.id.list_line_top);
		}
	}

	final class InvitingHolder extends UserHolder {

		public final View inviteStatus;

		public InvitingHolder(View view) {
			super(view);
			inviteStatus = view.findViewById(R.id.item_user_invite_status);
		}
	}

	public static final class UserItem implements Comparable<UserItem> {

		/**
		 * Declaration order matters: compareTo sorts by ordinal first, so members come before
		 * invited users in albumUserList.
		 */
		public enum Role {
			member, owner, invited, selected, none,
		}

		public long id;
		public String key;

		@JsonIgnore
		public boolean selected;

		@JsonIgnore
		public String imageUrl;

		@JsonIgnore
		public Role group;

		@JsonIgnore
		public String nickname;

		@JsonIgnore
		public boolean hasId;

		/**
		 * Sorts by Role ordinal first, then by the NameSortKey.sortIndex of the nickname, and by
		 * plain String order when both indices are equal. Example: two members whose names share
		 * an index compare alphabetically, while a member always precedes an invited user.
		 */
		@Override
		public int compareTo(UserItem o) {

			final int myIndex = NameSortKey.sortIndex(nickname);
			final int otherIndex = NameSortKey.sortIndex(o.nickname);
			if (group != o.group) {
				return group.ordinal() - o.group.ordinal();
			} else if (myIndex == otherIndex) {
				return nickname.compareTo(o.nickname);
			} else {
				return myIndex - otherIndex;
			}
		}

		// 특별하게 참여자. 
		public UserItem(ParticipantItem model, Role group) {
			final User user = model.user;
			imageUrl = user.profileImageUrl;
			nickname = user.nickname;
			this.group = group;

			// Without a serviceUserId, id stays 0 and hasId false.
			if (user.serviceUserId != null) {
				this.id = Long.valueOf(user.serviceUserId);
				this.hasId = true;
			}
			key = model.hashedTalkUserId;
		}

		// 특별하게 친구. 
		public UserItem(KakaoUser item, boolean hasId) {
			this.id = item.userId;
			this.key = item.hashedTalkUserId;
			this.imageUrl = item.profileImageUrl;
			this.nickname = item.nickname;
			this.group = Role.none;
			this.hasId = hasId;
		}

		// 특별하게 suggest user. 
		public UserItem(ParticipantItem model, Role group, byte selectDummy) {
			// selectDummy only tells this overload apart; the item starts unchecked.
			this(model, group);
			selected = false;
		}

		// 특별하게 invited 유저. 
		public UserItem(KakaoUser user) {
			this.id = user.userId;
			this.key = user.hashedTalkUserId;
			this.imageUrl = user.profileImageUrl;
			this.nickname = user.nickname;
			this.group = Role.invited;
			this.hasId = false;
		}

	}

	public Filter getFilter() {

		return new Filter() {

			@Override
			@SuppressLint("DefaultLocale")
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults fr = new FilterResults();
				// A null or empty constraint restores the unfiltered groups; otherwise each group
				// is filtered into a fresh map, leaving groups unchanged.
				if (constraint != null && constraint.length() != 0) {
					Map<Group, List<UserItem>> filterkedGroups = createGroupMap();

					String filterString = constraint.toString().toLowerCase();

					for (Map.Entry<Group, List<UserItem>> entry : groups.entrySet()) {
						List<UserItem> unfiltered = entry.getValue();
						List<UserItem> filtered = filterkedGroups.get(entry.getKey());
						for (UserItem user : unfiltered) {
							// A name passes if NameSortKey.matches accepts the raw constraint, or
							// else by the lowercase check below.
							if(NameSortKey.matches(user.nickname, constraint.toString())) {
								filtered.add(user);
							} else if(user.nickname.toLowerCase().contains(filterString)) { // plain case-insensitive substring match
								filtered.add(user);
							}
						}
					}
					fr.count = filterkedGroups.size();
					fr.values = filterkedGroups;
				} else {
					fr.count = groups.size();
					fr.values = AddUserToAlbumAdapter.this.groups;
				}
				return fr;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// From here on every position-based getter reads the filtered lists.
				visibleGroups = (Map<Group, List<UserItem>>)results.values;
				notifyDataSetChanged();
			}
		};
	}
}
