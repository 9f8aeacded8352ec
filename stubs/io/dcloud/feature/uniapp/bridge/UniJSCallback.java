// Stand-in for the uni-app host's callback (the host program loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.bridge;

/**
 * Hands a module's answer back to the page's JS.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
