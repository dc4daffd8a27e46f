/*
 * Lists album suggestions from the server, each shown with up to four matching local photos, and
 * opens a suggested album when a row is tapped. loadSuggestions runs a BaseTask whose execute
 * fetches the suggestions, loads local photo metadata only when there is at least one, and builds
 * groups through SuggestionResult; keys of suggestions with no matching photo are posted back to
 * be ignored. onSuccess replaces the suggestions list that the adapter and onItemClick read by
 * position, then installs a help guide as the empty view or shows a full-screen guide dialog until
 * the user has read it. AlbumReloadEvent only sets reloadPending, so the reload runs at the next
 * onResume.
 */
package com.kakao.album.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.api.request.SuggestionIgnoreRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.event.AlbumEvents.AlbumReloadEvent;
import com.kakao.album.model2.Suggestion;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

/**
 * Serves as the cancel listener of the guide dialog, the click listener of the guide image and of
 * the empty-list help layout, and the row click listener of the list.
 */
public class SuggestionsActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener,
        AdapterView.OnItemClickListener {
    protected static final Logger TAG = Logger.getLogger("SuggestionsActivity");

    private ListView listView;
    private Dialog guideDialog;
    /**
     * Set by onEventMainThread and cleared in onResume, which then reloads instead of just
     * redrawing.
     */
    private boolean reloadPending;
    /**
     * Written only in onSuccess by clear then addAll; the adapter and onItemClick both index it by
     * list position.
     */
    private final List<SuggestionGroup> suggestions = new ArrayList<SuggestionGroup>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the view tag, so the view lookups run once
            // per inflated row.
            if (convertView == null) {
                convertView = View.inflate(SuggestionsActivity.this, R.layout.item_suggestion, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            SuggestionGroup suggestionGroup = suggestions.get(position);


            int leftRightPadding = getResources().getDimensionPixelSize(R.dimen.m_small);
            int imageSpace = getResources().getDimensionPixelSize(R.dimen.m_small_small);
            int rightInBetweenMargin = getResources().getDimensionPixelSize(R.dimen.m_normal);
            int inBetweenLayerBgArrowWidth = getResources().getDimensionPixelSize(R.dimen.w_cell_layer_bg_make);
            int imageMargin = getResources().getDimensionPixelSize(R.dimen.m_photo) * 3; // 사진 사이 여백.
            // Fixed horizontal space: padding, image spacing, two margins, the layer arrow, and
            // three gaps between the four photos.
            int totalSpaceSize = (leftRightPadding + imageSpace + rightInBetweenMargin * 2 + inBetweenLayerBgArrowWidth + imageMargin);
            // The width left over is split evenly into four square thumbnails; for example, a 720
            // px list with 80 px of fixed space gives (720 - 80) / 4 = 160 px, with integer
            // division dropping any remainder.
            int imageSize = (parent.getWidth() - totalSpaceSize) / 4;

            Log2.debug(TAG, "thumbnail size : " + imageSize);

            // findPhotos adds photos only when range is non-null and SuggestionResult keeps only
            // suggestions with photos, so every row built from a group takes this branch.
            if (suggestionGroup.getSuggestion().range != null) {
                List<Meta> photos = suggestionGroup.getPhotos();

                holder.dateText.setText(TimeUtils.reformatDate(getString(R.string.text_format_album_date_suggestion), suggestionGroup.getSuggestion
                        ().date));
                holder.descriptionText.setText(suggestionGroup.getSuggestion().location);

                // The friend count shows only for a non-empty withs list; GONE rather than
                // INVISIBLE lets the row close up the gap.
                if (suggestionGroup.getSuggestion().withs != null && !suggestionGroup.getSuggestion().withs.isEmpty()) {
                    holder.friendText.setVisibility(View.VISIBLE);
                    holder.friendText.setText(String.format(getString(R.string.text_number), suggestionGroup.getSuggestion().withs.size()));
                } else {
                    holder.friendText.setVisibility(View.GONE);
                }

                // setImageSize also clears the bitmap and hides all four slots, so a recycled row
                // that had more photos does not keep the old images; the loop below shows only the
                // slots that get a photo.
                holder.setImageSize(imageSize);

                // Bounded by both lists: findPhotos returns at most four photos and the holder has
                // exactly four image views.
                for (int i = 0; i < photos.size() && i < holder.images.size(); i++) {
                    Meta photo = photos.get(i);
                    ImageView imageView = holder.images.get(i);
                    imageView.setVisibility(View.VISIBLE);

                    getLocalRepository().displayById(photo.id, photo.path, photo.thumbnailPath, imageView);
                }
            }
            return convertView;
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getCount() {
            return suggestions.size();
        }

        // Image views are kept in order image1 to image4, so photo index i is drawn into slot i.
        final class ViewHolder {
            public final TextView dateText;
            public final TextView descriptionText;
            public final TextView friendText;
            public final List<ImageView> images = new ArrayList<ImageView>();

            public ViewHolder(View view) {
                dateText = (TextView) view.findViewById(R.id.item_suggestion_txt_date);
                descriptionText = (TextView) view.findViewById(R.id.item_suggestion_txt_description);
                friendText = (TextView) view.findViewById(R.id.item_suggestion_txt_friend);

                images.add((ImageView) view.findViewById(R.id.item_suggestion_img_image1));
                images.add((ImageView) view.findViewById(R.id.item_suggestion_img_image2));
                images.add((ImageView) view.findViewById(R.id.item_suggestion_img_image3));
                images.add((ImageView) view.findViewById(R.id.item_suggestion_img_image4));
            }

            protected final void setImageSize(int size) {
                for (ImageView imageView : images) {
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.height = size;
                    params.width = size;
                    imageView.setLayoutParams(params);
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration lets onEventMainThread receive AlbumReloadEvent; onDestroy undoes it.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_suggestions);
        setTitle(R.string.create_album);

        listView = (ListView) findViewById(R.id.suggestions_list_suggestions);
        // Generic empty view laid over the content; onSuccess removes it and uses the guide layout
        // instead when no group is found.
        View emptyView = android.view.View.inflate(this, R.layout.empty_list, null);
        addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        loadSuggestions();
    }

    private void loadSuggestions() {
        // onSuccess casts its argument to SuggestionResult, which is what execute returns through
        // fetchSuggestions.
        new BaseTask<Void>(this, new BaseTask.FullTask() {

            private SuggestionResult fetchSuggestions() throws Exception {
                // get requested suggestion
                List<Suggestion> suggestions = getSession().requestList("/suggestions/me", Suggestion.class);

                // get user's all photos
                SortedSet<Meta> metas = null;
                // With no suggestions, metas stays null, so SuggestionResult builds no groups,
                // unmatchedIds is empty, and the ignore request is skipped.
                if (!suggestions.isEmpty()) {
                    metas = GlobalApplication.getInstance().getDataSource().getMetas().getAllSorted();
                }

                SuggestionResult suggestionResult = new SuggestionResult(suggestions, metas);
                // Keys of suggestions that matched no local photo, joined with commas, are sent in
                // a single request.
                if (!TextUtils.isEmpty(suggestionResult.getUnmatchedIds())) {

                    SuggestionIgnoreRequest request = new SuggestionIgnoreRequest();
                    request.key = suggestionResult.getUnmatchedIds();

                    // A failed ignore post is logged and swallowed, so the groups already built
                    // are still returned and shown.
                    try {
                        // ignore unused suggestions
                        getSession().post("/suggestions/ignore", request, Void.class);
                    } catch (Exception e) {
                        Log2.error(TAG, "Ingore Unusable Suggestion Error", e);
                    }
                }

                return suggestionResult;
            }

            @Override
            public final void onSuccess(Object result) {
                SuggestionResult suggestionResult = (SuggestionResult) result;

                // The whole list is replaced here; notifyDataSetChanged at the end of onSuccess
                // makes the adapter pick up the change.
                suggestions.clear();
                suggestions.addAll(suggestionResult.getGroups());

                if (suggestions.isEmpty()) {
                    // The current empty view is removed from its parent before the guide layout is
                    // added, so repeated empty reloads do not stack layouts; after the first empty
                    // load it is the previous guide layout that is removed.
                    View oldEmptyView = listView.getEmptyView();
                    if (oldEmptyView != null && oldEmptyView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) oldEmptyView.getParent()).removeView(oldEmptyView);
                    }
                    View emptyGuideLayout = View.inflate(SuggestionsActivity.this, R.layout.layout_suggestions_activity_guide, null);
                    addContentView(emptyGuideLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    String helpCommentString = getString(R.string.guide_empty_suggestions_comment_help);

                    SpannableString helpSpannableString = SpannableString.valueOf(helpCommentString);

                    // The whole help string becomes one clickable span that opens the help page in
                    // WebViewActivity for the current language code; LinkMovementMethod below is
                    // what lets the span receive taps.
                    helpSpannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("title", getString(R.string.help));
                            intent.putExtra("url", String.format(AppConfig.helpsUrl, getLanguageCode()));
                            startActivity(intent);
                        }
                    }, 0, helpSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    TextView helpTextView = (TextView) emptyGuideLayout.findViewById(R.id.layout_suggestion_guide_txt_help);
                    helpTextView.setText(helpSpannableString);
                    helpTextView.setMovementMethod(LinkMovementMethod.getInstance());

                    // Tapping anywhere on the surrounding help layout opens the same page through
                    // onClick.
                    emptyGuideLayout.findViewById(R.id.layout_suggestion_guide_layout_help).setOnClickListener(SuggestionsActivity.this);
                    listView.setEmptyView(emptyGuideLayout);
                } else {
                    // The guide is shown only until the local user is marked as having read it,
                    // which happens in onCancel.
                    if (!GlobalApplication.getInstance().getLocalUser().isReadedSuggestGuide()) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int height = metrics.heightPixels;
                        int width = metrics.widthPixels;
                        // Any dialog left from an earlier load is dismissed first so reloads never
                        // stack two guides.
                        if (guideDialog != null) {
                            guideDialog.dismiss();
                        }

                        guideDialog = new Dialog(SuggestionsActivity.this, R.style.Theme_Album_GuideDialog);
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View guideView = layoutInflater.inflate(R.layout.dialog_suggest_album_guide, null);
                        ImageView guideImageView = (ImageView) guideView.findViewById(R.id.dialog_suggest_album_guide_img);
                        // The guide image is sized to the full display in pixels so it covers the
                        // screen.
                        guideImageView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
                        guideImageView.setOnClickListener(SuggestionsActivity.this);
                        guideDialog.setContentView(guideView);
                        // Back press and a tap on the image (onClick calls cancel) both end in
                        // onCancel, which marks the guide as read.
                        guideDialog.setCancelable(true);
                        guideDialog.setOnCancelListener(SuggestionsActivity.this);
                        guideDialog.show();
                    }
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public Object execute() throws Exception {
                return fetchSuggestions();
            }
        }).execute();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Dismissing here keeps a still-open guide window from outliving the activity.
        if (guideDialog != null) {
            guideDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A reload flagged while paused is done once on return; otherwise the rows are just
        // redrawn.
        if (reloadPending) {
            reloadPending = false;
            loadSuggestions();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only sets the flag, so the network reload is deferred until the activity resumes.
     */
    public void onEventMainThread(final AlbumReloadEvent event) {
        Log2.info(TAG, "onEvent reload albums");
        reloadPending = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight to the suggestions list because the list view has no header
        // views.
        SuggestionGroup item = suggestions.get(position);

        Intent intent = new Intent(this, SuggestedAlbumActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The chosen suggestion travels alone as a one-item parcelable list, and the isPush flag
        // of this activity's intent is passed on, defaulting to false.
        ArrayList<Suggestion> list = new ArrayList<Suggestion>();
        list.add(item.getSuggestion());
        intent.putParcelableArrayListExtra("suggestions", list);
        intent.putExtra("isPush", getIntent().getBooleanExtra("isPush", false));
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_suggest_album_guide_img) {
            if (guideDialog != null) {
                guideDialog.cancel();
            }
        } else if (view.getId() == R.id.layout_suggestion_guide_layout_help) {
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("title", getString(R.string.help));
            intent.putExtra("url", String.format(AppConfig.helpsUrl, getLanguageCode()));
            startActivity(intent);
        }
    }

    /**
     * Returns the locale's language only when the locale equals KOREA, KOREAN, JAPAN or JAPANESE,
     * otherwise en; for example ko_KR gives ko, ja gives ja, and fr_FR or ko_US gives en.
     */
    final String getLanguageCode() {
        String langCode = "en";

        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        Locale currentLocale = configuration.locale;

        if (currentLocale.equals(Locale.KOREA) || currentLocale.equals(Locale.KOREAN)
                || currentLocale.equals(Locale.JAPAN) || currentLocale.equals(Locale.JAPANESE)) {
            langCode = currentLocale.getLanguage();
        }

        return langCode;
    }

    @Override
    protected final boolean interceptsHomeUp() {
        // The same back event is tracked for action-bar up here and for the hardware back key
        // below.
        tracker.addEvent("A.SuggestAlbum.back");
        return super.interceptsHomeUp();
    }

    @Override
    public void onBackPressed() {
        tracker.addEvent("A.SuggestAlbum.back");
        super.onBackPressed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Clearing the field lets onClick and onDestroy skip a finished dialog, and lets the next
        // load create a fresh one.
        dialog.dismiss();
        guideDialog = null;
        GlobalApplication.getInstance().getLocalUser().setReadedSuggestGuide();
    }

    @Override
    public final String getScreenName() {
        return "A.SuggestList";
    }

    @Override
    public final boolean isTrackingEnabled() {
        return true;
    }

    /**
     * Splits the fetched suggestions into groups that have matching photos and a comma-joined
     * string of keys that have none.
     */
    static final class SuggestionResult {
        private final List<SuggestionGroup> groups = new ArrayList<SuggestionGroup>();
        private String unmatchedIds;

        public SuggestionResult(List<Suggestion> suggestions, SortedSet<Meta> metas) {
            buildGroups(suggestions, metas);
        }

        /**
         * With an empty suggestion list or null metas nothing is added, so groups stays empty and
         * unmatchedIds ends up empty.
         */
        private void buildGroups(List<Suggestion> suggestions, SortedSet<Meta> metas) {
            StringBuilder usableIds = new StringBuilder();

            if (!suggestions.isEmpty() && metas != null) {
                for (Suggestion suggestion : suggestions) {
                    List<Meta> photos = findPhotos(metas, suggestion);

                    if (photos.size() > 0) {
                        groups.add(new SuggestionGroup(suggestion, photos));
                    } else {
                        // The comma goes only between keys, so one unmatched key gives just that
                        // key and two give key1,key2.
                        if (usableIds.length() != 0) {
                            usableIds.append(",");
                        }
                        usableIds.append(suggestion.key);
                    }

                    Log2.info(TAG, "calculate : suggestion id : %s , meta size : %d ", suggestion.key, photos.size());
                }
            }

            unmatchedIds = usableIds.toString();
        }

        /**
         * Walks metas in their sorted order and keeps photos taken within start to finish
         * inclusive, strictly inside the latitude and longitude bounds, and whose file exists on
         * disk; a null range matches nothing.
         */
        private static List<Meta> findPhotos(SortedSet<Meta> metas, Suggestion suggestion) {
            List<Meta> photos = new ArrayList<Meta>();

            int count = 0;
            for (Meta meta : metas) {
                if (meta.takenDate < suggestion.start || meta.takenDate > suggestion.finish) {
                    continue;
                }

                if (suggestion.range != null && suggestion.range.latMax > meta.getLatitude() && suggestion.range.latMin < meta.getLatitude() && suggestion.range.lngMax > meta.getLongitude()
                        && suggestion.range.lngMin < meta.getLongitude() && new File(meta.path).exists()) {


                    // The fifth match raises count to 5 and ends the scan, so at most the first
                    // four matches are kept.
                    if (++count > 4) {
                        break;
                    }

                    photos.add(meta);
                }
            }

            return photos;
        }

        public final String getUnmatchedIds() {
            return unmatchedIds;
        }

        public final List<SuggestionGroup> getGroups() {
            return groups;
        }
    }

    /**
     * Pairs a suggestion with its matched photos; SuggestionResult creates one only when at least
     * one photo matched.
     */
    static final class SuggestionGroup {
        private final List<Meta> photos;
        private final Suggestion suggestion;

        public SuggestionGroup(Suggestion suggestion, List<Meta> photos) {
            this.suggestion = suggestion;
            this.photos = photos;
        }

        public final Suggestion getSuggestion() {
            return suggestion;
        }

        public final List<Meta> getPhotos() {
            return photos;
        }
    }
}
