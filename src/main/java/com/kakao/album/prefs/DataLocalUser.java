/*
 * Keeps the signed-in user's profile, session tokens and assorted app flags in one preference
 * file, through the base class's cached typed accessors. Tokens and the service user id are
 * encrypted with CoordinateCipher before storing. They are decrypted on first read and the plain
 * value is held in a field. Those fields, with userId and notiType, start at sentinel values that
 * mean "not loaded yet". saveProfile writes a server User into the file, and clear resets the
 * fields and removes every stored key except uuid.
 */
package com.kakao.album.prefs;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.kakao.album.auth.TokenResponse;
import com.kakao.album.model2.User;
import com.kakao.album.util.CoordinateCipher;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 로컬 프로필 관리.
 */
public final class DataLocalUser extends BaseSharedPreference {
	protected static final Logger LOG2 = Logger.getLogger("DataLocalUser");

	// key placeholder
	private byte[] cipherKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	private long userId = -1;
	/**
	 * These string fields cache plain text. An empty string means the stored cipher text has not
	 * been decrypted yet.
	 */
	private String serviceUserId = "";
	private String accessToken = "";
	private String refreshToken = "";
	private String kakaoAccessToken = "";
	private String kakaoRefreshToken = "";
	/**
	 * -3 marks notiType as not loaded. getNotiType treats any value below -2 as that marker.
	 */
	private int notiType = -3;

	public DataLocalUser(Context context) {
		super(context, "KakaoAlbum.perferences");
	}

	public long getUserId() {
		// While the field is below zero, this reads the stored id (default -1) on every call
		// without filling the field. Only saveProfile sets the field.
		return userId < 0 ? getLong("userId", -1) : userId;
	}

	public void setAccessToken(String accessToken) {
		// Writes only when the value differs from the in-memory copy. That copy is empty before
		// any read, so the first call re-encrypts and stores. accessToken must not be null,
		// because equals is called on it.
		if (!accessToken.equals(this.accessToken)) {
			this.accessToken = accessToken;
			CoordinateCipher cipher = new CoordinateCipher(cipherKey);
			putString("accessToken", cipher.encrypt(accessToken));
		}
	}

	public String getAccessToken() {
		// Decrypts once and keeps the result. If no cipher text is stored, it returns null and
		// leaves the field empty, so the next call looks again.
		if (TextUtils.isEmpty(accessToken)) {
			String cipherStrAccessToken = getString("accessToken", null);
			if (cipherStrAccessToken == null) {
				return null;
			}
			CoordinateCipher cipher = new CoordinateCipher(cipherKey);
			this.accessToken = cipher.decrypt(cipherStrAccessToken);
		}
		return accessToken;
	}

	public void setRefreshToken(String refreshToken) {
		if (!refreshToken.equals(this.refreshToken)) {
			this.refreshToken = refreshToken;
			CoordinateCipher cipher = new CoordinateCipher(cipherKey);
			putString("refreshToken", cipher.encrypt(refreshToken));
		}
	}

	public String getRefreshToken() {
		if (TextUtils.isEmpty(refreshToken)) {
			String cipherStrRefreshToken = getString("refreshToken", null);
			if (cipherStrRefreshToken == null) {
				return null;
			}
			CoordinateCipher cipher = new CoordinateCipher(cipherKey);
			this.refreshToken = cipher.decrypt(cipherStrRefreshToken);
		}
		return refreshToken;
	}

	public String getKakaoAccessToken() {
		if (TextUtils.isEmpty(kakaoAccessToken)) {
			String cipherStrAccessToken = getString("kakaoAccessToken", null);
			if (cipherStrAccessToken == null) {
				return null;
			}
			CoordinateCipher cipher = new CoordinateCipher(cipherKey);
			this.kakaoAccessToken = cipher.decrypt(cipherStrAccessToken);
		}
		return kakaoAccessToken;
	}

	public void setKakaoAccessToken(String kakaoAccessToken) {
		if (!kakaoAccessToken.equals(this.kakaoAccessToken)) {
			this.kakaoAccessToken = kakaoAccessToken;
			CoordinateCipher cipher = new CoordinateCipher(cipherKey);
			putString("kakaoAccessToken", cipher.encrypt(kakaoAccessToken));
		}
	}

	public String getKakaoRefreshToken() {
		if (TextUtils.isEmpty(kakaoRefreshToken)) {
			String cipherStrRefreshToken = getString("kakaoRefreshToken", null);
			if (cipherStrRefreshToken == null) {
				return null;
			}
			CoordinateCipher cipher = new CoordinateCipher(cipherKey);
			this.kakaoRefreshToken = cipher.decrypt(cipherStrRefreshToken);
		}
		return kakaoRefreshToken;
	}

	public void setKakaoRefreshToken(String kakaoRefreshToken) {
		// Unlike the other token setters, equals is called on the field here, so a null argument
		// passes the check.
		if (!this.kakaoRefreshToken.equals(kakaoRefreshToken)) {
			this.kakaoRefreshToken = kakaoRefreshToken;
			CoordinateCipher cipher = new CoordinateCipher(cipherKey);
			putString("kakaoRefreshToken", cipher.encrypt(kakaoRefreshToken));
		}
	}

	public boolean hasTokens() {
		// True only when both decrypted tokens are non-null and non-empty.
		return !TextUtils.isEmpty(getAccessToken()) && !TextUtils.isEmpty(getRefreshToken());
	}

	public String getUuid() {
		String uuid = getString("uuid", "");
		if (TextUtils.isEmpty(uuid)) {
			// Created once: a random UUID with the current time in milliseconds appended without a
			// separator. clearAllKeys skips uuid, so this value survives clear.
			uuid = UUID.randomUUID().toString() + System.currentTimeMillis();
			putString("uuid", uuid);
		}
		return uuid;
	}

	public String getNickname() {
		return getString("nickname", "");
	}

	public String getServiceUserId() {
		if (TextUtils.isEmpty(this.serviceUserId)) {
			String cipherStrUserId = getString("serviceUserId", null);
			if (cipherStrUserId == null) {
				return null;
			}
			CoordinateCipher cipher = new CoordinateCipher(cipherKey);
			this.serviceUserId = cipher.decrypt(cipherStrUserId);
		}
		return serviceUserId;
	}

	public String getServiceUserType() {
		return getString("serviceUserType", "");
	}

	public void setKakaoAccessTokenExpiration(Long accessTokenExpiration) {
		// The Long is unboxed by putLong, so a null argument throws NullPointerException. The same
		// holds for the other expiration setters.
		putLong("kakaoAccessTokenExpiration", accessTokenExpiration);
	}

	public Long getKakaoAccessTokenExpiration() {
		return getLong("kakaoAccessTokenExpiration", 0);
	}

	public void setKakaoRefreshTokenExpiration(Long refreshTokenExpiration) {
		putLong("kakaoRefreshTokenExpiration", refreshTokenExpiration);
	}

	public Long getKakaoRefreshTokenExpiration() {
		return getLong("kakaoRefreshTokenExpiration", 0);
	}

	public void setExpiration(Long expiration) {
		putLong("expiration", expiration);
	}

	public void setUserValidDevice(boolean valid) {
		putBoolean("userValidDevice", valid);
	}

	public boolean isUserValidDevice() {
		return getBoolean("userValidDevice", false);
	}

	public String getGcmToken() {//gcmToken(Google Cloud Message Token)
		return getString("gcmToken", "");
	}

	public void setGcmToken(String gcmToken) {//gcmToken(Google Cloud Message Token)
		putString("gcmToken", gcmToken);
	}

	public boolean isReadedSuggestGuide() {
		return getBoolean("isReadedSuggestGuide", false);
	}

	public void setReadedSuggestGuide() {
		putBoolean("isReadedSuggestGuide", true);
	}

	public boolean isReadedPhotoGroupActivityGuide() {
		return getBoolean("isReadedPhotoGroupActivityGuide", false);
	}

	public void setReadedPhotoGroupActivityGuide() {
		putBoolean("isReadedPhotoGroupActivityGuide", true);
	}

	public TokenResponse getSession() {
		TokenResponse tokens = new TokenResponse();
		tokens.accessToken = getAccessToken();
		tokens.refreshToken = getRefreshToken();
		// Is 0 when no expiration was ever saved.
		tokens.expiration = getLong("expiration", 0);
		tokens.userDeviceValid = getBoolean("userValidDevice", false);
		return tokens;
	}

	public void saveProfile(User user) {
		// Compared with the in-memory id, which is -1 after construction or clear, so the first
		// save then always writes userId.
		if (user.id != this.userId) {
			this.userId = user.id;
			putLong("userId", userId);
		}
		putString("nickname", user.nickname);
		putString("profileImageUrl", user.profileImageUrl);
		putString("fullProfileImageUrl", user.fullProfileImageUrl);

		putString("serviceUserType", user.serviceUserType);
		String userId = user.serviceUserId;
		// user.serviceUserId must not be null. It is encrypted like the tokens and skipped when
		// unchanged.
		if (!userId.equals(this.serviceUserId)) {
			this.serviceUserId = userId;
			CoordinateCipher cipher = new CoordinateCipher(cipherKey);
			putString("serviceUserId", cipher.encrypt(userId));
		}

		// 첫가입이면 Push알림 허용, 재가입 및 Normal User면 이전 설정값 사용
		putBoolean("pushAllowed", getBoolean("pushAllowed", true));

		// While the field holds -3, getNotiType returns the stored value (default -1). setNotiType
		// then sees a difference, fills the field and writes it, so a missing entry is stored as
		// -1.
		setNotiType(getNotiType());
	}

	public void clear(boolean keepSessionData) {
		userId = -1;
		serviceUserId = "";
		accessToken = "";
		refreshToken = "";
		kakaoAccessToken = "";
		kakaoRefreshToken = "";
		notiType = -3;

		// With keepSessionData false, the app-notice flag and time are read before the wipe and
		// written back after it. They must be read first because clearAllKeys empties both file
		// and cache. With true, they are wiped with the rest.
		if (!keepSessionData) {
			boolean newAppNotice = getBoolean("newAppNotice", false);
			Long appNoticeUpdateTime = getLong("appNoticeUpdateTime", 0L);
			clearAllKeys();
			putBoolean("newAppNotice", newAppNotice);
			putLong("appNoticeUpdateTime", appNoticeUpdateTime);
		} else {
			clearAllKeys();
		}
	}

	private void clearAllKeys() {
		Iterator<String> iterator = getPreferences().getAll().keySet().iterator();
		Set<String> keptKeys = new HashSet<String>();
			// Every key except uuid (matched ignoring case) is removed. Putting a null string on
			// an Android editor is the same as removing that key.
			while (iterator.hasNext()) {
			String key = iterator.next();
			if(!key.equalsIgnoreCase("uuid")) {
				Log2.info(LOG2, "++ key : " + key);
				if (!keptKeys.contains(key)) {
					getEditor().putString(key, null);
				}
			}

		}
		// This commit also writes any other edit still staged on the shared editor. Clearing the
		// cache afterwards stops gets from returning wiped values.
		getEditor().commit();
		cache.clear();
	}

	public String getProfileImageUrl() {
		String url = getString("profileImageUrl", "");
		return url;
	}

	public String getFullProfileImageUrl() {
		return getString("fullProfileImageUrl", "");
	}

	public boolean isPushAllowed() {
		return getBoolean("pushAllowed", true);
	}

	public void setPushAllowed(boolean allowed) {
		putBoolean("pushAllowed", allowed);
	}

	public int getNotiType() {
		// Below -2, the stored value (default -1) is returned but not kept in the field.
		return notiType < -2 ? getInt("notiType", -1) : notiType;
	}

	public void setNotiType(int notiType) {
		if (notiType != this.notiType) {
			this.notiType = notiType;
			putInt("notiType", notiType);
		}
	}

	/**
	 * 새 앱 공지가 있는지 확인
	 */
	public boolean isNewAppNotice() {
		return getBoolean("newAppNotice", false);
	}

	/**
	 * 앱 공지 갱신 시간 저장. 이전 시간보다 새로우면 새 앱 공지로 표시
	 */
	public void setAppNoticeUpdateTime(long appNoticeUpdateTime) {
		Long currentUpdateTime = getLong("appNoticeUpdateTime", 0L);
		// With 100 stored, a new time of 200 sets the flag. A new time of 50 leaves the flag as it
		// is but still stores 50, so the saved time can move backwards. The flag is turned off by
		// clearNewAppNotice.
		if (currentUpdateTime < appNoticeUpdateTime) {
			putBoolean("newAppNotice", true);
		}
		putLong("appNoticeUpdateTime", appNoticeUpdateTime);
	}

	/**
	 * 앱 공지 확인
	 */
	public void clearNewAppNotice() {
		putBoolean("newAppNotice", false);
	}

	/**
	 * 새 버전 존재 여부
	 */
	public boolean isNewAppVersion() {
		return getBoolean("newAppVersion", false);
	}

	public void setNewAppVersion(boolean newAppVersion) {
		putBoolean("newAppVersion", newAppVersion);
	}

	public String getEmergencyNotice() {
		return getString("emergencyNotice", "");
	}

	public void setEmergencyNotice(String noticeMessage) {
		putString("emergencyNotice", noticeMessage == null ? "" : noticeMessage);
	}

	public int getSortMode() {
		return getInt("sortMode", 0);
	}

	public void setSortMode(int sortMode) {
		putInt("sortMode", sortMode);
	}

	public void setUriFromScheme(Uri uri) {
		if (uri == null) {
			// A null value removes the key from the file, so getUriFromScheme then returns null.
			putString("uriFromScheme", null);
		} else {
			putString("uriFromScheme", uri.toString());
		}
	}

	public Uri getUriFromScheme() {
		String uriString = getString("uriFromScheme", null);
		return (uriString != null) ? Uri.parse(uriString) : null;
	}

	public void setGcmExpirationDate(Date gcmExpirationDate) {
		// gcmExpirationDate must not be null. The getter returns the epoch (0 ms) when nothing was
		// saved.
		putLong("gcmExpirationDate", gcmExpirationDate.getTime());
	}

	public Date getGcmExpirationDate() {
		long dateMilliseconds = getLong("gcmExpirationDate", 0L);
		return new Date(dateMilliseconds);
	}

	public long getLastLocationTime() {
		return getLong("lastLocationTime", 0L);
	}

	public void setLastLocationTime(long lastLocationTime) {
		putLong("lastLocationTime", lastLocationTime);
	}

	public double getLastLatitude() {
		// Returns 0 when no latitude was saved or the stored text does not parse.
		return getDouble("lastLatitude");
	}

	public void setLastLatitude(double lastLatitude) {
		putDouble("lastLatitude", lastLatitude);
	}

	public double getLastLongitude() {
		return getDouble("lastLongitude");
	}

	public void setLastLongitude(double lastLongitude) {
		putDouble("lastLongitude", lastLongitude);
	}

	public void setNeedSyncToServerData(boolean needSyncToServerData) {
		putBoolean("needSyncToServerData", needSyncToServerData);
	}

	public boolean isNeedSyncToServerData() {
		// Defaults to true, so a fresh or cleared file reports that a sync is needed.
		return getBoolean("needSyncToServerData", true);
	}

	public void setEmergencyNoticeDate(long emergencyNoticeDate) {
		long currentEmergencyNoticeDate = getLong("emergencyNoticeDate", 0L);
		// With 100 stored, a new date of 200 sets the show flag and stores 200. Calling again with
		// 200 or less clears the flag and keeps the stored date.
		if (currentEmergencyNoticeDate < emergencyNoticeDate) {
			putBoolean("willShowEmergencyNotice", true);
			putLong("emergencyNoticeDate", emergencyNoticeDate);
		} else {
			putBoolean("willShowEmergencyNotice", false);
		}
	}

	public boolean isWillShowEmergencyNotice() {
		return getBoolean("willShowEmergencyNotice", false);
	}

	public void setExistHashTalkUserId() {
		putBoolean("existHashTalkUserId", true);
	}

	/**
	 * hashTalkUserId가 존재하는지 여부
	 */
	public boolean isExistHashTalkUserId() {
		return getBoolean("existHashTalkUserId", false);
	}

	public long getSavedSuggestionTime() {
		return getLong("savedSuggestionTime", 0L);
	}

	public void setSavedSuggestionTime(long savedSuggestionTime) {
		putLong("savedSuggestionTime",savedSuggestionTime);
	}

	public long getLastLaunchedTime() {
		return getLong("lastLaunchedTime", 0L);
	}

	public void setLastLaunchedTime(long lastLaunchedTime) {
		putLong("lastLaunchedTime", lastLaunchedTime);
	}

	public String getLock() {
		return getString("lock", null);
	}

	public void setLock(String newLock) {
		putString("lock", newLock);
	}

	public void setViewMode(int currentMode) {
		putInt("viewMode", currentMode);
	}

	public int getViewMode() {
		return getInt("viewMode", 1);
	}

	public boolean hasLock(){
		// A stored empty string counts as no lock.
		return !TextUtils.isEmpty(getString("lock", null));
	}

	public boolean isLoggedIn() {
		return getBoolean("loggedIn", false);
	}

	public void setLoggedIn(boolean loggedIn) {
		putBoolean("loggedIn", loggedIn);
	}

	/**
	 * Whether photo metadata may be uploaded. No screen sets it, so the default (allowed) holds.
	 */
	public boolean isMetaUploadEnabled() {
		return getBoolean("metaUploadEnabled", true);
	}

	/**
	 * Whether there are unread stamps. Nothing writes this value yet, so it stays false.
	 */
	public boolean hasUnreadStamps() {
		return getBoolean("unreadStamps", false);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Reads the file rather than the cache, so token entries appear as cipher text. Every pair
		// ends with ", ", for example "sortMode:0, loggedIn:true, ".
		Map<String,?> map = getPreferences().getAll();
		for(String key : map.keySet()) {
			sb.append(key).append(":").append(map.get(key)).append(", ");
		}
		return sb.toString();
	}
}
