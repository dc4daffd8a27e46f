/*
 * Sends an album invite through KakaoLink: pickPhoto chooses the thumbnail, and sendInvite adds
 * that image, an invite text and execute parameters carrying the album id, invite key and sender
 * name, then sends the message from the given Activity. Both methods read the Album's photos,
 * mainPhoto, title, date, photoCount, id and inviteKey.
 */
package com.kakao.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.kakao.ExecutionParamBuilder;
import com.kakao.ExecutionParamsBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoLinkException;
import com.kakao.LinkMessageBuilder;
import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photo;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.NoSuchElementException;

public final class KakaoLinkHelper {
  protected static final Logger LOG = Logger.getLogger("KakaoLinkHelperV3_5");

  /**
   * Builds a KakaoTalk link with one album photo (if any), an invite text and iOS/Android execute params; a
   * KakaoLinkException is only printed, so callers get no failure signal.
   */
  @SuppressLint("DefaultLocale")
  public static void sendInvite(final Activity activity, final Album album, final String userName) {
    KakaoLink kakaoLink;
    try {
      kakaoLink = KakaoLink.getInstance(activity);
      LinkMessageBuilder messageBuilder = KakaoLink.createMessageBuilder();
      final Photo photo = pickPhoto(album);
      // No image is added when the album has no photos.
      if (photo != null) {
        messageBuilder = messageBuilder.addImage(
            AppConfig.getLargeThumbnailUrl(photo.path),
            photo.width,
            photo.height);
      }
      // An empty or null title is replaced by the album date, reformatted with the manual-album
      // title format resource.
      final String title = TextUtils.isEmpty(album.title) ?
          TimeUtils.reformatDate(activity.getResources().getString(R.string.format_title_manual_album), album.date) :
          album.title;
      messageBuilder = messageBuilder.addText(String.format(activity.getResources().getString(R.string.kakaotalk_invite_msg),
          title,
          album.photoCount));
      // Example: album id 42, invite key k1 and name nick give
      // type=friendInvite&albumId=42&inviteKey=k1&inviteUserNickname=nick. The iOS and Android
      // entries get identical execute URLs and market parameters.
      final String FORMAT_FRIEND_INVITE = "type=friendInvite&albumId=%d&inviteKey=%s&inviteUserNickname=%s";
      final String ios_ExecuteUrl = String.format(FORMAT_FRIEND_INVITE, album.id, album.inviteKey, userName);
      final String android_ExecuteUrl = String.format(FORMAT_FRIEND_INVITE, album.id, album.inviteKey, userName);
      final String ios_MarketParam = "referrer=kakaotalklink";
      final String android_MarketParam = "referrer=kakaotalklink";
      final ExecutionParamsBuilder builder = new ExecutionParamsBuilder();
      builder.add(ExecutionParamBuilder.ios().setExecuteUrl(ios_ExecuteUrl).setMarketParam(ios_MarketParam).build());
      builder.add(ExecutionParamBuilder.android().setExecuteUrl(android_ExecuteUrl).setMarketParam(android_MarketParam).build());
      kakaoLink.sendMessage(messageBuilder.addButtons(builder.build()).build(), activity);
    } catch (KakaoLinkException e) {
      e.printStackTrace();
    }
  }

  /**
   * Prefers the photo whose id equals mainPhoto.id, falling back to the first photo; returns
   * null when the album has no photos.
   */
  private static Photo pickPhoto(Album album) {
    Photo photo = null;
    if (album.photos != null && !album.photos.isEmpty()) {
      // The lookup runs only for a main photo with a positive id; Iterables.find throws
      // NoSuchElementException when nothing matches, which is caught so the fallback below
      // applies.
      if (album.mainPhoto != null && album.mainPhoto.id > 0) {
        final long id = album.mainPhoto.id;
        try {
          photo = Iterables.find(album.photos, new Predicate<Photo>() {
            @Override
            public boolean apply(Photo photo) {
              return photo.id == id;
            }
          });
        } catch (NoSuchElementException e) {
        }
      }
      // Example: photo ids [5, 9] with main id 9 picks 9; with main id 7, or no main photo, it
      // picks 5.
      if (photo == null) {
        photo = album.photos.get(0);
      }
      // Logs the chosen photo's path prefixed with the media host, even when the chosen photo is
      // not the first one.
      Log2.info(LOG, "album.photos.get(0).path = " + AppConfig.mediaHost + photo.path);
    }
    return photo;
  }
}
