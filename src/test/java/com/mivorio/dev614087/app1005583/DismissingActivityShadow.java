package com.mivorio.dev614087.app1005583;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's removeDialog only forgets a managed dialog; Android also dismisses it, which the
 * screens' progress dialog relies on. Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class DismissingActivityShadow extends ShadowActivity {
    @Implementation
    @Override
    protected void removeDialog(final int id) {
        final Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
