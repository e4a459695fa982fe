package com.al.uniconfig.writeconstant;

/**
 * 模块类加载器创建/移除监听
 */
public interface ClassLoaderListener {

    /**
     * 创建时触发
     *
     * @param moduleName
     * @param classLoader
     */
    void classLoaderCreated(String moduleName, ClassLoader classLoader);

    /**
     * 移除时触发
     *
     * @param moduleName
     */
    void classLoaderRemoved(String moduleName);
}
