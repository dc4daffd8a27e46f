// Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar, relocated here
// under the names the app calls), which no registry serves. The push service is simulated on the
// device: register() makes a registration id and hands it, as the REGISTRATION intent, to the app's
// service declared in the manifest for that action (GCMIntentService); unregister() hands it an
// "unregistered" REGISTRATION intent. A push is a RECEIVE intent with the message as extras sent
// to the same service. The registration state is kept in shared preferences.
package com.kakao.album.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;
import java.util.UUID;

public final class GcmRegistrar {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.kakao.album.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GcmRegistrar() {
    }

    /** Checks the device; the simulated push service runs on any device. */
    public static void initialize(Context context) {
    }

    public static void prepare(Context context) {
        initialize(context);
    }

    /**
     * Checks that the manifest declares the service that handles the push intents.
     *
     * @throws IllegalStateException when it does not
     */
    public static void checkManifest(Context context) {
        findService(context, ACTION_REGISTRATION);
        findService(context, ACTION_RECEIVE);
    }

    public static void checkState(Context context) {
        checkManifest(context);
    }

    /** Asks for a registration id; the service receives it in onRegistered. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        deliver(context, intent);
    }

    /** Gives the registration id up; the service is told in onUnregistered. */
    public static void unregister(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        deliver(context, intent);
    }

    /**
     * Releases what the registrar holds for the calling activity; the registration itself stays.
     * The simulated push service keeps no receiver in the app, so there is nothing to release.
     */
    public static void onDestroy(Context context) {
    }

    /** The registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    public static void setRegistered(Context context, boolean flag) {
        setRegisteredOnServer(context, flag);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static void deliver(Context context, Intent intent) {
        ServiceInfo service = findService(context, intent.getAction());
        intent.setComponent(new ComponentName(service.packageName, service.name));
        context.startService(intent);
    }

    private static ServiceInfo findService(Context context, String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            throw new IllegalStateException("No service in the manifest handles " + action);
        }
        return services.get(0).serviceInfo;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
