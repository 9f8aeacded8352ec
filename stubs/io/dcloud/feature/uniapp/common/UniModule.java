// Stand-in for the uni-app host's module base class (the host program loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.common;

/**
 * A native module; the host hands it the page's instance in both fields.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;
}
