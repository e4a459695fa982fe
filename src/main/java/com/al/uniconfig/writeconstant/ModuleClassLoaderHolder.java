/*
 * Holds one process-wide registry of class loaders keyed by module name, in a static
 * ConcurrentHashMap. This lets listeners on different threads add, remove and read entries without
 * extra locking.
 */
package com.al.uniconfig.writeconstant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 模块类加载器存储器
 */
public class ModuleClassLoaderHolder {

    //当前模块类加载器统计，存储格式：<模块名称，类加载器>，现在使用的是同步容器
    private static final Map<String, ClassLoader> classLoaders = new ConcurrentHashMap<>();

    /**
     * 获取当前模块加载器
     *
     * @return
     */
    public static Map<String, ClassLoader> getClassLoaders() {
        // Returns the live map itself, so a caller sees later additions and removals.
        return classLoaders;
    }

    /**
     * 添加模块加载器
     *
     * @param moduleName
     * @param classLoader
     */
    public static void addClassLoader(String moduleName, ClassLoader classLoader) {
        // Re-adding an existing module name replaces its previous loader.
        classLoaders.put(moduleName, classLoader);
    }

    /**
     * 根据模块名称移除模块加载器
     *
     * @param moduleName
     */
    public static void removeClassLoader(String moduleName) {
        classLoaders.remove(moduleName);
    }

}
