/*
 * Square FrameLayout cell: one ImageView fills it with a center crop, and the view itself is
 * handed out as the content view to the row that places it.
 */
package com.kakao.album.ui.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Square photo cell of a gallery row.
 */
public class SelectedImageView extends FrameLayout implements SelectableView {

    private final ImageView imageView;

    public SelectedImageView(Context context) {
        super(context);
        imageView = new ImageView(context);
        // Center crop fills the whole square and trims whichever side of the photo is longer.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The width spec is passed as the height spec, so the cell and its children are measured
     * against the width on both axes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // as high as it is wide
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public FrameLayout getContentView() {
        return this;
    }
}
