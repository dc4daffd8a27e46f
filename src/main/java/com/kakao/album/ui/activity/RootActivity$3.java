package com.kakao.album.ui.activity;

import static com.kakao.common.log.Log2.debug;
import static com.kakao.common.log.Log2.warn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;

import com.a.a.d;
import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.account.KakaoManager;
import com.kakao.album.account.KakaoUser;
import com.kakao.album.api.request.UserRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.model2.User;
import com.kakao.album.task.BaseTask;

/**
 * Account check run from onCreate. execute returns whether the account dialog should appear, and
 * onSuccess shows that dialog.
 */
final class RootActivity$3 extends BaseTask.ErrorOnlyTask {

	RootActivity$3(RootActivity rootActivity) {
		this.rootActivity = rootActivity;
	}
	final RootActivity rootActivity;

	@Override
	public final void onSuccess(Object data) {
		// The dialog offers to open KakaoTalk when installed, or its store page when not.
		if ((Boolean)data) {
			final RootActivity activity = rootActivity;
			final boolean isInstalledKakaoTalk = KakaoManager.isKakaoTalkInstalled( activity );
			Dialog dialog = (new AlertDialog.Builder( activity )).setTitle( R.string.dialog_title_check_kakao_acount ).setMessage(
				isInstalledKakaoTalk ? R.string.dialog_msg_check_kakao_acount : R.string.dialog_msg_check_kakao_acount_not_exist )
				.setPositiveButton( isInstalledKakaoTalk ? R.string.start_kakaotalk : R.string.start_kakaotalk_not_exist,
					new RootActivity$5( activity, isInstalledKakaoTalk ) )
				.setNegativeButton( android.R.string.cancel, new RootActivity$4( activity ) ).create();

			// Skipped while finishing. A show() failure is swallowed because the window may
			// already be gone.
			try {
				if (!activity.isFinishing())
					dialog.show();
			} catch (Exception e) {

			}
		}
	}

	@Override
	public final Object execute() throws Exception {
		return checkAccountState();
	}

	/**
	 * Returns true only when the fetched user has an empty hashedTalkUserId, which triggers the
	 * dialog.
	 */
	private Boolean checkAccountState() throws Exception {
		KakaoUser kakaoUser = KakaoManager.fetchUser();
		// Status 0 or 10 is treated as a missing user.
		boolean isMissingUser = kakaoUser.status == 0 || kakaoUser.status == 10;
		boolean isInvalidHashedTalkId = !TextUtils.isEmpty( kakaoUser.hashedTalkUserId );
		// For a present user who is locally logged in, a diagnostic report is built and sent. It
		// records only whether the access token exists, never its value.
		if( !isMissingUser && RootActivity.getLocalUser().isLoggedIn() ) {
			final String lastKakaoAccessToken = RootActivity.getLocalUser().getKakaoAccessToken();
			final long lastAlbumUserId = RootActivity.getLocalUser().getUserId();
			String report = (new StringBuilder( "[failed to call me.json] \n / local - kakao access token : " ).append( TextUtils.isEmpty( lastKakaoAccessToken ) ? "empty" : "exists" ).append(
				"\n / local - album user id : " ).append( lastAlbumUserId ).append( "\n / local - album user name : " )
				.append( RootActivity.getLocalUser().getNickname() ).append( "\n / response - kakao user obj : " ).append( kakaoUser )).toString();
			debug( RootActivity.LOG, "error check kakao user", report );

			// Reporting failures are only logged, so the check still completes.
			try {
				Exception error = new IllegalStateException( report );
				d.a( error );
				GlobalApplication.getInstance().getRestTemplate().put( AppConfig.reportUrl, RootActivity.LOG.getName() + " / " + error.toString());
			} catch (Exception e) {
				warn( RootActivity.LOG, e );
			}
		}

		// A non-empty hashed talk id refreshes the local Kakao user.
		if( isInvalidHashedTalkId ) {
			RootActivity.getLocalUser().setExistHashTalkUserId();

			// An album user is created only when no album user name is stored and Kakao supplies a
			// nickname. The stored profile URL is preferred over Kakao's. A failure only logs and
			// leaves the local user unchanged.
			if( TextUtils.isEmpty( RootActivity.getLocalUser().getNickname() ) && !TextUtils.isEmpty( kakaoUser.nickname ) ) {
				try {
					String profileImageUrl = RootActivity.getLocalUser().getProfileImageUrl();
					if( TextUtils.isEmpty( profileImageUrl ) ) {
						profileImageUrl = kakaoUser.profileImageUrl;
					}
					User user = rootActivity.getSession().patchForObject( AppConfig.usersUrl, new UserRequest( kakaoUser.nickname, profileImageUrl ), User.class );
					RootActivity.getLocalUser().saveProfile( user );
				} catch (Exception e) {
					warn( RootActivity.LOG, e );
				}
			}

			debug( RootActivity.LOG, (new StringBuilder( "exist hashed talk id : " ).append( kakaoUser.hashedTalkUserId )).toString() );
		} else {
			warn( RootActivity.LOG, "not found hashed talk id" );
		}

		return !isInvalidHashedTalkId;
	}
}
