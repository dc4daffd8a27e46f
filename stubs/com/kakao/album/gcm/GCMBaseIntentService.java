// Stand-in for Google's GCM client library (com.google.android.gcm.GCMBaseIntentService, relocated
// here), which no registry serves: the IntentService that turns the push intents GcmRegistrar
// delivers into the app's callbacks (REGISTRATION -> onRegistered / onUnregistered / onError,
// RECEIVE -> onMessage).
package com.kakao.album.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
    }

    /**
     * Unlike Google's GCM library, this handler takes no wake lock, never retries a
     * SERVICE_NOT_AVAILABLE error with backoff, and passes deleted-messages pushes to onMessage
     * instead of onDeletedMessages.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GcmRegistrar.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(GcmRegistrar.EXTRA_REGISTRATION_ID);
            if (regId != null) {
                GcmRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (intent.getStringExtra(GcmRegistrar.EXTRA_UNREGISTERED) != null) {
                String oldId = GcmRegistrar.getRegistrationId(context);
                GcmRegistrar.setRegistrationId(context, "");
                onUnregistered(oldId);
            } else {
                onError(intent.getStringExtra(GcmRegistrar.EXTRA_ERROR));
            }
        } else if (GcmRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onError(String errorId);
}
