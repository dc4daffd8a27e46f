/*
 * Records the last lifecycle callback an activity went through and whether it is showing, logs
 * each callback, and decides on resume whether to put the password screen in front. The owning
 * activity has to forward its callbacks to the matching methods in order. onPause raises the
 * static GlobalApplication.verbose flag when another app's task is on top. onResume reads that
 * flag together with ScreenReceiver's screen flags and the intent's "isLaunch" extra.
 * requirePassword then opens PasswordActivity if the local user has a lock, and clears these
 * shared flags so a later resume does not ask again.
 */
package com.kakao.album.ui.base;

import android.app.Activity;
import android.content.Intent;

import com.kakao.album.application.GlobalApplication;
import com.kakao.album.receiver.ScreenReceiver;
import com.kakao.album.ui.activity.PasswordActivity;
import com.kakao.album.ui.activity.SplashActivity;
import com.kakao.common.log.Log2;

public final class ActivityLifecycleTracker {
    /**
     * Values mirror the forwarded callbacks. onRestart, onNewIntent and onActivityResult only log
     * and set no state.
     */
    public enum LifecycleState {
        onCreate,
        onStart,
        onResume,
        onPause,
        onStop,
        onDestroy
    }

    /**
     * The activity whose callbacks this tracker mirrors, fixed by the constructor; its class name
     * appears in every log line.
     */
    Activity activity;
    /**
     * Stays null until onCreate is forwarded, then holds the most recent state-setting callback.
     */
    LifecycleState state;
    /**
     * Stays Invisible until onCreate runs.
     */
    Visibility visibility = Visibility.Invisible;
    boolean isLocked = false;


    public ActivityLifecycleTracker(Activity activity) {
        this.activity = activity;
    }

    /***************************************
     * Event Logging(Tracing)
     *************************************/

    final void logNew () {
        Log2.debug( "+++ onNew %s %s", activity.getClass().getSimpleName(),  activity.hashCode());
    }

    final void onCreate() {
        Log2.debug( "+++ %s::onCreate( %s )", activity.getClass().getSimpleName(), hashCode());
        this.state = LifecycleState.onCreate;
        this.visibility = Visibility.Visible;
    }

    final void onDestroy() {
        this.state = LifecycleState.onDestroy;
        Log2.debug( "--- %s::onDestroy( %s )", activity.getClass().getSimpleName(), hashCode());
    }

    final void onFinish () {
        this.visibility = Visibility.Invisible;
        Log2.debug( "--- %s::finish( %s )", activity.getClass().getSimpleName(), hashCode() );
    }

    final void onRestart() {
        Log2.debug( "+++ %s::onRestart( %s )", activity.getClass().getSimpleName(), hashCode());
    }
    final void onStart() {
        this.state = LifecycleState.onStart;
        Log2.debug( "+++ %s::onStart( %s )", activity.getClass().getSimpleName(), hashCode());
    }

    final void onResume() {
        this.state = LifecycleState.onResume;
        this.visibility = Visibility.Visible;
        // The splash screen never asks: RootActivity checks at launch.
        if (!(activity instanceof SplashActivity) && (GlobalApplication.verbose || // The user left the app(process background)  before.
                !ScreenReceiver.screenOn ||
                ScreenReceiver.unlockedBySystem ||
                activity.getIntent().getBooleanExtra("isLaunch", false))) {

            // Passes false, so PasswordActivity receives is_launch false when it is started from
            // an ordinary resume.
            requirePassword(false);
        }
        Log2.debug( "+++ %s::onResume( %s )", activity.getClass().getSimpleName(), hashCode());
    }

    /**
     * The password screen is started only when the local user has a lock, but the flags below are
     * reset in every case, so a user without a lock also consumes the triggers.
     * FLAG_ACTIVITY_SINGLE_TOP stops a second PasswordActivity from being stacked if one is
     * already on top.
     */
    public void requirePassword(boolean isLauncher) {
        if (GlobalApplication.getInstance().getLocalUser().hasLock()) {
            Intent intent = new Intent(activity, PasswordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("is_launch", isLauncher);
            activity.startActivity(intent);
        }
        GlobalApplication.verbose = false;
        ScreenReceiver.screenOn = true;
        ScreenReceiver.unlockedBySystem = false;
        // The extra is overwritten on the activity's own intent so that later resumes of the same
        // activity do not see the launch marker again.
        activity.getIntent().putExtra("isLaunch", false);
    }

    final void onPause() {
        this.state = LifecycleState.onPause;
        // Pause still counts as Visible; only onStop and onFinish mark the activity Invisible.
        this.visibility = Visibility.Visible;
        // Setting verbose here is what makes the next onResume of any tracked non-splash activity
        // ask for the password.
        if (GlobalApplication.getInstance().isTopTaskOtherApp() &&
            !(activity instanceof PasswordActivity)) { // if self, ignore
            GlobalApplication.verbose = true;
        }
        Log2.debug( "--- %s::onPause( %s )", activity.getClass().getSimpleName(), hashCode());
    }

    final void onStop() {
        Log2.debug( "--- %s::onStop( %s )", activity.getClass().getSimpleName(), hashCode());
        this.state = LifecycleState.onStop;
        this.visibility = Visibility.Invisible;
    }

    final void onNewIntent() {
        Log2.debug( "+++ %s::onNewIntent( %s )", activity.getClass().getSimpleName(), hashCode());
    }

    final void onActivityResult() {
        Log2.debug( ">> %s::onActivityResult( %s )", activity.getClass().getSimpleName(), hashCode());
    }
}
