/*
 * Shows an image in a view either from a URI or by id with image and thumbnail paths.
 */
package com.kakao.album.image;

import android.widget.ImageView;

public interface ImageDisplayer {

	void display(String imageURI, ImageView imageView);

	void displayById(long uid, String image, String thumbnail, ImageView imageView);

}
