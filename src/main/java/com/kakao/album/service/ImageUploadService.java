/*
 * Runs queued photo uploads in the background and reports progress through an ongoing
 * notification. onStartCommand, on the main thread, gathers pending Upload records whose files
 * still exist into a map keyed by album, queues that map on pendingQueue and tracks each upload in
 * uploadingList. The IntentService worker then polls one map per handled intent. For each album it
 * cuts the list into batches with prepareBatch, resizes the images and sends them through the API
 * service, then records success or failure with the upload watcher and the upload store. Bound
 * clients cancel uploads through ImageUploadBinder, which shares cancelledList and the
 * notification with the worker under the service's monitor.
 */
package com.kakao.album.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.crashlog.client.CrashReporter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.kakao.album.R;
import com.kakao.album.api.ApiException;
import com.kakao.album.api.ErrorCode;
import com.kakao.album.api.request.PhotoRequest;
import com.kakao.album.api.request.PhotosUploadRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Upload;
import com.kakao.album.database.UploadDao;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photo;
import com.kakao.album.model2.Photos;
import com.kakao.album.ui.activity.UploadErrorStatusActivity;
import com.kakao.album.ui.activity.UploadStatusActivity;
import com.kakao.album.util.ApiLevelUtil;
import com.kakao.album.util.ImageUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.springframework.http.HttpStatus;

public class ImageUploadService extends IntentService {
    private static final Logger LOG = Logger.getLogger("ImageUploadService");

	/**
	 * With a value of 1 each batch holds at most one photo, so an album's batch count equals its
	 * upload count.
	 */
	private static final int REQUEST_COUNT = 1;	    // 요청당 이미지 갯수
	private static final int NOTIFICATION_ID = 1;	

	/**
	 * The pattern gives 14 digits, year through seconds with no separators, in the default time
	 * zone; toRequest uses it for the server timestamp.
	 */
	private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

	/**
	 * Created in onCreate and nulled in onDestroy; onBind hands out this one instance.
	 */
	private ImageUploadBinder binder;
	private NotificationManager notificationManager;
	/**
	 * Kept between calls so updateNotification can change the title and progress and rebuild; it
	 * stays null below Honeycomb.
	 */
	private Notification.Builder notificationBuilder;
	private Notification notification;
	/**
	 * Counts photos sent since onCreate and is not reset between intents, so the progress shown
	 * spans every batch handled so far.
	 */
	private int uploadedCount;
	/**
	 * Holds each upload handed to the worker and not cancelled; its size is the progress maximum,
	 * and onStartCommand checks it so a later start doesn't queue the same upload twice.
	 */
	private List<Upload> uploadingList;
	/**
	 * Holds copies of cancelled uploads; prepareBatch skips any queued upload that matches one, so
	 * a cancel also reaches maps already polled. It is only cleared by onDestroy.
	 */
	private List<Upload> cancelledList;
	/**
	 * Holds one map per onStartCommand, keyed by album id; it is filled on the main thread and
	 * polled on the worker thread, hence a concurrent queue.
	 */
	private Queue<ListMultimap<Long, Upload>> pendingQueue;
	/**
	 * Set on the user max exceed error and reset at the start of each handled intent, so once set,
	 * every remaining batch of every album in that intent fails without a request.
	 */
	private ApiException fullSpaceError;
	/**
	 * Set on the album max exceed error and reset for each album, so it only cuts short the rest
	 * of that album's batches.
	 */
	private ApiException albumFullError;
	
	/**
	 * Cursor into the current album's upload list; reset to 0 for each album and advanced only by
	 * prepareBatch.
	 */
	private int requestIndex = 0;
	
	public ImageUploadService() {
		super(ImageUploadService.class.getSimpleName());
	}
	
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public void onCreate() {
		super.onCreate();
		Log2.info(LOG, "++ onCreate");
		uploadedCount = 0;
		notificationManager = (NotificationManager)getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		pendingQueue = new ConcurrentLinkedQueue<ListMultimap<Long, Upload>>();
		uploadingList = new ArrayList<Upload>();
		cancelledList = new ArrayList<Upload>();
		binder = new ImageUploadBinder(this);
		
		// initialize notification
		if (isApiReady() && getUploadStore().countPending() > 0) {
			// The progress notification is shown at creation only when a user with tokens has
			// pending uploads in the store.
			initNotification();
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued; it builds the work that the matching
	 * onHandleIntent call will poll.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log2.info(LOG, "++ onStartCommand");
		if (isApiReady()) {
			ListMultimap<Long, Upload> pendingMap = ArrayListMultimap.create();
			
			for (Upload upload : getUploadStore().findPendingUploads()) {
				// Upload serves as the predicate, so an upload already tracked in uploadingList is
				// not queued again by a later start.
				if (!Iterables.any(uploadingList, upload)) {
					// Uploads whose source file is gone are not queued; they go to the data
					// source's update instead.
					if (new File(upload.filename).exists()) {
						pendingMap.put(upload.albumId, upload);
						uploadingList.add(upload);
					} else {
						GlobalApplication.getInstance().getDataSource().update(upload);
					}
				}
			}
			// The map is queued even when empty; onHandleIntent treats an empty map as nothing to
			// do and cancels the notification.
			pendingQueue.add(pendingMap);
			GlobalApplication.getInstance().getUploadWatcher().enqueue(uploadingList);
		}
		// The superclass queues the intent for the worker thread, so each start leads to one
		// onHandleIntent call and one poll.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * IntentService stops itself once its queue is drained and this runs; it clears the watcher
	 * and hides the progress notification.
	 */
	public void onDestroy() {
		Log2.info(LOG, "-- onDestroy");
		uploadedCount = 0;
		pendingQueue = null;
		uploadingList = null;
		cancelledList = null;
		binder = null;

		GlobalApplication.getInstance().getUploadWatcher().clearUploads();
		cancelNotification();
		notificationManager = null;
		notification = null;
		notificationBuilder = null;
		super.onDestroy();
	}
	
	private static UploadDao getUploadStore() {
		return GlobalApplication.getInstance().getDataSource().getUploads();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time. Without tokens it returns
	 * before polling, so the map stays queued.
	 */
	protected void onHandleIntent(Intent intent) {
		Log2.info(LOG, "++ onHandleIntent");
		if (!isApiReady()) {
			Log2.warn(LOG, "[onHandleIntent] api manager not registered");
			return;
		}
		
		ListMultimap<Long, Upload> pendingMap = pendingQueue.poll();
		if (pendingMap == null || pendingMap.isEmpty()) {
			cancelNotification();
			return;
		}
		
		fullSpaceError = null;
		// Albums run one after another; each batch's errors are caught, so later batches and
		// albums still run.
		for (Long albumId : pendingMap.keySet()) {
			List<Upload> uploadList = pendingMap.get(albumId);
			int totalSize = uploadList.size();
			boolean addByAlbumCreate = false;
			// If any upload in the album is an auto insert, every request for that album carries
			// the flag.
			for (Upload upload : uploadList) {
				if (Upload.isAutoInsert(upload)) {
					addByAlbumCreate = true;
					break;
				}
			}
			// Ceiling division: 5 uploads with a request count of 2 give 2 + 1 = 3 batches; with
			// the count of 1 they give 5 + 0 = 5.
			int totalBatch = totalSize / REQUEST_COUNT + (totalSize % REQUEST_COUNT > 0 ? 1 : 0 );
			List<Photo> resultList = new ArrayList<Photo>(totalSize);
			
			Log2.debug(LOG, "upload album id :" + albumId + " / size : " + totalSize);
			albumFullError = null;
			requestIndex = 0;
			for (int i = 0; i < totalBatch; i++) {
				List<PhotoRequest> photoRequests = new ArrayList<PhotoRequest>(REQUEST_COUNT);
				List<Upload> pendingList = new ArrayList<Upload>();
				
				// Fills photoRequests and pendingList with the next slice. Cancelled uploads are
				// skipped, so a batch can come back empty and then sends nothing.
				prepareBatch(uploadList, totalSize, totalBatch, photoRequests, pendingList);
				
				if (!photoRequests.isEmpty() ) {
					// After a full-space error, the remaining batches are marked failed and their
					// records go to removeUploadRecords without being sent.
					if(fullSpaceError != null){
						GlobalApplication.getInstance().getUploadWatcher().markFailed(pendingList, fullSpaceError);
						removeUploadRecords(albumId, photoRequests);
						continue;
					}else if(albumFullError != null){
						GlobalApplication.getInstance().getUploadWatcher().markFailed(pendingList, albumFullError);
						continue;
					}

					PhotosUploadRequest request = new PhotosUploadRequest();
					try {
						request.addByAlbumCreate = addByAlbumCreate;
						// Flags the album's last batch as the end of the request.
						request.endOfRequest = i == totalBatch - 1;
						// If resizing throws, request.files stays null and the finally block skips
						// deletion.
						request.files = buildImageFiles(getApplicationContext(), albumId, photoRequests);
						request.photoRequests = photoRequests;
						List<Photo> photos = GlobalApplication.getInstance().getApiService().getPhotos(request, albumId);
						// The watcher, count, notification, store and event bus are updated only
						// after getPhotos returns without throwing.
						GlobalApplication.getInstance().getUploadWatcher().markCompleted(pendingList);
						resultList.addAll(photos);
						uploadedCount += photoRequests.size();
						updateNotification();
						markUploaded(albumId, photoRequests);
						
						// 업로드된 사진으로 앨범 이벤트를 발생 시킨다.
						EventBus.getDefault().post(AlbumEvents.UploadPhotos.of(albumId, Photos.fromList(photos)));
					} catch (OutOfMemoryError oom) {
						// Out of memory is caught on its own so this batch fails and the loop
						// moves on to the next batch.
						GlobalApplication.getInstance().getUploadWatcher().markFailed(pendingList, oom);
						Log2.error(LOG, "oom : " + oom.getMessage());
                        showErrorNotification();
                        System.gc();
						
						CrashReporter.report(new Exception("[oom] failed to upload image => " + " album id : " + albumId + " / request : " + request, oom));
					} catch (Exception e) {
						GlobalApplication.getInstance().getUploadWatcher().markFailed(pendingList, e);
						Log2.error(LOG, "upload fail : ", e);
						showErrorNotification();
						// Only an ApiException with status 404, 403 or 400 affects later batches;
						// any other failure only marks this batch failed.
						if(e instanceof ApiException){
							ApiException ae = (ApiException)e;
							HttpStatus status = ae.getStatus();
							if (status == HttpStatus.NOT_FOUND || status == HttpStatus.FORBIDDEN || status == HttpStatus.BAD_REQUEST) {
								Log2.error(LOG, "upload fail : album not found : " + status);

								// Both limit codes delete albumId from the data source and
								// broadcast the same action with the server message; they differ
								// only in which error field is set.
								if ( ae.getErrorCode() == ErrorCode.user_max_photo_upload_exceed) {
									GlobalApplication.getInstance().getDataSource().delete(albumId);
									Intent intent1 = new Intent();
									intent1.setAction("com.kakao.album.action.fullUploadSpace");
									intent1.putExtra("error", ae.getMessage());
									sendBroadcast(intent1);
									fullSpaceError = ae;
								} else if ( ae.getErrorCode() == ErrorCode.album_max_photo_upload_exceed) {
									GlobalApplication.getInstance().getDataSource().delete(albumId);
									Intent intent1 = new Intent();
									intent1.setAction("com.kakao.album.action.fullUploadSpace");
									intent1.putExtra("error", ae.getMessage());
									sendBroadcast(intent1);
									albumFullError = ae;
								} else {
									// Any other error code with these statuses sends the batch's
									// records to removeUploadRecords.
									removeUploadRecords(albumId, photoRequests);
								}
							}
						}
						CrashReporter.report(new Exception("[exception] failed to upload image => " + " album id : " + albumId + " / request : " + request, e));
					} finally {
						// Runs on success and failure alike, so the resized files are removed
						// either way.
						deleteTempFiles(request);
					}
				}
			}
		}
		
		// Another start may have queued a map while this one ran; in that case the notification
		// stays up.
		if (pendingQueue.isEmpty()) {
			cancelNotification();
		}
	}

	/**
	 * Synchronized with cancelUpload on the service so cancelledList is not changed mid-scan. It
	 * reads up to REQUEST_COUNT entries from requestIndex and stops at the list end: with index 4
	 * of 5 and a count of 2, it reads one.
	 */
	private synchronized void prepareBatch(List<Upload> uploadList, int totalSize, int totalBatch, List<PhotoRequest> photoRequests, List<Upload> pendingList) {
		Log2.debug(LOG, "requestCount : " + totalBatch+" / "+requestIndex);
		for(int i=0; i<REQUEST_COUNT; i++ ){
			if(requestIndex >= totalSize) break;

			Upload upload = uploadList.get(requestIndex++);
			// A cancelled upload still advances requestIndex, so it is dropped from this pass for
			// good.
			if (!Iterables.any(cancelledList, upload)) {
				pendingList.add(upload);
				photoRequests.add(toRequest(upload));
			}else{
				Log2.debug(LOG, "detected cancel upload : " + upload.albumId + " / " + upload.checksum);
			}
		}
	}

    /**
     * Deletes each attached file; files is null when no image was built.
     */
    private static void deleteTempFiles(PhotosUploadRequest request) {
		if (request.files != null) {
			for (File file : request.files) {
				file.delete();
			}
		}
	}

    /**
     * For each request, builds an Upload that carries only the album id and checksum and passes it
     * to the data source's update.
     */
    private static void removeUploadRecords(Long albumId, List<PhotoRequest> photoRequests) {
        for (PhotoRequest photoRequest : photoRequests) {
            Upload upload = new Upload();
            upload.albumId = albumId;
            upload.checksum = photoRequest.checksum;
            GlobalApplication.getInstance().getDataSource().update(upload);
        }
    }


	/**
	 * Marks each sent checksum as uploaded for this album in the upload store.
	 */
	private static void markUploaded(Long albumId, List<PhotoRequest> photoRequests) {
		for(PhotoRequest request : photoRequests){
			getUploadStore().markUploaded(request.checksum, albumId);
		}
	}
	
	/**
	 * Called on a binder thread through ImageUploadBinder. Any exception is logged and swallowed,
	 * so the caller is never told whether the cancel took effect.
	 */
	public final synchronized void cancelUpload(Upload upload) {
	    Log2.info(LOG, "cancel / album id : " + upload.albumId + " / checksum : " + upload.checksum);
		try{
			GlobalApplication.getInstance().getDataSource().update(upload);
			// Removing it here lowers the progress maximum that updateNotification shows below.
			Iterables.removeIf(uploadingList, upload);
			
			// Keeping a copy lets prepareBatch skip this upload even inside a map the worker has
			// already polled.
			cancelledList.add(upload.copy());
			GlobalApplication.getInstance().getUploadWatcher().dequeue(upload);
			updateNotification();
			// When the album has no active uploads left but some inserted ones, the API service's
			// delete is called on the album's users path on a new thread, so the caller doesn't
			// wait. A failure there is only logged.
			if( getUploadStore().countActiveByAlbum(upload.albumId) == 0 
					&& getUploadStore().countInsertedByAlbum(upload.albumId) != 0){
				final long albumId = upload.albumId;
				Log2.info(LOG, "detecte leave album : "+albumId);
				new Thread(new Runnable() {

					@Override
					public void run() {
						try{

							String url = "/albums/"+albumId+"/users";
							GlobalApplication.getInstance().getApiService().delete(url, Album.class);
						}catch(Exception e){
							Log2.error(LOG, "album delete api call fail ", e);
						}						
					}
				}).start();

			}
		}catch(Exception e){
			Log2.warn(LOG, e);
		}
	}

    /**
     * Returns true only when the local user holds tokens; onCreate, onStartCommand and
     * onHandleIntent check it before using the API or the store.
     */
    static private boolean isApiReady(){
        if(GlobalApplication.getInstance().getLocalUser().hasTokens()){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Builds the ongoing progress notification in one of three ways by API level and posts it
     * under NOTIFICATION_ID. The maximum is uploadingList's size at that moment, and progress
     * starts at 0.
     */
    private void initNotification() {
		final String tickerText = getString(R.string.uploading_image);
		final String contentText = String.format(getString(R.string.format_uploading_image));
		Intent intent = new Intent(getApplicationContext(), UploadStatusActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A tap opens the upload status screen, and SINGLE_TOP reuses that screen if it is already
		// on top.
		final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

		final int maxProgress = uploadingList.size();
		if (ApiLevelUtil.hasHoneycomb()) {
			Log2.info(LOG, "[initalizeNotification] new api - has honeycomb");
			notification = null;
			notificationBuilder = null;
            // From Ice Cream Sandwich on, the builder's own progress bar is used; Honeycomb gets
            // the custom layout through setContent.
            if(ApiLevelUtil.hasIceCream()){
                notificationBuilder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.statusicon)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher))
                .setOngoing(true)
                .setTicker(tickerText)

				.setContentTitle(contentText)
                .setContentIntent(pendingIntent)
                .setProgress(maxProgress, 0, false);

            }else {
                RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_upload);
                contentView.setImageViewResource(R.id.notification_upload_icon, R.drawable.ic_launcher);
                contentView.setTextViewText(R.id.notification_upload_text, contentText);
                contentView.setProgressBar(R.id.notification_upload_progress, maxProgress, 0, false);
                notificationBuilder = new Notification.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.statusicon)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher))
                        .setOngoing(true)
                        .setTicker(tickerText)
                        .setContentIntent(pendingIntent)
                        .setContent(contentView);
            }
			
			
			// Uses build() from Jelly Bean on and getNotification() before it.
			if (ApiLevelUtil.hasJellyBean()) {
				notification = notificationBuilder.build();
			} else {
				notification = notificationBuilder.getNotification();
			}
		} else {
			// Below Honeycomb the Notification is built directly, with the custom layout and the
			// ongoing flag.
			Log2.info(LOG, "[initalizeNotification] old api");
			notification = null;
			notificationBuilder = null;

			final RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_upload);
			contentView.setImageViewResource(R.id.notification_upload_icon, R.drawable.ic_launcher);
			contentView.setTextViewText(R.id.notification_upload_text, contentText);
			contentView.setProgressBar(R.id.notification_upload_progress, maxProgress, 0, false);
			notification = new Notification(R.drawable.statusicon, tickerText, 0);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.contentIntent = pendingIntent;
			notification.contentView = contentView;
		}
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Does nothing when the manager is null.
	 */
	private void cancelNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Creates the notification on first use, then redraws the title and progress; 3 sent of 10
	 * tracked shows 3/10. It is synchronized because both the worker and cancelUpload call it.
	 */
	@SuppressLint("NewApi")
	private synchronized void updateNotification() {
		if (notification == null) {
			initNotification();
		}

		final int maxProgress = uploadingList.size();
		final String contentText = String.format(getString(R.string.format_uploading_status), uploadedCount, maxProgress);
		if (ApiLevelUtil.hasIceCream()) {
			Log2.info(LOG, "[updateNotification] new api - has ICE");
			notificationBuilder.setContentTitle(contentText);
			notificationBuilder.setProgress(maxProgress, uploadedCount, false);
			if (ApiLevelUtil.hasJellyBean()) {
				notification = notificationBuilder.build();
			} else {
				notification = notificationBuilder.getNotification();
			}
		} else if (ApiLevelUtil.hasHoneycomb()) {
			// Honeycomb edits the stored custom view and rebuilds, so the builder keeps that view.
			Log2.info(LOG, "[updateNotification] new api - honeycomb");
			notification.contentView.setProgressBar(R.id.notification_upload_progress, maxProgress, uploadedCount, false);
			notification.contentView.setTextViewText(R.id.notification_upload_text, contentText);
			notificationBuilder.setContent(notification.contentView);
			if (ApiLevelUtil.hasJellyBean()) {
				notification = notificationBuilder.build();
			} else {
				notification = notificationBuilder.getNotification();
			}
		} else {
			// Below Honeycomb the existing notification's view is changed in place and posted
			// again.
			Log2.info(LOG, "[updateNotification] old api");
			notification.contentView.setProgressBar(R.id.notification_upload_progress, maxProgress, uploadedCount, false);
			notification.contentView.setTextViewText(R.id.notification_upload_text, contentText);
		}
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * Bound clients receive this binder; its only operation forwards cancels to the service.
	 */
	public static final class ImageUploadBinder extends Binder {
	    private final ImageUploadService service;

	    public ImageUploadBinder(ImageUploadService service) {
	        this.service = service;
	    }
	
	    public final void cancelUpload(Upload upload) {
	    	service.cancelUpload(upload);
	    }
	}

	/**
	 * Copies the file name and checksum. The timestamp string is read as epoch milliseconds and
	 * formatted with DATE_FORMAT, and a latitude or longitude of exactly 0 is sent as null.
	 */
	public static PhotoRequest toRequest(Upload upload) {
		PhotoRequest request = new PhotoRequest();
		request.filename = upload.filename;
		request.checksum = upload.checksum;
		request.timestamp = DATE_FORMAT.format(new Date(Long.valueOf(upload.timestamp)));
		request.latitude = upload.getLatitude() == 0? null : upload.getLatitude();
		request.longitude = upload.getLongitude() == 0? null : upload.getLongitude();
		return request;
	}

	/**
	 * Resizes each request's file for the album and writes the resulting width and height back
	 * into the request, so the requests change in place. Returns null for an empty list, otherwise
	 * the files in request order.
	 */
	public static File[] buildImageFiles(Context context, Long albumId, List<PhotoRequest> photoRequests)
            throws ImageReadException, ImageWriteException, IOException {
		File[] files = null;
		if (!photoRequests.isEmpty()) {
			List<File> fileList = new ArrayList<File>();
			for (PhotoRequest photoRequest : photoRequests) {
				Log2.debug(LOG, "photoRequest filename : "+photoRequest.filename);
                ImageUtils.ResizedImage resizedImage = ImageUtils.resizeImage(context, String.valueOf(albumId), photoRequest.filename, 90);
                fileList.add(resizedImage.getFile());
                photoRequest.width = resizedImage.getWidth();
                photoRequest.height = resizedImage.getHeight();
			}
			files = new File[fileList.size()];
			for (int i =0; i < fileList.size(); i++) {
				files[i] = (File) fileList.get(i);
			}
			
		}
		return files;
	}

	/**
	 * Kept apart from NOTIFICATION_ID so an error can show beside the progress notification.
	 */
	static private final int UPLOAD_ERROR_NOTIFICATION_ID = 4303; // 업로드 에러 알림용으로 하드코딩된 ID 입니다. 유의해주세요
	/**
	 * Does nothing once onDestroy has nulled the manager. It cancels the previous error
	 * notification first, so only the latest one shows.
	 */
	private void showErrorNotification(){
		if(notificationManager == null) return;
		
        long when = System.currentTimeMillis();
        notificationManager.cancel(UPLOAD_ERROR_NOTIFICATION_ID);
        
        final String contentTitle = getString(R.string.app_name);
        final Intent errorIntent = new Intent(getApplicationContext(), UploadErrorStatusActivity.class);

        // The current time, truncated to int, is the request code, so each error gets its own
        // PendingIntent.
        final PendingIntent errorPendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) when, errorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final String msgText = getString(R.string.error_unkown_upload);
        
        Notification errorNotification = null;
        // Honeycomb and later use the builder, and older versions fill a Notification through
        // setLatestEventInfo; both auto-cancel on tap.
        if (ApiLevelUtil.hasHoneycomb()) {
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            Notification.Builder builder = new Notification.Builder(getApplicationContext())
            .setSmallIcon(R.drawable.statusicon)
            .setLargeIcon(largeIcon)
            .setAutoCancel(true)
            .setWhen(when)
            .setTicker(msgText)
            .setContentTitle(contentTitle)
            .setContentText(msgText)
            .setContentIntent(errorPendingIntent);
            
            if (ApiLevelUtil.hasJellyBean()) {
            	errorNotification = builder.build();
            } else {
            	errorNotification = builder.getNotification();
            }
        } else {
            errorNotification = new Notification(R.drawable.statusicon, msgText, when);
            errorNotification.setLatestEventInfo(getApplicationContext(), contentTitle, msgText, errorPendingIntent);
            errorNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
		
        notificationManager.notify(UPLOAD_ERROR_NOTIFICATION_ID, errorNotification);
    }
}
