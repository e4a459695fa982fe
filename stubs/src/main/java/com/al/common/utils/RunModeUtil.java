// Stand-in for the maker's common library (not served by any registry): the run mode, read from
// the JVM property AL.RunMode.
package com.al.common.utils;

public class RunModeUtil {

    public static final String PRODUCT = "product";

    public static String getMode() {
        return System.getProperty("AL.RunMode", PRODUCT);
    }

    public static boolean isProduct() {
        return PRODUCT.equals(getMode());
    }
}
