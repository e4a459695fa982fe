/*
 * Shared keys and one latch for the configuration client. They cover keys in registration info and
 * query parameters, system-property names, column names of config rows and a one-shot latch.
 * Matchers and the query executor agree on a key only because they use the same constant.
 */
package com.al.uniconfig;

import java.util.concurrent.CountDownLatch;

public class Constants {
	/**
	 * Joins domain, module and key into dotted paths. For example "crm" + "." + "order" gives
	 * "crm.order", and the matchers test prefixes against such paths.
	 */
	public static final String SEPARATOR_IN_PROPERTY_KEY = ".";
    public static final String CONSTANT_CLASS_NAME           = "MDA";// 类名
    public static final String KEY_DOMAIN                    = "domain";
    public static final String KEY_ENV_TYPE                  = "envType";
    public static final String KEY_MODULES                   = "modules";
    public static final String KEY_MODULES_WITH_DOMAIN_PREFIX="modulesWithDomainPrefix";
    /**
     * Holds the same text as UNI_CONFIG_DOMAIN below, so either name reads the same property.
     */
    public static final String KEY_DOMAIN_NAME_IN_PROPERTIES = "uniconfig.domain";
    public static final String KEY_BASE_PACKAGE_IN_PROPERTIES= "constantclass.basepackage";
    public static final String KEY_CLASS_PATTERN_IN_PROPERTIES="constantclass.pattern";
    
    public static final String UNI_CONFIG_DOMAIN            = "uniconfig.domain";
    public static final String UNI_CONFIG_ENV_TYPE          = "uniconfig.envType";
    public static final String UNI_CONFIG_SERVER_PORTS      = "uniconfig.serverPorts";
    public static final String UNI_CONFIG_EVENT_EXECUTORS   = "uniconfig.eventExecutors";
    public static final String DEFAULT_LOCAL_DIR            = "uniconfig";
    public static final String UNI_CONFIG_ENABLED           = "uniconfig.enabled";
    
    /**
     * Upper-case column names of a config row as it comes back in event JSON; the matchers look up
     * DOMAIN, MODULE and KEY by these.
     */
    public static final String PROP_DOMAIN = "DOMAIN";
    public static final String PROP_MODULE = "MODULE";
    public static final String PROP_KEY    = "KEY";
    public static final String PROP_VALUE  = "VALUE";
    

    public static final String KEY_LOAD_FROM_UNICFG_SUCCESS = "LOAD_FROM_UNICFG_SUCCESS";
    public static final String KEY_OPEN_MDA_MONITOR = "OPEN_MDA_MONITOR";
    /**
     * Count of one: a single countDown() releases every waiting thread, and a CountDownLatch
     * cannot be reset, so this static latch opens only once.
     */
    public static final CountDownLatch qryCfgDoneLatch = new CountDownLatch(1);
}
