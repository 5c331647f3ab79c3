package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' availability check (not rebuilt): Play services are there when the
 * device has the package com.google.android.gms.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        int rc = isGooglePlayServicesAvailable(activity);
        if (rc != ConnectionResult.SUCCESS) {
            return Tasks.forException(new ApiException(new Status(rc)));
        }
        return Tasks.forResult(null);
    }
}
