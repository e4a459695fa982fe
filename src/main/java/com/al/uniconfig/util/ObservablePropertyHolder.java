/*
 * Keeps a process-wide list of PropertyObserver instances, stores property changes in
 * PropertyHolder, and then notifies the observers. It also offers lookups that build keys as
 * domain + "." + module + "." + rawKey. getPropertyFrom and getPropertyByPrefix leave out a null
 * domain or module, while getProperties(String) always adds the domain part. Writes reach
 * PropertyHolder before observers are called, so an observer reading PropertyHolder during
 * notification sees the new values.
 */
package com.al.uniconfig.util;

import com.al.common.context.PropertyHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 可注册观察者。观察属性的加载或修改。
 */
public abstract class ObservablePropertyHolder {
    /**
     * CopyOnWriteArrayList lets notifyObservers iterate over a snapshot, so observers can be added
     * or removed during a notification without ConcurrentModificationException.
     */
    private static final List<PropertyObserver> propObservers
            = new CopyOnWriteArrayList<PropertyObserver>();

    /**
     * 注册观察者，已注册的不重复注册
     * 
     * @param po 属性观察者
     */
    public static void addObserver(PropertyObserver po) {
        // Duplicates are judged by the observer's equals method.
        if (!propObservers.contains(po)) {
            propObservers.add(po);
        }
    }

    /**
     * 取消注册观察者
     * 
     * @param po 属性观察者
     */
    public static void removeObserver(PropertyObserver po) {
        propObservers.remove(po);
    }

    /**
     * Stores the properties first, then passes the same Properties object to each observer in
     * registration order. An exception from one observer stops the rest from being notified.
     */
    public static void addProperties(Properties props) {
        PropertyHolder.addProperties(props);
        notifyObservers(props);
    }

    /**
     * Notifies with a one-entry Properties, so observers see only the changed key, not the full
     * set.
     */
    public static void addProperty(String key, String value) {
        PropertyHolder.setProperties(key, value);

        Properties props = new Properties();
        props.put(key, value);
        notifyObservers(props);
    }

    private static void notifyObservers(Properties props) {
        for (PropertyObserver ob : propObservers) {
            ob.handleProperty(props);
        }
    }

    /**
     * 获取某模块的某属性key的值
     * 
     * @param moduleName 模块名称
     * @param rawKey 原始key值，不带域名、模块名的前缀
     * @return 所查询的属性值
     */
    public static Object getProperty(String moduleName,
            String rawKey) {
        // Passes null props, so the value is read from PropertyHolder under the full
        // domain/module/rawKey key.
        return getPropertyFrom(null, moduleName, rawKey);
    }

    public static String getDomainName() {
        return (String) PropertyHolder
                .getProperties("uniconfig.domain");
    }

    public static String getSeparatorInPropKey() {
        return ".";
    }

    /**
     * 获取某模块所有属性。包含域名、模块名的属性key
     * 
     * @param moduleName 模块名称
     * @return 属性
     */
    public static Properties getProperties(String moduleName) {
        // Example: domain "crm" and module "order" give the prefix "crm.order."; with module null,
        // every "crm." key is returned, across all modules. Returned keys keep their full prefix.
        String domain = (String) PropertyHolder.getProperties("uniconfig.domain");
        String matchPrefix = domain + ".";
        if (moduleName != null) {
            matchPrefix += moduleName + ".";
        }
        Properties props = new Properties();
        for (Map.Entry<Object, Object> entry : PropertyHolder.getProperties().entrySet()) {
            // Keys and values are cast to String, so a non-String entry in PropertyHolder throws
            // ClassCastException.
            String key = (String) entry.getKey();
            if (key.startsWith(matchPrefix)) {
                props.setProperty(key, (String) entry.getValue());
            }
        }
        return props;
    }

    /**
     * 获取属性的某key的值
     * 
     * @param props 属性
     * @param moduleName 模块名称
     * @param rawKey 原始key值，不带域名、模块名的前缀
     * @return 所查询的属性值
     */
    public static Object getPropertyFrom(Properties props,
            String moduleName, String rawKey) {
        // Example: domain "crm", module null and rawKey "timeout" give "crm.timeout"; with module
        // "order" the key is "crm.order.timeout".
        String domain = (String) PropertyHolder.getProperties("uniconfig.domain");
        StringBuilder key = new StringBuilder();
        if (domain != null) {
            key.append(domain + ".");
        }
        if (moduleName != null) {
            key.append(moduleName + ".");
        }
        key.append(rawKey);

        // With props null the lookup goes to PropertyHolder; otherwise only the given props are
        // searched, using get, so non-String values come back as they are.
        if (props == null) {
            return PropertyHolder.getProperties(key.toString());
        } else {
            return props.get(key.toString());
        }
    }

    /**
     * 获取指定模块从指定的属性中，以 prefix 开头的属性
     * 
     * @param props 属性
     * @param moduleName 模块名
     * @param rawKeyPrefix 属性名的前缀(不含 domain 跟 module)
     * @return 以 rawKeyPrefix 开头的属性
     */
    public static Map<String, Object> getPropertyByPrefix(Properties props,
            String moduleName, String rawKeyPrefix) {
        String domain = (String) PropertyHolder.getProperties("uniconfig.domain");
        StringBuilder key = new StringBuilder();
        if (domain != null) {
            key.append(domain + ".");
        }
        if (moduleName != null) {
            key.append(moduleName + ".");
        }
        key.append(rawKeyPrefix);
        // Builds the full prefix the same way as getPropertyFrom, then delegates to the
        // two-argument overload. Null props means PropertyHolder's full set.
        if (props == null) {
            return getPropertyByPrefix(PropertyHolder.getProperties(), key
                    .toString());
        }
        return getPropertyByPrefix(props, key.toString());
    }

    /**
     * Matches the prefix exactly as given, with no domain or module added. Matching keys keep
     * their full names, and the HashMap is empty when nothing matches.
     */
    public static Map<String, Object> getPropertyByPrefix(Properties props,
            String rawKeyPrefix) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<Object, Object> e : props.entrySet()) {
            String key = (String) e.getKey();
            if (key.startsWith(rawKeyPrefix)) {
                map.put(key, e.getValue());
            }
        }

        return map;
    }

}
