// Stand-in for the uni-app runtime (the host that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * Base of a plug-in module; the host binds it to the page that it serves.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        /**
         * The page's activity.
         */
        public Context getContext() {
            return context;
        }
    }
}
