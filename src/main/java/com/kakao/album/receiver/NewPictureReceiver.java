package com.kakao.album.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;

import com.kakao.album.service.GPSInjectorToMetaService;

/**
 * Hands each picture the camera takes (registered in code by register) to
 * GPSInjectorToMetaService as "image_id", the media id at the end of the picture's content URI;
 * the service adds the device's current location to that picture's metadata.
 */
public final class NewPictureReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Camera.ACTION_NEW_PICTURE);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        context.registerReceiver(new NewPictureReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, GPSInjectorToMetaService.class);
        service.putExtra("image_id", ContentUris.parseId(intent.getData()));
        context.startService(service);
    }
}
