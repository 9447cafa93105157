/*
 * Turns links into intents. SMS links get a send or view action by scheme, app links resolve to
 * one of the app's own activity classes by name, and other URLs go to whichever app can view them.
 */
package com.mivorio.dev614087.app992844;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents of links: SMS, web and the app's own pages.
 */
public class IntentUtils {

    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev614087.app992844.NAVIGATION_PAGE";

    /** sms: opens a conversation, smsto: a new message. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens mivorio://&lt;Screen&gt;/&lt;page&gt;: the screen of that class, given the page path.
     * Returns false when no such screen exists.
     */
    public static boolean openInternalUri(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        // Checking resolution first lets the caller fall back instead of catching
        // ActivityNotFoundException.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        activity.startActivity(intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath()));
        return true;
    }

    /** Throws ActivityNotFoundException when no app opens the URL. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
