// Stand-in for the uni-app host's page instance (the host program loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * The host's instance for one page; its context is the page's Activity.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
