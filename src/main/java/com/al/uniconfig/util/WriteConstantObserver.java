/*
 * Observer that writes the received properties into constant classes on each notification. It
 * writes first through the current thread's context class loader, then through each class loader
 * held by ModuleClassLoaderHolder, passing that module's name. The domain, base package and class
 * pattern are read from PropertyHolder at call time. Write failures are logged rather than
 * rethrown, so ObservablePropertyHolder goes on to notify the remaining observers.
 */
package com.al.uniconfig.util;

import com.al.common.context.PropertyHolder;
import com.al.uniconfig.writeconstant.ModuleClassLoaderHolder;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当属性加载或变化时，将相关属性写至常量类中。
 */
public class WriteConstantObserver implements PropertyObserver {
    private static Logger log = LoggerFactory.getLogger(WriteConstantObserver.class);

    @Override
    public void handleProperty(Properties props) {

        String domain = (String) PropertyHolder.getProperties("uniconfig.domain");
        String basePkg = (String) PropertyHolder.getProperties("constantclass.basepackage");
        String classPattern = (String) PropertyHolder.getProperties("constantclass.pattern");

        // All writes share one try block, so the first failure skips every write still to come,
        // including the remaining modules.
        try {
            // 写到当前线程上下文类加载器加载的常量类
            WriteConstantHelper.writeConstant(
                    Thread.currentThread().getContextClassLoader(),
                    props,
                    domain, null, basePkg, classPattern);

            // 写到各模块类加载器加载的常量类
            for (String modName : ModuleClassLoaderHolder.getClassLoaders().keySet()) {
                WriteConstantHelper.writeConstant(
                        ModuleClassLoaderHolder.getClassLoaders().get(modName),
                        props,
                        domain, modName, basePkg, classPattern);
            }

        } catch (WriteConstantException e) {
            log.error("将变化的属性写到常量类时出现错误！", e);
        } catch (IOException e) {
            log.error("将变化的属性写到常量类时出现错误！", e);
        }
    }
}
