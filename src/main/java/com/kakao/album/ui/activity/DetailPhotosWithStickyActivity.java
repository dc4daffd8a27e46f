/*
 * Supplies the pager's photos from a sticky ItemListHolder posted on EventBus, taking it
 * unfiltered. The photos survive recreation by being written into the instance state and read back
 * in initData.
 */
package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.os.Bundle;

import com.a.a.d;
import com.kakao.album.database.Meta;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.ui.base.BaseDetailPhotosActivity;
import com.kakao.common.log.Logger;

import java.util.List;

public class DetailPhotosWithStickyActivity extends BaseDetailPhotosActivity {

	protected static final Logger logger = Logger.getLogger("DetailPhotosWithStickyActivity");

	@Override
	protected final void initData(Bundle savedInstanceState) {
		// Clearing first makes repeated calls start from an empty list instead of appending
		// duplicates.
		photos.clear();
		if (savedInstanceState != null) {
			Bundle restoreState = savedInstanceState.getBundle("save_state");
			PhotoMetaList photoMetas = restoreState.getParcelable("save_metas");
			photos.addAll(photoMetas.getMetas());
		} else {
			ListHolders.ItemListHolder metaListHolder = (ListHolders.ItemListHolder) EventBus.getDefault().getStickyEvent(ListHolders.ItemListHolder.class);
			if (metaListHolder != null) {
				// Removing the sticky event after reading means it is consumed once; later
				// recreations rely on the saved bundle instead.
				EventBus.getDefault().removeStickyEvent(metaListHolder);
				List<Meta> metas = metaListHolder.getItems();
				photos.addAll(metas);
			} else {
				d.a(new NullPointerException(logger.getName() + "failed to not found StickyEvents.DataFormGallary"));
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle saveState = new Bundle();
		// Stored as "save_metas" inside "save_state", matching the keys initData reads.
		PhotoMetaList photoMetas = PhotoMetaList.of(photos);
		saveState.putParcelable("save_metas", photoMetas);
		outState.putBundle("save_state", saveState);
	}
}
