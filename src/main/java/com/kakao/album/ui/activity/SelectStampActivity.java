/*
 * Lets the user pick up to three stamps for the Album passed in the intent extra "album". onCreate
 * fetches the tag definitions from the server in a BaseTask, then pre-selects those matching the
 * album's existing user tags and redraws the grid. Grid taps toggle membership in selectedStamps,
 * which the adapter reads to highlight cells. The OK button PUTs the selection to the album's tag
 * endpoint and, on success, rewrites album.userTags, posts an update event and closes.
 */
package com.kakao.album.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.common.collect.Iterables;
import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.TagDefinition;
import com.kakao.album.model2.UserTag;
import com.kakao.album.api.request.TagRequest;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.common.log.Logger;
import com.kakao.common.log.Log2;

import java.util.Collections;
import java.util.LinkedList;

public class SelectStampActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    protected static final Logger LOG = Logger.getLogger("SelectStampActivity");
    Album album;
    /**
     * Definitions returned by the server, in server order; grid positions index directly into this
     * list, so stamps.get(position) must line up with the adapter's rows.
     */
    LinkedList<TagDefinition> stamps;
    /**
     * Current choice, holding entries taken from stamps; membership tests and removal rely on
     * TagDefinition equality, and onItemClick keeps it to at most three entries.
     */
    LinkedList<TagDefinition> selectedStamps;


    /**
     * Renders one grid cell per entry of stamps, reusing recycled views through a StampViewHolder
     * kept in the view's tag.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_select_stamp, parent, false);
                v.setTag(new StampViewHolder(v));
            }
            StampViewHolder holder = (StampViewHolder) v.getTag();
            TagDefinition tag = stamps.get(position);

            // Definitions without a code are never drawn as selected, even if they are in the
            // selection.
            if (tag.tagCode != null && selectedStamps.contains(tag)) {
                holder.background.setBackgroundResource(R.drawable.stamp_bg);
            } else {
                holder.background.setBackgroundResource(R.drawable.abs__list_selector_holo_light);
            }

            getSettingsRepository().display(tag.imageMap.sidebar, holder.tagImage);

            return v;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to onItemClick carries no information and
            // clicks are resolved by position instead.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return stamps.get(position);
        }

        @Override
        public int getCount() {
            return stamps.size();
        }

        final class StampViewHolder {
            public final View background;
            public final ImageView tagImage;

            public StampViewHolder(View v) {
                background = v.findViewById(R.id.item_selec_stamp_bg);
                tagImage = (ImageView) v.findViewById(R.id.item_select_stamp_img_tag);
                // The image is made non-clickable and non-focusable so touches fall through to the
                // grid cell and reach onItemClick.
                tagImage.setClickable(false);
                tagImage.setFocusable(false);
                tagImage.setFocusableInTouchMode(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_select_stamp);
        setTitle(getString(R.string.album_stamp));

        stamps = new LinkedList<TagDefinition>();
        selectedStamps = new LinkedList<TagDefinition>();

        // The launching intent must supply the Album under "album"; markSelectedStamps and the OK
        // path read its userTags and id without a null check.
        album = getIntent().getParcelableExtra("album");

        GridView stampGrid = (GridView) findViewById(R.id.select_stamp_grid);

        stampGrid.setAdapter(adapter);
        stampGrid.setOnItemClickListener(this);

        findViewById(R.id.select_stamp_btn_ok).setOnClickListener(this);
        findViewById(R.id.select_stamp_btn_cancel).setOnClickListener(this);

        new BaseTask<>(this, new BaseTask.FullTask() {
            @Override
            public Object execute() throws Exception {
                // The list is filled in place; the grid only shows the new rows after refreshView
                // calls notifyDataSetChanged in onSuccess.
                stamps.clear();
                stamps.addAll(getSession().requestListWithArgs(AppConfig.apiHost + "/tags/definitions", TagDefinition.class, null));
                return null;
            }

            @Override
            public void onSuccess(Object result) {
                // Pre-selection has to follow the fetch because it walks the freshly loaded
                // stamps, and the redraw comes last so highlights appear together with the images.
                markSelectedStamps();
                refreshView();
            }
        }).execute();
    }

    protected final void refreshView() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds each loaded definition for which some existing user tag matches the object
     * UserTag.fromTag builds for it; does nothing when the album has no user tags and does not
     * clear selectedStamps first. Example: definitions A, B, C with album tags for C and A select
     * A then C, in stamps order.
     */
    protected final void markSelectedStamps() {
        if (album.userTags != null) {
            for (TagDefinition tagDefinition : stamps) {
                if (Iterables.any(album.userTags, UserTag.fromTag(tagDefinition))) {
                    selectedStamps.add(tagDefinition);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_stamp_btn_cancel:
                finish();
                break;
            case R.id.select_stamp_btn_ok:
                new BaseTask<>(this, new BaseTask.FullTask() {
                    @Override
                    public Object execute() throws Exception {
                        // The local list shadows the field; copying by walking stamps sends the
                        // selection in grid order rather than tap order, so taps on C then A are
                        // sent as A, C.
                        LinkedList<TagDefinition> selectedStamps = new LinkedList<TagDefinition>();

                        for (TagDefinition stamp : stamps) {
                            if (SelectStampActivity.this.selectedStamps.contains(stamp)) {
                                selectedStamps.add(stamp);
                            }
                        }

                        TagRequest tagRequest = TagRequest.fromTags(selectedStamps);

                        getSession().putForObject(AppConfig.apiHost + "/albums/" + album.id + "/tag", tagRequest, Void.class);
                        return null;
                    }

                    @Override
                    public void onSuccess(Object result) {
                        if (album.userTags == null) {
                            album.userTags = new LinkedList<UserTag>();
                        }
                        // The album's tags are replaced, not merged, so deselected stamps
                        // disappear from it.
                        album.userTags.clear();

                        // Sorts the field in place by TagDefinition's natural order, so the stored
                        // user tags follow that order rather than the grid order used in the
                        // request.
                        Collections.sort(selectedStamps);

                        for (TagDefinition stamp : selectedStamps) {
                            album.userTags.add(UserTag.fromTag(stamp));
                        }

                        Log2.info(LOG, "user tags : " + album.userTags);

                        // Listeners receive the same Album instance whose userTags were just
                        // rewritten.
                        de.greenrobot.event.EventBus.getDefault().post(AlbumEvents.Update.ofStamp(album));

                        finish();
                    }
                }).execute();
                break;
        }
    }

    /**
     * Toggles the tapped stamp. Example: with A, B, C selected, tapping D only shows the
     * too-many-tags toast, while tapping B removes it and leaves room for one more.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TagDefinition stamp = stamps.get(position);
        if (!selectedStamps.contains(stamp)) {
            // at most three stamps can be selected
            if (selectedStamps.size() + 1 > 3) {
                Toast.makeText(this, R.string.too_many_tags, Toast.LENGTH_SHORT).show();
            } else {
                selectedStamps.add(stamp);
            }
        } else {
            selectedStamps.remove(stamp);
        }
        // Redraws so the cell backgrounds reflect the new selection.
        adapter.notifyDataSetChanged();
    }

}
