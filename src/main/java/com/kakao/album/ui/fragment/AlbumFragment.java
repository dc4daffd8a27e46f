/*
 * Shows one album as a header above a grid of photos, and lets the user open, save, like, delete
 * or set the main photo from any grid cell. The album comes in through the fragment arguments.
 * loadAlbum fetches a fresh copy in a BaseTask and posts an AlbumEvents.Update. This fragment's
 * own EventBus handler then copies the photos into the shared list that PhotoGridAdapter reads,
 * and calls showContent to rebind the header and grid. Other events only set needsReload, which
 * onResume consumes, and the handlers run only between onActivityCreated and onDestroyView.
 */
package com.kakao.album.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Iterables;
import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.api.ApiHttpException;
import com.kakao.album.api.ErrorCode;
import com.kakao.album.referrer.ReferrerExtractor;
import com.kakao.album.api.request.MainPhotoRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Upload;
import com.kakao.album.image.ImageDisplayer;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model.Events;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model.PhotoSources;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.LikeUser;
import com.kakao.album.model2.MainPhoto;
import com.kakao.album.model2.Photo;
import com.kakao.album.model2.Photos;
import com.kakao.album.model2.UserTag;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.ListItemAnimator;
import com.kakao.album.ui.activity.PhotosActivity;
import com.kakao.album.ui.activity.SelectStampActivity;
import com.kakao.album.ui.base.BaseFragment;
import com.kakao.album.util.ImageDownloader;
import com.kakao.album.util.LocaleUtils;
import com.kakao.album.util.NotificationUtils;
import com.kakao.album.util.PhotoComparators;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * Clicks on the favorite and tag layouts in the tag header come back to onClick, while every grid
 * cell installs its own click and long-press listeners in getView.
 */
public final class AlbumFragment extends BaseFragment implements View.OnClickListener {
    protected static final Logger LOG = Logger.getLogger("AlbumFragment");
    /**
     * Backing list for the grid adapter, which keeps this same instance; it is final and is only
     * cleared and refilled, so the adapter sees each change after notifyDataSetChanged.
     */
    private final LinkedList<Photo> photos = new LinkedList<Photo>();

    /**
     * Current album; it is replaced by each matching Update event, and the header, the grid click
     * handlers and the long-press tasks read it and change its fields in place.
     */
    Album album;

    private PhotoGridAdapter photoAdapter;
    private View albumHeaderView;
    /**
     * Empty spacer that is attached to the list only when the photo rows are too short to fill it;
     * getView sizes it while binding row 0.
     */
    private View footerView;
    /**
     * Added to the list before albumHeaderView, so it is list position 0 and the album header is
     * position 1.
     */
    private View tagHeaderView;

    /**
     * Set when an event marks the album stale; onResume clears it and reloads, and onCreateView
     * sets it so the first resume always loads.
     */
    private boolean needsReload;

    /**
     * Keeps loadAlbum from starting overlapping requests; cleared by showContent, by onResume and
     * when the task reports an error.
     */
    private boolean loading;
    /**
     * Taken from the launching intent's isPush extra; a push launch hides the up arrow.
     */
    private boolean fromPush = false;
    private View rootLayout;
    /**
     * Set by a stamp-type Update so that showContent scrolls the tag header out of view after the
     * redraw; the delayed scroll clears it again.
     */
    private boolean stampUpdated = false;

    /**
     * Photos updated later than this time get the new badge; a value of 0 turns the badge off for
     * every photo.
     */
    private long lastSeenTime;


    /**
     * Both the album and its lastSeenTime go into the arguments, so lastSeenTime keeps its value
     * from creation even after album is replaced by fresher copies.
     */
    public static AlbumFragment newInstance(Album album) {
        AlbumFragment fragment = new AlbumFragment();
        Bundle args = new Bundle();
        args.putParcelable("album", album);
        args.putLong("lastSeenTime", album.lastSeenTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_album, container, false);

        setHasOptionsMenu(true);
        setMenuVisibility(true);

        rootLayout = root.findViewById(R.id.layout_root);
        rootLayout.setVisibility(View.INVISIBLE);


        // A single space keeps the action bar title blank.
        getBaseActivity().setTitle(" ");

        album = getArguments().getParcelable("album");
        lastSeenTime = getArguments().getLong("lastSeenTime", 0);
        fromPush = getActivity().getIntent().getBooleanExtra("isPush", false);
        boolean fromNotice = getActivity().getIntent().getBooleanExtra("from_notice", false);
        getBaseActivity().getSupportActionBar().setDisplayShowHomeEnabled(false);
        getBaseActivity().getSupportActionBar().setDisplayUseLogoEnabled(false);

        // A push launch hides the up arrow and opens the comment panel only when the push carries
        // new_comment. A notice launch always opens the panel and leaves the up arrow unchanged. A
        // normal launch shows the up arrow.
        if (fromPush) {
            getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            if (getActivity().getIntent().getBooleanExtra("new_comment", false)) {
                showAlbumPanel();
            }
        } else if (fromNotice) {
            showAlbumPanel();
        } else {
            getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final ListView listPhotos = (ListView) root.findViewById(R.id.album_list_photos);
        tagHeaderView = View.inflate(getActivity(), R.layout.header_album_tag, null);
        listPhotos.addHeaderView(tagHeaderView, null, false);

        albumHeaderView = View.inflate(getActivity(), R.layout.header_album, null);
        listPhotos.addHeaderView(albumHeaderView, null, false);
        // Inflated here but attached by getView only when the rows leave empty space.
        footerView = View.inflate(getActivity(), R.layout.footer_album_empty, null);

        // The adapter receives the shared photos list itself, which stays empty until the first
        // Update event fills it.
        photoAdapter = new PhotoGridAdapter(getActivity().getApplicationContext(), photos, getRepository(), listPhotos);
        listPhotos.setAdapter(photoAdapter);
        needsReload = true;

        root.findViewById(R.id.header_album_tag_layout_favorite).setOnClickListener(this);
        root.findViewById(R.id.header_album_tag_layout_tag).setOnClickListener(this);

        return root;
    }

    /**
     * Slides AlbumCommentFragment in from the top into the album_panel container, then invalidates
     * the options menu so that it is rebuilt.
     */
    private void showAlbumPanel() {
        FragmentManager fragmentManager = getBaseActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_in_from_top, R.anim.anim_activity_stay);
        transaction.add(R.id.album_panel, AlbumCommentFragment.newInstance(album), null);
        transaction.commit();
        getBaseActivity().supportInvalidateOptionsMenu();

    }

    @Override
    public final void onResume() {
        // Each resume records the screen event but loads only when needsReload is set. The adapter
        // is always refreshed, so badges and counts changed while the screen was away are redrawn.
        super.onResume();
        tracker.addEvent("A.Album.SCR");
        if (needsReload) {
            needsReload = false;
            loadAlbum();
        }
        loading = false;
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the album in the background and hands the result back through an Update event
     * instead of drawing it here. A call made while a load is running is ignored, and no task
     * starts when the fragment has no activity.
     */
    final void loadAlbum() {
        if (loading) {
            Log2.debug(LOG, "already loading");
            return;
        }
        loading = true;
        if (getBaseActivity() == null) {
            Log2.warn(LOG, "detach view");
        } else {

            new BaseTask<Void>(getBaseActivity(), new BaseTask.FullTask() {

                @Override
                public final Void execute() throws Exception {

                    try {
                        // Referrer values from the launching intent are sent as query params; a
                        // null result becomes an empty map so that photoSort can still be added.
                        Map<String, String> params = ReferrerExtractor.extractReferrer(getActivity().getIntent());
                        if (params == null) {
                            params = new HashMap<String, String>();
                        }
                        // The server is asked for photoSort=updated, but the list is then sorted
                        // again locally by the album's own photoSort property, so that property
                        // decides the final order.
                        params.put("photoSort", "updated");
                        album = getAlbumSession().getByIdWithParams(Album.class, album.id, params);
                        Collections.sort(album.photos, PhotoComparators.comparatorFor(album.properties.photoSort));
                    } catch (ApiHttpException e) {
                        // Only a 404 with the album_not_found code posts NotFound. Every
                        // ApiHttpException is rethrown, so BaseTask still treats it as a failure.
                        if (e.getStatus() == HttpStatus.NOT_FOUND && e.getErrorCode() == ErrorCode.album_not_found) {
                            EventBus.getDefault().post(AlbumEvents.NotFound.of(album));
                        }
                        throw e;
                    }
                    return null;
                }

                @Override
                public final void onSuccess(Object result) {
                    // The result is not drawn here. The Update event returns to
                    // onEventMainThread(AlbumEvents.Update), which copies the photos and calls
                    // showContent. Position 1 is the album header, and offset -1 scrolls the tag
                    // header above it out of view.
                    EventBus.getDefault().post(AlbumEvents.Update.of(album));
                    ListView listView = (ListView) rootLayout.findViewById(R.id.album_list_photos);
                    listView.setSelectionFromTop(1, -1);

                }

                @Override
                public boolean shouldShowError() {
                    loading = false;
                    return super.shouldShowError();
                }
            }).execute();
        }
    }

    /**
     * Final step after every load or local change: shows the root, rebinds the header and
     * refreshes the grid.
     */
    private void showContent() {
        loading = false;
        rootLayout.setVisibility(View.VISIBLE);
        bindHeader();
        photoAdapter.notifyDataSetChanged();
        if (stampUpdated) {
            // Waits 300 ms after the refresh, then scrolls so the album header at position 1 is at
            // the top and the tag header is out of view.
            new Handler().postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              ListView listView = (ListView) rootLayout.findViewById(R.id.album_list_photos);
                                              listView.setSelectionFromTop(1, -1);
                                              stampUpdated = false;
                                          }
                                      }
                    , 300
            );

        }
    }

    /**
     * Rebinds every header view from album. It hides the stamp row and all tag images first, so
     * tags from an earlier bind do not stay on screen.
     */
    protected final void bindHeader() {
        final List<ImageView> imageTags = Arrays.asList((ImageView) getView().findViewById(R.id.header_album_img_tag_1), (ImageView) getView().findViewById(R.id.header_album_img_tag_2), (ImageView) getView().findViewById(R.id.header_album_img_tag_3));
        getView().findViewById(R.id.header_album_layout_stamps).setVisibility(View.GONE);
        for (ImageView tag : imageTags) {
            tag.setVisibility(View.GONE);
        }

        if (album.userTags != null && album.userTags.size() > 0) {
            // At most three tags are shown, one per ImageView; with five user tags only the first
            // three appear, each loaded from its albumList image through the cache repository.
            int tagCount = Math.min(album.userTags.size(), imageTags.size());
            if (tagCount > 0) {
                getView().findViewById(R.id.header_album_layout_stamps).setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < tagCount; i++) {
                final UserTag tag = album.userTags.get(i);
                final ImageView imageTag = imageTags.get(i);
                imageTags.get(i).setVisibility(View.VISIBLE);
                getCacheRepository().display(tag.imageMap.albumList, imageTag);
            }
        }

        TextView titleView = (TextView) getView().findViewById(R.id.header_album_title_text_title);
        TextView dateView = (TextView) getView().findViewById(R.id.header_album_title_text_date);
        dateView.setText(TimeUtils.reformatDate(getString(R.string.text_format_album_date_title), album.date));
        dateView.setVisibility(View.VISIBLE);
        // setTextSize(float) takes sp, so each pixel dimension is divided by scaledDensity; for
        // example 36 px at scaledDensity 3.0 becomes 12 sp, which renders as 36 px again.
        final float scale = getResources().getDisplayMetrics().scaledDensity;

        // An untitled album shows its date as the title in the larger size and hides the separate
        // date line, so the date does not appear twice.
        if (album.title == null || TextUtils.isEmpty(album.title)) {
            titleView.setText(TimeUtils.reformatDate(getString(R.string.text_format_album_date_title), album.date));
            titleView.setTextSize(getResources().getDimension(R.dimen.t_0_large) / scale);
            dateView.setVisibility(View.GONE);
        } else {
            titleView.setText(album.title);
            titleView.setTextSize(getResources().getDimension(R.dimen.t_0) / scale);
        }


        TextView descriptionView = (TextView) getView().findViewById(R.id.header_album_text_description);
        TextView albumboxView = (TextView) getView().findViewById(R.id.header_album_text_albumbox_type1);
        TextView albumboxLongView = (TextView) getView().findViewById(R.id.header_album_text_albumbox_type2);
        View lineView = getView().findViewById(R.id.header_album_line_description);
        String locations = album.locations;
        StringBuilder formatted = new StringBuilder();
        // Builds the description from the user count (only when above one, followed by a comma),
        // the photo count, an extra s in overseas locales when there are several photos, and the
        // locations after two spaces.
        if (album.userCount > 1) {
            formatted.append(String.format(getString(R.string.format_albums_users), album.userCount)).append(", ");
        }
        formatted.append(String.format(getString(R.string.format_albums_photos), album.photoCount));
        if (album.photoCount > 1 && LocaleUtils.isOverseasLocale(getActivity())) {
            formatted.append("s");
        }
        if (locations != null && !TextUtils.isEmpty(locations)) {
            formatted.append("  ").append(locations);
        }
        String des = formatted.toString();
        // The album box name stays on the same line only if the description, three spaces and the
        // box name, measured at the t_4 size, fit in the screen width less 80 px. On a 1080 px
        // screen the text must measure under 1000 px; otherwise the name moves to the second view
        // and the divider is hidden.
        if (album.albumBox != null) {

            String albumbox = album.albumBox.boxName;
            Paint textPaint = new Paint();
            textPaint.setTextSize((int) getResources().getDimension(R.dimen.t_4));
            float textLength = textPaint.measureText(des + "   " + albumbox);
            int width = getResources().getDisplayMetrics().widthPixels;
            descriptionView.setText(des);

            if (width - 40 * 2 > textLength) {
                albumboxView.setText(albumbox);
                albumboxView.setVisibility(View.VISIBLE);
                albumboxLongView.setVisibility(View.GONE);
                lineView.setVisibility(View.VISIBLE);
            } else {
                albumboxLongView.setText(albumbox);
                albumboxView.setVisibility(View.GONE);
                albumboxLongView.setVisibility(View.VISIBLE);
                lineView.setVisibility(View.GONE);
            }

        } else {
            albumboxView.setVisibility(View.GONE);
            albumboxLongView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
            descriptionView.setText(des);
        }
        ImageView favoriteImg = ((ImageView) getView().findViewById(R.id.header_album_tag_img_favorite));
        // The bookmark icon follows the local favorite flag, which onClick flips after a
        // successful server call.
        if (album.favorite) {
            favoriteImg.setImageResource(R.drawable.album_icon_bookmark_on);
        } else {
            favoriteImg.setImageResource(R.drawable.album_icon_bookmark_off);
        }

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        // Registers for EventBus here and onDestroyView unregisters, so events posted while the
        // view is gone do not reach this fragment.
        super.onActivityCreated(savedInstanceState);
        Log2.debug(LOG, "calling loadAlbums at onActivityCreated");
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public final String getScreenName() {
        return "A.Album";
    }

    @Override
    public final boolean isTrackingEnabled() {
        return true;
    }

    /**
     * Compares the album id with the id of the event's photo and, on a match, marks the album
     * stale; the reload waits for the next onResume.
     */
    public final void onEventMainThread(Events.DeleteEvent event) {
        if (album.id == event.getPhoto().id) {
            Log2.info(LOG, "onEvent AlbumEvents.Reload");
            needsReload = true;
        }
    }

    /**
     * A photo source event for a file in this album marks it stale for the next onResume.
     */
    public final void onEventMainThread(PhotoSources.Source event) {
        if (album.id == event.getFile().albumId) {
            Log2.info(LOG, "onEvent PhotoEvents.IEvent");
            needsReload = true;
        }
    }

    /**
     * Receives Update events from this fragment's own tasks and from elsewhere. A stamp-type
     * update arms the delayed scroll in showContent. If the sort property changed, the new album
     * is kept but its photos are not copied, and the grid shows the old list until the next
     * onResume reloads. Otherwise the photos are copied into the shared list.
     */
    public final void onEventMainThread(AlbumEvents.Update event) {
        if (album.id == event.getAlbum().id) {
            Log2.info(LOG, "onEvent AlbumEvents.Update");
            if (event.getType() == AlbumEvents.Update.Type.stamp) {
                stampUpdated = true;
            }
            if (!album.properties.photoSort.equals(event.getAlbum().properties.photoSort)) {
                album = event.getAlbum();
                needsReload = true;
            } else {
                album = event.getAlbum();
                photos.clear();
                photos.addAll(album.photos);
                Log2.info(LOG, "[requestLoad] photos Size = " + photos.size());
            }
            showContent();
            // Invalidates the options menu so it is rebuilt from the new album.
            getBaseActivity().supportInvalidateOptionsMenu();

        }
    }

    /**
     * Merges freshly uploaded photos into the album without a server round trip, then redraws.
     */
    public final void onEventMainThread(AlbumEvents.UploadPhotos event) {
        if (album.id == event.getAlbumId()) {
            Log2.info(LOG, "onEvent AlbumEvents.UploadPhotos");
            long albumId = event.getAlbumId();
            List<Photo> _photos = event.getPhotoSet().photos;
            if (albumId == album.id) {
                // An album with no photos simply takes the uploaded list.
                if (album.photoCount == 0) {
                    album.photoCount = _photos.size();
                    album.photos = new ArrayList<Photo>(_photos);
                } else {
                    // Uploaded photos that are not already present go to the front. addFirst
                    // reverses their order, so uploads [a, b] ahead of an existing [x] give [b, a,
                    // x] and a photoCount of 3.
                    LinkedList<Photo> newPhotos = new LinkedList<Photo>();
                    for (Photo photo : _photos) {
                        // Iterables.any uses the uploaded Photo itself as the Guava Predicate that
                        // is tested against each existing photo.
                        if (!Iterables.any(album.photos, photo)) {
                            newPhotos.addFirst(photo);
                        }
                    }
                    newPhotos.addAll(album.photos);
                    album.photoCount = newPhotos.size();
                    album.photos.clear();
                    album.photos = new ArrayList<Photo>(newPhotos);
                }

                photos.clear();
                photos.addAll(album.photos);
                showContent();
            }
        }
    }

    /**
     * Lays photos out as list rows of one or two cells. An odd count of three or more puts one
     * larger photo alone on the first row and shifts later rows by headerRowOffset. Binding order
     * matters: binding row 0 resets and then sets headerRowOffset, which later rows and the click
     * handlers read.
     */
    private final class PhotoGridAdapter extends BaseAdapter {
        private final Context context;
        private final ImageDisplayer imageLoader;
        /**
         * Fixed at 2; getCount and getRealPosition use it as the number of photos per row.
         */
        private final int columns;
        private List<Photo> items;
        private final ListItemAnimator listScrollHelper;
        /**
         * How many photos the first row holds fewer than a full row; it is set only while binding
         * row 0 and is subtracted from every index computed for later rows.
         */
        private int headerRowOffset;
        /**
         * Estimated height of all photo rows, rewritten on every getView; the footer check reads
         * it through photoAdapter, which is this same instance.
         */
        private int totalHeight;
        private DisplayMetrics screenMetrics;
        /**
         * Base spacing in pixels from m_photo, used for the row padding and the square row height.
         */
        private int itemPadding = getResources().getDimensionPixelSize(R.dimen.m_photo);

        public PhotoGridAdapter(final Context context, List<Photo> items, ImageDisplayer imageLoader, ListView listView) {
            this.context = context;
            this.items = items;
            this.imageLoader = imageLoader;
            this.columns = 2;
            Display display = ((WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Screen metrics are read once when the adapter is built, so the square row size does
            // not follow later changes in screen size.
            screenMetrics = new DisplayMetrics();
            display.getMetrics(screenMetrics);
            listScrollHelper = new ListItemAnimator(listView);
        }

        @Override
        public final int getCount() {

            if (items.size() == 2) {
                return 2;
            } else if (items.size() % columns == 0) {
                return items.size() / columns;
            } else {
                return items.size() / columns + 1;
            }
        }

        @Override
        public final Object getItem(final int position) {
            return null;
        }

        @Override
        public final long getItemId(final int position) {
            return 0;
        }

        /**
         * Maps cell i of a row to an index in items: two per row, minus the first-row shortfall.
         * With 5 photos and headerRowOffset 1, row 1 maps to indexes 1 and 2, and row 2 maps to 3
         * and 4.
         */
        private int getRealPosition(int i, int position) {

            return columns * position + i - headerRowOffset;
        }


        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            Log2.debug(LOG, "getView position = " + position);
            View view;
            if (convertView == null) {
                view = View.inflate(context, R.layout.item_album_photos, null);
                view.setTag(new PhotoCellHolder(view));
            } else {
                view = convertView;
            }

            // Only the first row gets top padding. The left side uses 1.25 times the base padding
            // and the right side 2.5 times, so a base of 8 px gives 10 px left and 20 px right.
            if (position == 0) {
                view.setPadding((int) (itemPadding * 2.5 / 2.0), (itemPadding), (int) (itemPadding * 2.5), itemPadding);
            } else {
                view.setPadding((int) (itemPadding * 2.5 / 2.0), 0, (int) (itemPadding * 2.5), itemPadding);
            }
            final PhotoCellHolder holder = (PhotoCellHolder) view.getTag();
            int itemCount;
            int itemImageCount = 0;
            // One photo fills the longer parent dimension minus the album header, and two photos
            // get half of that each. Three or more use rows about half the screen width less three
            // paddings tall; for example 1080 px and 8 px give 516 px.
            if (items.size() == 1) {
                itemImageCount = 1;
                int height = parent.getWidth() > parent.getHeight() ? parent.getWidth() : parent.getHeight();
                int newHeight = height - albumHeaderView.getHeight();
                view.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, newHeight));
                totalHeight = newHeight * (getCount());
            } else if (items.size() == 2) {
                itemImageCount = 1;
                int height = parent.getWidth() > parent.getHeight() ? parent.getWidth() : parent.getHeight();
                int newHeight = height - albumHeaderView.getHeight();
                view.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, newHeight / 2));
                totalHeight = (newHeight / 2) * (getCount());

            } else {
                itemImageCount = 2;
                int width = (screenMetrics.widthPixels / 2) - itemPadding * 3;
                view.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, width));
                totalHeight = width * (getCount());
            }

            // Pads the list with an empty footer when the rows do not fill the list height
            if (position == 0) {
                final ListView lv = (ListView) rootLayout.findViewById(R.id.album_list_photos);
                if (lv.getFooterViewsCount() > 0) {
                    // Removed first so that each row-0 bind starts without a footer and adds it
                    // back at a fresh size.
                    lv.removeFooterView(footerView);
                }
                int height = photoAdapter.totalHeight + albumHeaderView.getHeight() + tagHeaderView.getHeight();
                // Content height is all rows plus both headers. The footer is added when the list
                // is taller than that, or overflows it by less than the two headers combined. Its
                // height is the list height minus the content height plus the tag header, for
                // example 1600 - 1200 + 100 = 500 px.
                if ((lv.getHeight() > height) || ((height - lv.getHeight()) < (albumHeaderView.getHeight() + tagHeaderView.getHeight()))) {
                    lv.addFooterView(footerView);
                    footerView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, lv.getHeight() - height + tagHeaderView.getHeight()));
                }
            }
            // Number of cells in this row: a full row unless the photos run out, in which case the
            // shortfall is corrected by headerRowOffset. With 5 photos, row 2 gives 5 - 6 = -1,
            // then -1 + 2 + 1 = 2 cells.
            int currentItemImageCount = (((itemCount = items.size() - ((position + 1) * itemImageCount)) < 0) ? (itemCount + itemImageCount + headerRowOffset) : itemImageCount);
            // The first row takes the leftover photo when the photos do not fill whole rows
            int remain;
            if (position == 0) {
                // Row 0 resets the offset so its own indexes start at 0; the final value is set
                // after its cells are bound.
                headerRowOffset = 0;
                // remain is how many photos row 0 holds. An even count of three or more gives 0,
                // which is raised to a full row of 2, and one photo is raised to 1. Two photos
                // keep 0 and show one cell. An odd count such as 5 leaves 1, so row 0 shows one
                // photo at half the tall height.
                remain = (items.size() % (itemImageCount));
                if (remain == 0) {
                    if (items.size() != 2) {
                        remain = itemImageCount;
                    }
                    currentItemImageCount = itemImageCount;
                } else if (items.size() != 1) {
                    int height = parent.getWidth() > parent.getHeight() ? parent.getWidth() : parent.getHeight();
                    int newHeight = height - albumHeaderView.getHeight();
                    view.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, newHeight / 2));
                    currentItemImageCount = remain;

                }
            } else {
                remain = 0;
            }
            // All three cells are hidden first, because a recycled row may still show cells from
            // its earlier position.
            for (View cell : holder.cellViews) {
                cell.setVisibility(View.GONE);
            }
            for (int imageIndex = 0; imageIndex < currentItemImageCount; imageIndex++) {
                int realImageIndex = getRealPosition(imageIndex, position);
                Log2.debug(LOG, "i = " + imageIndex + " / realPostion = " + realImageIndex + " / position = " + position + " /currentItemImageCount = " + currentItemImageCount);
                final Photo photo = items.get(realImageIndex);
                if (photo.likeCount > 0) {
                    holder.likeIcons.get(imageIndex).setVisibility(View.VISIBLE);

                } else {
                    holder.likeIcons.get(imageIndex).setVisibility(View.GONE);
                }
                if (photo.commentCount > 0) {
                    holder.commentIcons.get(imageIndex).setVisibility(View.VISIBLE);

                } else {
                    holder.commentIcons.get(imageIndex).setVisibility(View.GONE);
                }
                // The new badge shows only when lastSeenTime is set and the photo was updated
                // after it.
                if (lastSeenTime > 0 && photo.updated.getTime() > lastSeenTime) {
                    holder.newIcons.get(imageIndex).setVisibility(View.VISIBLE);
                } else {
                    holder.newIcons.get(imageIndex).setVisibility(View.GONE);
                }

                ImageView imageViews = holder.photoImages.get(imageIndex);
                imageViews.setVisibility(View.VISIBLE);
                // Full rows in a grid of three or more photos load the small thumbnail. The
                // leftover photo on row 0, and layouts of one or two photos, load the larger
                // thumbnail.
                if (items.size() > 2 && (!(position == 0) || remain == 0)) {
                    imageLoader.display(AppConfig.getThumbnailUrl(photo.path), imageViews);
                } else {
                    imageLoader.display(AppConfig.getLargeThumbnailUrl(photo.path), imageViews);
                }

                holder.cellViews.get(imageIndex).setVisibility(View.VISIBLE);
                final int index = imageIndex;

                // Opens the photo viewer at this cell's index. The index is computed again at
                // click time using headerRowOffset, which was 0 while row 0 was bound, so row 0
                // adds the offset back; with 5 photos a tap on row 0 gives 0 - 1 + 1 = 0.
                holder.selectorViews.get(imageIndex).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log2.debug(LOG, "onItemClick : currentPosition = " + index + " / listVIew Postion = " + position);
                        int currentPosition = getRealPosition(index, position);
                        if (position == 0) {
                            currentPosition += headerRowOffset;
                        }

                        final Intent intent = new Intent(getActivity(), PhotosActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("idx", currentPosition);
                        intent.putExtra("from_album", true);
                        // The album and the full photo list are posted as a sticky event before
                        // the viewer starts, so they are waiting when it registers.
                        EventBus.getDefault().postSticky(ListHolders.AlbumPair.of(album, Photos.fromList(photos)));
                        startActivity(intent);
                    }
                });
                // The long-press menu always holds save and like or unlike. Delete appears only
                // for the uploader, and set main only for the album owner or when participants may
                // edit the album.
                holder.selectorViews.get(imageIndex).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        Log2.debug(LOG, "onItemClick : currentPosition = " + index + " / listVIew Postion = " + position);
                        int currentPosition = getRealPosition(index, position);
                        if (position == 0) {
                            currentPosition += headerRowOffset;
                        }

                        // Reads from the fragment's photos list, which is the same instance the
                        // adapter holds as items.
                        final Photo photo = photos.get(currentPosition);
                        final boolean isMine = photo.user.id == GlobalApplication.getInstance().getLocalUser().getUserId();
                        final boolean editable = album.user.id == GlobalApplication.getInstance().getLocalUser().getUserId() || album.properties.allowParticipantModifyAlbumInfo;
                        final ArrayList<CharSequence> item = new ArrayList<CharSequence>();
                        item.add(getString(R.string.photo_save));
                        if (!photo.myLike) {
                            item.add(getString(R.string.like));
                        } else {
                            item.add(getString(R.string.unlike));
                        }
                        if (isMine) {
                            item.add(getString(R.string.photo_delete));
                        }
                        if (editable) {
                            item.add(getString(R.string.photo_set_main));
                        }
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.this_photo)
                                .setItems(item.toArray(new CharSequence[]{}), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // Choices are matched by position. Case 2 is delete when
                                        // the photo is the user's own and set main otherwise, and
                                        // case 3 exists only when both delete and set main are
                                        // offered.
                                        switch (i) {
                                            case 0:
                                                new BaseTask<File>(getBaseActivity(),
                                                        new BaseTask.FullTask() {
                                                            @Override
                                                            public final File execute() throws Exception {
                                                                // Saves to a fixed folder on external storage as the
                                                                // photo id plus .jpg, downloading the full image
                                                                // from the media host. A failed download returns
                                                                // null, which onSuccess reports as an error, and the
                                                                // stream is closed in every case.
                                                                File sdcard = Environment.getExternalStorageDirectory();
                                                                FileOutputStream fileOutput = null;

                                                                try {
                                                                    File albumStorageDir = new File(sdcard.getAbsolutePath() + File.separator + "Kakao_Album");
                                                                    albumStorageDir.mkdirs();
                                                                    File dest = new File(albumStorageDir.getAbsolutePath(), photo.id + ".jpg");
                                                                    dest.createNewFile();
                                                                    fileOutput = new FileOutputStream(dest);
                                                                    boolean downloaded = ImageDownloader.downloadUrl(AppConfig.mediaHost + photo.path, fileOutput);
                                                                    if (!downloaded) {
                                                                        return null;
                                                                    }
                                                                    return dest;
                                                                } finally {
                                                                    if (fileOutput != null) {
                                                                        fileOutput.close();
                                                                    }
                                                                }
                                                            }

                                                            @Override
                                                            public final boolean isCancelable() {
                                                                return false;
                                                            }

                                                            @Override
                                                            public final void onSuccess(Object result) {
                                                                File file = (File) result;
                                                                if (file != null) {
                                                                    // Asks the media scanner to index the new file, then
                                                                    // shows a toast and a download-complete
                                                                    // notification.
                                                                    MediaScannerConnection.scanFile(getActivity(), new String[]{file.getAbsolutePath()},
                                                                            null,
                                                                            null);

                                                                    Toast.makeText(getActivity(), getString(R.string.download_has_completed), Toast.LENGTH_SHORT).show();
                                                                    NotificationUtils.showDownloadCompleteNotification(getActivity().getApplicationContext(), file);

                                                                } else {
                                                                    getBaseActivity().showError("failed to download file", false);
                                                                }
                                                            }

                                                        }

                                                ).execute();
                                                break;
                                            case 1:
                                                new BaseTask<Void>(getBaseActivity(), new BaseTask.FullTask() {
                                                    @Override
                                                    public final Void execute() throws Exception {

                                                        // The server call comes first, so the local like
                                                        // count and myLike flag change only if that call
                                                        // does not throw.
                                                        if (photo.myLike) {
                                                            tracker.addEvent("A.Photo.Unlike");
                                                            getAlbumSession().delete("/photos/" + photo.id + "/likes", Void.class);
                                                            photo.likeCount--;
                                                        } else {
                                                            tracker.addEvent("A.Photo.Like");
                                                            getAlbumSession().post("/photos/" + photo.id + "/likes", null, LikeUser.class);
                                                            photo.likeCount++;
                                                        }
                                                        photo.myLike = !photo.myLike;
                                                        return null;
                                                    }

                                                    @Override
                                                    public void onSuccess(Object result) {
                                                        // This Update event comes back to this fragment's
                                                        // handler, which copies the photos and redraws the
                                                        // grid.
                                                        EventBus.getDefault().post(AlbumEvents.Update.of(album));
                                                    }

                                                }).execute();
                                                break;
                                            case 2:
                                                if (isMine) {
                                                    new BaseTask<Boolean>(getBaseActivity(),
                                                            new BaseTask.FullTask() {
                                                                @Override
                                                                public final Boolean execute() throws Exception {
                                                                    // Removing the last photo instead removes the
                                                                    // current user from the album through its users
                                                                    // endpoint, and returns true so that onSuccess
                                                                    // closes this screen.
                                                                    final boolean lastPhoto = album.photos.size() == 1;
                                                                    if (!lastPhoto) {

                                                                        getAlbumSession().deleteById(Photo.class, photo.id);

                                                                    } else {
                                                                        getAlbumSession().delete("/albums/" + photo.albumId + "/users", Album.class);
                                                                    }
                                                                    // Marking the photo's Upload row deleted is best
                                                                    // effort. A failure is only logged and does not fail
                                                                    // the delete.
                                                                    try {
                                                                        GlobalApplication.getInstance().getDataSource().update(Upload.fromMediaItem(photo));
                                                                    } catch (Exception e) {
                                                                        Log2.info(LOG, e);
                                                                    }
                                                                    return lastPhoto;
                                                                }

                                                                @Override
                                                                public void onSuccess(Object result) {
                                                                    // True means the album was left, so an album reload
                                                                    // event is posted and the activity finishes;
                                                                    // otherwise loadAlbum fetches this album again.
                                                                    if ((Boolean) result) {
                                                                        EventBus.getDefault().post(new AlbumEvents.AlbumReloadEvent());
                                                                        getActivity().finish();
                                                                    } else {
                                                                        loadAlbum();
                                                                    }
                                                                }

                                                                @Override
                                                                public final boolean isCancelable() {
                                                                    return false;
                                                                }

                                                            }
                                                    ).execute();
                                                } else {
                                                    new BaseTask<Void>(getBaseActivity(), new BaseTask.FullTask() {
                                                        @Override
                                                        public final Void execute() throws Exception {
                                                            // Sends the set-main request, then replaces
                                                            // album.mainPhoto locally with the photo's id and
                                                            // path before the Update event passes it on.
                                                            getAlbumSession().putForObject(String
                                                                    .format(AppConfig.albumUrl, photo.albumId), new MainPhotoRequest(photo), Void.class);
                                                            album.mainPhoto = new MainPhoto();
                                                            album.mainPhoto.id = photo.id;
                                                            album.mainPhoto.path = photo.path;
                                                            return null;
                                                        }

                                                        @Override
                                                        public void onSuccess(Object result) {
                                                            EventBus.getDefault().post(AlbumEvents.Update.of(album));
                                                            Toast.makeText(getActivity(), getString(R.string.complete_set_main_photo), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }).execute();
                                                }

                                                break;
                                            case 3:
                                                new BaseTask<Void>(getBaseActivity(), new BaseTask.FullTask() {
                                                    @Override
                                                    public final Void execute() throws Exception {
                                                        // Same set-main request as the non-owner branch of
                                                        // case 2, reached when the menu also offers delete.
                                                        getAlbumSession().putForObject(String
                                                                .format(AppConfig.albumUrl, photo.albumId), new MainPhotoRequest(photo), Void.class);

                                                        album.mainPhoto = new MainPhoto();
                                                        album.mainPhoto.id = photo.id;
                                                        album.mainPhoto.path = photo.path;
                                                        return null;
                                                    }

                                                    @Override
                                                    public void onSuccess(Object result) {
                                                        EventBus.getDefault().post(AlbumEvents.Update.of(album));
                                                        Toast.makeText(getActivity(), getString(R.string.complete_set_main_photo), Toast.LENGTH_SHORT).show();
                                                    }
                                                }).execute();
                                                break;
                                        }

                                    }
                                })
                                .setCancelable(true)
                                .create();
                        // The dialog closes on back or on a touch outside it. Returning true
                        // consumes the long press, so no click follows it.
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        return true;
                    }
                });
            }

            if (position == 0 && items.size() > 1) {
                // After row 0 is bound with more than one photo, the offset is its shortfall: 5
                // photos give 2 - 1 = 1, an even count gives 0, and two photos give 1 - 0 = 1, so
                // row 1 maps to 2 - 1 = 1.
                headerRowOffset = itemImageCount - remain;
            }

            // Runs the list animator on this row each time it is bound.
            listScrollHelper.animateItem(position, view);

            return view;
        }

        /**
         * Caches the views of a row's three cells, left to right. The lists are parallel, so index
         * i in each of them refers to the same cell.
         */
        final class PhotoCellHolder {
            final List<View> cellViews = new ArrayList<View>();
            final List<View> selectorViews = new ArrayList<View>();
            final List<ImageView> photoImages = new ArrayList<ImageView>();
            final List<ImageView> likeIcons = new ArrayList<ImageView>();
            final List<ImageView> commentIcons = new ArrayList<ImageView>();
            final List<ImageView> newIcons = new ArrayList<ImageView>();
            final List<View> descriptionLayouts = new ArrayList<View>();

            public PhotoCellHolder(final View root) {
                cellViews.add(root.findViewById(R.id.item_album_photos_left));
                cellViews.add(root.findViewById(R.id.item_album_photos_mid));
                cellViews.add(root.findViewById(R.id.item_album_photos_right));
                for (View cellView : cellViews) {
                    selectorViews.add((cellView.findViewById(R.id.item_album_photo_selector)));
                    photoImages.add((ImageView) cellView.findViewById(R.id.item_album_photo_img_photo));
                    likeIcons.add((ImageView) cellView.findViewById(R.id.item_album_photo_img_like));
                    commentIcons.add((ImageView) cellView.findViewById(R.id.item_album_photo_img_comment));
                    descriptionLayouts.add((cellView.findViewById(R.id.item_album_photo_layout_description)));
                    newIcons.add((ImageView) cellView.findViewById(R.id.item_album_photo_img_new));
                }

            }
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.header_album_tag_layout_tag) {
            Intent intent = new Intent(getActivity().getApplicationContext(), SelectStampActivity.class);
            intent.putExtra("album", album);
            startActivity(intent);
        } else if (view.getId() == R.id.header_album_tag_layout_favorite) {
            new BaseTask<Void>(getBaseActivity(), new BaseTask.FullTask() {
                @Override
                public final Void execute() throws Exception {
                    if (album.favorite) {
                        getAlbumSession().removeForObject(AppConfig.apiHost + "/albums/" + album.id + "/favorite", Void.class);
                    } else {
                        getAlbumSession().putForObject(AppConfig.apiHost + "/albums/" + album.id + "/favorite", null, Void.class);
                    }
                    album.favorite = !album.favorite;
                    return null;

                }

                @Override
                public void onSuccess(Object result) {
                    EventBus.getDefault().post(AlbumEvents.Update.ofFavorite(album));
                    bindHeader();
                }
            }).execute();
        }
    }
}
