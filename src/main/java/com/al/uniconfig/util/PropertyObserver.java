/*
 * Callback interface that receives properties when they are loaded or changed.
 */
package com.al.uniconfig.util;

import java.util.Properties;

public interface PropertyObserver {
    void handleProperty(Properties props);
}
