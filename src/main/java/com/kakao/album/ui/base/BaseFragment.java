/*
 * Base fragment that must be hosted by a BaseFragmentActivity. It keeps a typed reference to that
 * host from onAttach to onDetach and forwards image-repository lookups to it. In onCreate it
 * builds an Analytics tracker, which is opened on create and resume, closed on pause and tagged
 * with the screen name only when a subclass enables tracking. getAlbumSession fetches the API
 * service and sends the user back to the splash screen when authorization fails.
 */
package com.kakao.album.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.kakao.album.analytics.Analytics;
import com.kakao.album.analytics.AnalyticsFactory;
import com.kakao.album.api.AlbumApi;
import com.kakao.album.api.ApiException;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.auth.AuthorizationException;
import com.kakao.album.image.ImageDisplayer;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.activity.SplashActivity;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

public class BaseFragment extends SherlockFragment {

    protected static final Logger logger   = Logger.getLogger("BaseFragment");

    /**
     * Non-null only between onAttach and onDetach; the repository getters dereference it and throw
     * NullPointerException while the fragment is detached.
     */
    protected BaseFragmentActivity                  activity;
    public Analytics tracker;

    @Override
    public void onAttach(Activity activity) {
        Log2.debug("--- %s::onAttach( %s )", getClass().getSimpleName(), hashCode());
        // Attaching to any other activity type fails at once, so every getter below can rely on
        // the host's repository methods.
        if ( !(activity instanceof  BaseFragmentActivity) ) {
            throw new IllegalStateException(logger + " must be attached to a BaseFragmentActivity.");
        }
        this.activity = (BaseFragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        Log2.debug("--- %s::onDetach( %s )", getClass().getSimpleName(), hashCode());
        super.onDetach();
        // Cleared after super.onDetach so the fragment does not hold the old activity once
        // detached.
        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.debug("--- %s::onCreate( %s )", getClass().getSimpleName(), hashCode());

        // The tracker is created for every fragment even when tracking is off, so subclasses can
        // still call it; only open, close and tagScreen depend on isTrackingEnabled.
        tracker = AnalyticsFactory.create(getActivity());
        if (isTrackingEnabled()) {
            tracker.open();
            tracker.tagScreen(getScreenName());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        Log2.debug("--- %s::onPause( %s )", getClass().getSimpleName(), hashCode());
        if (isTrackingEnabled()) {
            tracker.close();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log2.debug("--- %s::onDestroy( %s )", getClass().getSimpleName(), hashCode());
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log2.debug("--- %s::onResume( %s )", getClass().getSimpleName(), hashCode());
        super.onResume();
        if (isTrackingEnabled()) {
            tracker.open();
        }
    }

    public final BaseFragmentActivity getBaseActivity() {
        return activity;
    }

    /**
     * Each getter forwards to a host method whose name differs from its own. Because the pairing
     * is fixed here, changing it changes which displayer every fragment receives.
     */
    public final ImageDisplayer getRepository() {
        return activity.getAlbumRepository();
    }

    public final ImageDisplayer getLocalRepository() {
        return activity.getUploadRepository();
    }
    public final ImageDisplayer getRemoteRepository() {
        return activity.getCloudRepository();
    }
    protected final ImageDisplayer getBackupRepository() {
        return activity.getLocalRepository();
    }
    protected final ImageDisplayer getCacheRepository() {
        return activity.getSettingsRepository();
    }

	/**
	 * Returns null whenever getApiService throws an ApiException, so callers must check the
	 * result. Only an AuthorizationException also logs, clears the task and restarts at
	 * SplashActivity.
	 */
	public final AlbumApi getAlbumSession() {
		AlbumApi session = null;
		try {
			session = GlobalApplication.getInstance().getApiService();
		} catch (ApiException e) {
			if (e instanceof AuthorizationException) {
				Log2.error(logger, e);
				Intent intent = new Intent(getActivity(), SplashActivity.class); // 초기화면
				UIUtil.clearTask(intent, getActivity());
				startActivity(intent);
			}
		}
		return session;
	}

    /**
     * Static so it can be used without an attached host; it reads the application's local user
     * directly.
     */
    public static DataLocalUser getSettings() {
        return GlobalApplication.getInstance().getLocalUser();
    }


    /**
     * The defaults are an empty screen name and tracking off; a subclass overrides both to take
     * part in analytics.
     */
    public String getScreenName() {
        return "";
    };

    public boolean isTrackingEnabled() {
        return false;
    };

}
