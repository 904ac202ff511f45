package com.MivaZo.SmoothJazz;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host (see Device): managed dialogs run as on a device. Robolectric's own
 * ShadowActivity replaces showDialog, dismissDialog and removeDialog; here the activity's own ones
 * run, so onPrepareDialog is called on every show and the dialogs are saved and restored with the
 * activity's state. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class DeviceActivityShadow extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityReflector.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityReflector.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
