// Stand-in for the uni-app runtime (the host that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.bridge;

/**
 * Hands a module's answer back to the page's script.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
