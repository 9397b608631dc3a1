/*
 * A started service that stops itself three minutes after each start and cannot be bound.
 * IntentFactory builds its start intent by copying a share intent, adding the read-URI grant flag
 * and pointing the copy at this service.
 */
package com.gmail.anolivetree.licenseemu;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

public final class GrantPermissionPreserveService extends Service {
    /**
     * The Handler is created with the thread that builds the service, so the delayed stop runs on
     * that thread's looper.
     */
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // stopSelfResult stops the service only if startId is the most recent start. With starts
        // at minute 0 and minute 1, the stop at minute 3 is ignored and the service ends at minute
        // 4.
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                GrantPermissionPreserveService.this.stopSelfResult(startId);
            }
        }, TimeUnit.MINUTES.toMillis(3));
        // If the process is killed, the service is not recreated.
        return START_NOT_STICKY;
    }

    public static final IntentFactory INTENT_FACTORY = new IntentFactory();

    public static final Intent createIntent(Context ctx, Intent originalShareIntent) {
        return GrantPermissionPreserveService.INTENT_FACTORY.build(ctx, originalShareIntent);
    }

    public static final class IntentFactory {

        private IntentFactory() {
            super();
        }

        public final Intent build(Context ctx, Intent originalShareIntent) {
            // The copy keeps the original intent's action, data, extras and flags. setClass then
            // redirects it to this service.
            Intent intent = new Intent(originalShareIntent);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClass(ctx, GrantPermissionPreserveService.class);
            return intent;
        }

    }
}
