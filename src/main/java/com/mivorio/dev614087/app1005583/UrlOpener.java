package com.mivorio.dev614087.app1005583;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens links: web links in another app, and this app's own mivorio: links on its screens.
 */
public final class UrlOpener {
    private UrlOpener() {
    }

    /**
     * Opens url with ACTION_VIEW. An ActivityNotFoundException (no app for it) reaches the caller.
     */
    public static void openUrl(Context context, String url) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the screen of this app a mivorio: link names: mivorio:Audio565191 or
     * mivorio://Audio565191, optionally followed by a page of that screen
     * (mivorio:Website759966/other.html), which is passed as the NAVIGATION_PAGE extra.
     * Returns false when the link names no screen of this app or it cannot be started.
     */
    public static boolean openUri(Context context, Uri uri) {
        String target = uri.getSchemeSpecificPart();
        if (target == null) {
            return false;
        }
        if (target.startsWith("//")) {
            target = target.substring(2);
        }
        int queryStart = target.indexOf('?');
        if (queryStart >= 0) {
            target = target.substring(0, queryStart);
        }
        String page = "";
        int pageStart = target.indexOf('/');
        if (pageStart >= 0) {
            page = target.substring(pageStart);
            target = target.substring(0, pageStart);
        }
        if (target.length() == 0 || target.indexOf('.') >= 0) {
            return false;
        }

        String packageName = context.getPackageName();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, packageName + "." + target));
        if (page.length() > 1) {
            intent.putExtra("com.mivorio.dev614087.app1005583.NAVIGATION_PAGE", page);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // Only activities this app declares are opened.
            context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            context.startActivity(intent);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The intent that writes a text message for an sms: or smsto: link, e.g.
     * smsto:5551234?body=Hello: smsto opens the compose screen (ACTION_SENDTO), sms views the
     * conversation (ACTION_VIEW). A body= in the link becomes the message text.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        String number = uri.getEncodedSchemeSpecificPart();
        String body = null;
        int queryStart = number.indexOf('?');
        if (queryStart >= 0) {
            String query = number.substring(queryStart + 1);
            number = number.substring(0, queryStart);
            for (String param : query.split("&")) {
                if (param.startsWith("body=")) {
                    body = Uri.decode(param.substring("body=".length()));
                }
            }
        }
        if (number.startsWith("//")) {
            number = number.substring(2);
        }

        String action = "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        Intent intent = new Intent(action, Uri.fromParts(scheme, Uri.decode(number), null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }
}
