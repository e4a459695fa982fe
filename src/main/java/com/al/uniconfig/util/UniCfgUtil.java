/*
 * Merges the unified configuration held in memory into a module's local Properties, and strips the
 * domain/module prefix from unified keys. Both methods build the prefix as domain + "." plus
 * module + "." when a module is given, then cut that many characters off each key.
 */
package com.al.uniconfig.util;

import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一配置的数据库配置项和本地(各模块)要优先覆盖的工具类。
 */
public class UniCfgUtil {
    private static Logger logger =
            LoggerFactory.getLogger(UniCfgUtil.class);

    /**
     * 用法：
     * <pre>
     * {@code
     * Properties localCfg = BssFileUtils.loadProperties("aa.properties");
     * UniCfgUtil.overrideFromUniConfig(localCfg, "aa");
     * }
     * </pre>
     * 
     * @param prop 本地配置
     * @param module 模块名
     */
    public static void overrideFromUniConfig(Properties prop, String module) {
        // Every in-memory key for the domain and module overwrites the local entry with the same
        // raw key, and keys present only locally stay. Example: with domain "crm", module "aa" and
        // "crm.aa.timeout=30" in memory, "timeout=30" is put into prop, with a log line if it
        // replaced a local value. With module null, keys of all modules are copied with the module
        // part kept, such as "aa.timeout".
        if (prop == null) {
            throw new IllegalArgumentException("prop must not be null");
        }
        String keyPrefix =
                ObservablePropertyHolder.getDomainName() +
                        ObservablePropertyHolder.getSeparatorInPropKey();
        if (module != null) {
            keyPrefix += module +
                    ObservablePropertyHolder.getSeparatorInPropKey();
        }

        Properties propInMem = ObservablePropertyHolder.getProperties(module);
        for (Enumeration en = propInMem.propertyNames(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            // Keys from getProperties all start with the same prefix, so cutting its length leaves
            // the raw key.
            String rawKey = key.substring(keyPrefix.length());
            String value = propInMem.getProperty(key);
            if (prop.containsKey(rawKey)) {
                logger.info("Prop key {} will be overrided by value {} from UniCfg!", rawKey,
                        value);
            }
            prop.put(rawKey, value);
        }
    }

    /**
     * 统一配置对属性key多数会加前缀，有时按前缀装配属性时，可以去除这些前缀。
     * 
     * @param props 属性
     * @param module 模块名称
     * @return 去除前缀后的属性
     */
    public static Properties trimUniCfgPrefix(Properties props, String module) {
        // Expects every key to begin with the prefix, as the keys from
        // ObservablePropertyHolder.getProperties(module) do. The prefix length is cut off without
        // a check, and a key shorter than the prefix throws StringIndexOutOfBoundsException.
        if (props == null) {
            throw new IllegalArgumentException("props must not be null");
        }
        String keyPrefix =
                ObservablePropertyHolder.getDomainName() +
                        ObservablePropertyHolder.getSeparatorInPropKey();
        if (module != null) {
            keyPrefix += module +
                    ObservablePropertyHolder.getSeparatorInPropKey();
        }

        Properties outProps = new Properties();
        for (Enumeration en = props.propertyNames(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            String rawKey = key.substring(keyPrefix.length());
            outProps.put(rawKey, props.getProperty(key));
        }
        return outProps;
    }
}
