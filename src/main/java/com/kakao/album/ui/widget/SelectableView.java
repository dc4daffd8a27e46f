package com.kakao.album.ui.widget;

import android.view.View;
import android.widget.ImageView;

/**
 * A photo cell of a RowSelectedImageLayout: the view shown in the cell and the image inside it.
 */
public interface SelectableView {
    ImageView getImageView();

    View getContentView();
}
