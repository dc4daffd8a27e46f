package com.kakao.album.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.kakao.album.R;

/**
 * Square cell of an album photo row. Over the photo it holds a light veil, with the id
 * item_selected_album_photo_img_my_photo, that marks a photo of the user's own.
 */
public class SelectedAlbumPhotoView extends SelectedImageView {

    public SelectedAlbumPhotoView(Context context) {
        super(context);
        View myPhoto = new View(context);
        myPhoto.setId(R.id.item_selected_album_photo_img_my_photo);
        myPhoto.setBackgroundColor(Color.parseColor("#99ffffff"));
        myPhoto.setVisibility(View.GONE);
        addView(myPhoto, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
