/*
 * Refreshes the push-token expiry, then reconciles the local photo metadata table with the device
 * media store. It first checks a stored expiry date and re-sends the push token to the server once
 * that date has passed. It then marks stored metas whose file is gone for deletion and gathers new
 * or changed media-store metas for re-insert. When a server-sync flag is set, it fetches the
 * server's photo dumps and bumps upload counts for metas whose md5 matches a checksum. Finally it
 * writes the inserts and deletes, starts MetaUploadService and posts a DataSyncComplete event.
 */
package com.kakao.album.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.collect.Iterables;
import com.kakao.album.AppConfig;
import com.kakao.album.api.AlbumApi;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.gcm.GcmRegistrar;
import com.kakao.album.model.SyncEvents;
import com.kakao.album.model2.PhotoDump;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.album.util.MediaMetaUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang.time.DateUtils;

/**
 * Runs on the IntentService worker thread, so the network and database calls below block only that
 * thread and intents are handled one at a time.
 */
public class DataSynchronizerService extends IntentService {
    private static final Logger syncLogger = Logger.getLogger("DataSynchronizerService");

    public DataSynchronizerService() {
        super("DataSynchronizerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log2.info(syncLogger, "[onHandleIntent] START");
        try {
            // The expiry check runs only once the registrar reports the token as registered on the
            // server; any exception here is logged and does not stop the metadata sync that
            // follows.
            if (GcmRegistrar.isRegisteredOnServer(getApplicationContext())) {
                Date http = GlobalApplication.getInstance().getLocalUser().getGcmExpirationDate();
                Date beforeWeek = new Date();
                // A zero timestamp means no expiry was stored yet, so it is only initialised to
                // one week ahead, without contacting the server.
                if (http.getTime() == 0) {
                    Log2.info(syncLogger, "init gcm expiration date");
                    GlobalApplication.getInstance().getLocalUser().setGcmExpirationDate(DateUtils.addWeeks(beforeWeek, 1));
                } else if (http.getTime() < beforeWeek.getTime()) {
                    Log2.info(syncLogger, "gcm expired date start");
                    // Past the expiry date the token is sent again with a PUT, and the new
                    // one-week window is stored only if that call did not throw.
                    GlobalApplication.getInstance().getApiService().putForObject(AppConfig.pushTokenRefreshUrl, null, Void.class);
                    GlobalApplication.getInstance().getLocalUser().setGcmExpirationDate(DateUtils.addWeeks(beforeWeek, 1));
                    Log2.info(syncLogger, "gcm expired date end : " + GlobalApplication.getInstance().getLocalUser().getGcmExpirationDate());
                }
            }
        } catch (Exception ex) {
            Log2.warn(syncLogger, ex);
        }

        syncMetaData();
    }

    private void syncMetaData() {
        try {
            Context context = getApplicationContext();

            List<Meta> metaListFromMedia = MediaMetaUtils.getImageMetas(context);
            Log2.verbose(syncLogger, "MetaData Size at Collected From MediaDB case of Jpeg and PNG = "
                    + metaListFromMedia.size());

            SortedSet<Meta> metaListFromDB = GlobalApplication.getInstance().getDataSource().getMetas().getAllSorted();
            Log2.verbose(syncLogger, "MetaData Size at Collected From Our MetaDB = " + metaListFromDB.size());

            final List<Meta> newMetaList /* updated entities */= new ArrayList<Meta>();
            final List<Meta> deleteMetaData/*media deleted Entity*/ = new ArrayList<Meta>();
            final List<Meta> replaceMetas = new ArrayList<Meta>();
            final SortedSet<Meta> metasForFindProcess = metaListFromDB;

            for (Meta metaFromDB : metaListFromDB) {
                // Stored rows are checked against the file system by path, not against the media
                // store, and those whose file is missing are queued for deletion.
                File thumb = new File(metaFromDB.path);

                if (!thumb.exists()) {
                    deleteMetaData.add(metaFromDB);
                }
            }

            for (final Meta metaFromMedia : metaListFromMedia) {
                try {
                    /* 해당 이미지의 db상의 이미지에 id 와 thumbnailpath 가 변경되었으면 업데이트. */
                    final Meta metaFromDB = Iterables.find(metasForFindProcess, metaFromMedia);
                    final boolean isSameThumbnail = (metaFromMedia.thumbnailPath == null && metaFromDB.thumbnailPath == null) ? true : TextUtils.equals(metaFromMedia.thumbnailPath, metaFromDB.thumbnailPath);
                    // An entry is re-written when its id changed or its thumbnail path differs,
                    // with both null counting as equal; for example ids 5 and 7 queue it even when
                    // the thumbnails match.
                    if((metaFromMedia.id != metaFromDB.id) || isSameThumbnail == false) {
                        newMetaList.add(metaFromMedia);
                    }
                } catch (Exception e) {
                    replaceMetas.add(metaFromMedia);
                }
            }

            // New and changed entries are merged into one list so that a single insertAll both
            // adds and replaces them.
            replaceMetas.addAll(newMetaList);

            DataLocalUser localUser = GlobalApplication.getInstance().getLocalUser();
            if (localUser.isNeedSyncToServerData()) {
                Log2.debug(syncLogger, "start to sync server data");
                try {
                    AlbumApi apiService = GlobalApplication.getInstance().getApiService();
                    List<PhotoDump> myPhotoDumpResults = apiService.requestListWithArgs(AppConfig.photoDumpUrl, PhotoDump.class, null);

                    for (Meta meta : replaceMetas) {
                        for (PhotoDump photoDump : myPhotoDumpResults) {
                            // Once a meta's count is above zero, further matches are skipped, so a
                            // meta at 0 that matches two dumps ends at 1.
                            if (meta.imageUploadCount <= 0 && meta.md5.equals(photoDump.checksum)) {
                                //서버에 저장된 업로드 여부를 미리 체크 해 둔다.
                                meta.imageUploadCount++;
                            }
                        }
                    }

                    // The flag is cleared only after the dump request and matching finish; on an
                    // exception it stays set and the next run retries.
                    localUser.setNeedSyncToServerData(false);
                } catch (Exception e) {
                    Log2.verbose(syncLogger, "fail to sync to server", e);
                }
                Log2.debug(syncLogger, "finish to sync server data");
            } else {
                Log2.debug(syncLogger, "not synced with server");
            }

            Log2.info(syncLogger, "[onHandleIntent] replaceMetasInBatch : " + replaceMetas);
            GlobalApplication.getInstance().getDataSource().getMetas().insertAll(replaceMetas);

            //media 에서 지워진 파일들 삭제
            Log2.info(syncLogger, "[onHandleIntent] delete size : " + deleteMetaData.size());
            if (!deleteMetaData.isEmpty()) {
                GlobalApplication.getInstance().getDataSource().getMetas().deleteAll(deleteMetaData);
            }

            Intent uploadIntent = new Intent(context, MetaUploadService.class);
            startService(uploadIntent);
        } catch (Exception e) {
            Log2.warn(syncLogger, e);
        }

        // Posted outside the try, so listeners hear of completion even when the sync failed
        // part-way.
        de.greenrobot.event.EventBus.getDefault().post(new SyncEvents.DataSyncComplete());
    }
}
