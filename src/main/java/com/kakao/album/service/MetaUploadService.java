/*
 * Sends photo metadata from the local store to the server. Each handled intent loads every Meta
 * record, keeps those with a valid taken date and nonzero latitude and longitude, and uploads them
 * when the user's device is valid. After a call that doesn't throw, every loaded record,
 * filtered-out ones included, gets uploaded set to 1. The whole collection is then written back
 * with insertAll whatever the outcome. The binder has no methods, and the lifecycle overrides only
 * delegate to IntentService.
 */
package com.kakao.album.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.kakao.album.api.ApiException;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MetaUploadService extends IntentService {
    private static final Logger LOG = Logger.getLogger("MetaUploadService");
	MetaUploadBinder binder;
	
	public MetaUploadService() {
		super(MetaUploadService.class.getSimpleName());
		// Created with the service, so onBind can return it at any time.
		binder = new MetaUploadBinder();
	}
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Without tokens nothing is loaded or written.
		if (!GlobalApplication.getInstance().getLocalUser().hasTokens()) {
			Log2.warn(LOG, "[onHandleIntent] api manager not registered");
			return;
		}
        try {
            Log2.info(LOG, "[onHandleIntent] START");
            Collection<Meta> metas = GlobalApplication.getInstance().getDataSource().getMetas().getAll();
            Log2.info(LOG, "MetaData Size at Collected From Our MetaDB = " + metas.size());
            if( !metas.isEmpty()) {
            	List<Meta> metasForUpload = new ArrayList<Meta>();
            	for(Meta meta : metas){
            		// 촬영일이 잘못된 경우와
            		// 위도나 경도가 0 일 경우 서버에 보내지 않음
            		if( Meta.isTakenDateValid(meta)
            				&& (meta.getLatitude() != 0 && meta.getLongitude() !=0)){
            			metasForUpload.add(meta);
            			Log2.debug(LOG, "adding metasFroUpload = " + meta.id);
            		}
            	}
            	
            	try{
                    if (GlobalApplication.getInstance().getLocalUser().isUserValidDevice()) {
                        // An empty filtered list skips the call but still marks every record
                        // uploaded.
                        if(!metasForUpload.isEmpty()) GlobalApplication.getInstance().getApiService().updateMetadata(metasForUpload);
                        // Reached only when updateMetadata returns or is skipped; after an
                        // ApiException or any other exception the flags stay as loaded.
                        for (Meta meta : metas) {
                            meta.uploaded = 1;
                        }
                    } else {
                        // An invalid device leaves every flag unchanged.
                        Log2.warn(LOG, "[onHandleIntent] is not valid device - skip upload");
                    }
            	}catch (ApiException e) {
            		Log2.error(LOG, "api server error" + e);
            	}catch(Exception e){
                    Log2.warn(LOG, e);
            	}
            	
            	// 업로드 결과와 관계없이 모두 저장
            	GlobalApplication.getInstance().getDataSource().getMetas().insertAll(new ArrayList<Meta>(metas));
            }
        } catch (Exception e) {
            Log2.warn(LOG, e);
        }
	}

	/**
	 * Empty, so a bound client gets no operations.
	 */
	public final class MetaUploadBinder extends Binder {
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void setIntentRedelivery(boolean enabled) {
		super.setIntentRedelivery(enabled);
	}
}
