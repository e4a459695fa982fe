// Stand-in for the maker's common library (not served by any registry): the process-wide
// property store that the host and the loaders share.
package com.al.common.context;

import java.util.Properties;

public class PropertyHolder {

    private static final Properties properties = new Properties();

    /** The live store: later changes are seen by all holders of it. */
    public static Properties getProperties() {
        return properties;
    }

    public static Object getProperties(String key) {
        return properties.get(key);
    }

    public static void setProperties(String key, Object value) {
        properties.put(key, value);
    }

    public static void addProperties(Properties props) {
        properties.putAll(props);
    }
}
