/*
 * Reads the phone's image metadata, sends a selection of dated, geotagged photos to the server,
 * and stores every record in the local database before opening RootActivity. The work runs in a
 * BaseTask that starts on each onResume. Its execute step picks the photos, posts them to
 * "/initial", flags the posted records as uploaded and then inserts all records. During the
 * insert, MetadataProgressListener turns the DAO's start, progress and end callbacks into message
 * and percentage updates on the screen. onSuccess optionally starts MetaUploadService and then
 * leaves for RootActivity.
 */
package com.kakao.album.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.database.MetaDao;
import com.kakao.album.model2.MetaUploadRequest;
import com.kakao.album.service.MetaUploadService;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.util.MediaMetaUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import org.apache.commons.lang.time.FastDateFormat;

import java.util.ArrayList;
import java.util.List;

public class UploadingMetadataActivity extends BaseActivity {
    protected static final Logger log = Logger.getLogger("UploadingMetadataActivity");

    /**
     * FastDateFormat is thread-safe, so this one static instance can format dates from the task's
     * worker code; the yyyyMMdd pattern makes every photo taken on the same calendar day produce
     * the same eight-digit string.
     */
    static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd");

    private TextView messageText;
    private TextView percentText;
    private View countLayout;

    /**
     * Each callback posts its view changes through runOnUiThread, because views may only be
     * changed on the UI thread.
     */
    final class MetadataProgressListener implements MetaDao.ProgressListener {
        /**
         * Holds the total size passed to onStart, not a running count; onProgress divides by it.
         */
        private int processedCount;

        @Override
        public void onStart(final int totalSize) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageText.setText(UploadingMetadataActivity.this.getString(R.string.collecting_photos_in_phone));
                    countLayout.setVisibility(View.VISIBLE);
                    processedCount = totalSize;
                    percentText.setText(String.valueOf(0));
                }
            });
        }

        @Override
        public void onProgress(final int count) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The float cast avoids integer division, which would give 0 for any count
                    // below the total. For example, 50 of 200 gives 0.25 * 100 = 25, and 1 of 3
                    // gives 33.3, which the int cast truncates to 33.
                    final float percent = (count / (float) processedCount) * 100.0f;
                    percentText.setText(String.valueOf((int) percent));
                }
            });
        }

        @Override
        public void onEnd() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countLayout.setVisibility(View.INVISIBLE);
                    messageText.setText(getString(R.string.finding_suggestion_album_infomation));
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploading_metadata);

        setTitle(getString(R.string.text_start_album));
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        messageText = (TextView) findViewById(R.id.uploading_metadata_txt_message);
        percentText = (TextView) findViewById(R.id.uploading_metadata_txt_percent);
        countLayout = findViewById(R.id.uploading_metadata_layout_count);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new task is created on every resume, so coming back to this activity repeats the scan,
        // the upload and the insert.
        new BaseTask<>(this, new BaseTask.ErrorOnlyTask() {
            @Override
            public Object execute() throws Exception {
                // get image metas
                List<Meta> metas = MediaMetaUtils.getImageMetas(UploadingMetadataActivity.this.getApplicationContext());
                Log2.debug(log, "Size of Meta Datas At Init Application = " + metas.size());

                MetaDao metaDao = GlobalApplication.getInstance().getDataSource().getMetas();

                // upload photos with a valid date and location from the first 8 dates to server
                List<Meta> uploadTargetMetas = new ArrayList<Meta>();
                // uploadCount sums the picks of finished dates, dayCount counts the date strings
                // seen so far, and dayUploadCount counts the picks within the current date.
                int uploadCount = 0;
                int dayCount = 0;
                int dayUploadCount = 0;
                String firstDate = null;
                for (Meta m : metas) {
                    if (dayCount >= 8 || uploadCount >= 100) {
                        break;
                    }
                    String date = dateFormat.format(m.takenDate);
                    // A date counts as new whenever it differs from the previous record's date.
                    // The grouping therefore relies on same-day records being adjacent, and a day
                    // that reappears later is counted again.
                    if (!date.equals(firstDate)) {
                        // the count of the finished date is added when a new date starts
                        firstDate = date;
                        dayCount++;
                        uploadCount += dayUploadCount;
                        dayUploadCount = 0;
                    }
                    // Both limits are compared only against finished dates, so once a date is
                    // under way all of its qualifying photos are taken. For example, 90 earlier
                    // picks plus 30 on the current date give 120 targets.
                    if (dayCount < 8 && uploadCount < 100 && Meta.isTakenDateValid(m)) {
                        // A latitude or longitude of exactly zero is treated as having no
                        // location, so a photo on the equator or on the prime meridian is left out
                        // as well.
                        if (m.getLatitude() != 0 && m.getLongitude() != 0) {
                            dayUploadCount++;
                            uploadTargetMetas.add(m);
                        }
                    }
                }
                Log2.debug(log, "upload to meta size = " + uploadTargetMetas.size());
                // The request is skipped when nothing qualifies. An exception from the post ends
                // execute before the insert, so no records are stored.
                if (!uploadTargetMetas.isEmpty()) {
                    getSession().post("/initial", uploadTargetMetas, MetaUploadRequest.class);
                }

                // The flags are set before the insert so that the stored rows carry uploaded = 1.
                // Each target is an element of metas, so each one matches at least its own entry;
                // the scan costs targets × records comparisons.
                for (Meta um : uploadTargetMetas) {
                    for (Meta meta : metas) {
                        if (um.equals(meta)) {
                            meta.uploaded = 1;
                        }
                    }
                }
                // insert metas to DB
                metaDao.insertAllWithProgress(metas, new MetadataProgressListener());

                Log2.debug(log, "start pre fecth");
                Log2.debug(log, "end pre fecth");
                return null;
            }

            @Override
            public void onSuccess(Object result) {
                // The background upload service starts only when the local user has meta upload
                // enabled.
                if (GlobalApplication.getInstance().getLocalUser().isMetaUploadEnabled()) {
                    startService(new Intent(getApplicationContext(), MetaUploadService.class));
                }

                // start RootActivity
                Intent intent = new Intent(UploadingMetadataActivity.this, RootActivity.class);
                // The intent is passed through UIUtil.clearTask with this activity before it is
                // started.
                UIUtil.clearTask(intent, UploadingMetadataActivity.this);
                startActivity(intent);
            }

        }).execute();
    }
}
