/*
 * When a module's class loader is created, this listener records it in ModuleClassLoaderHolder. It
 * then starts a background thread that waits for the configuration query latch to open and writes
 * the loaded properties into that module's constant classes. On removal it only drops the registry
 * entry.
 */
package com.al.uniconfig.writeconstant;

import com.al.common.context.PropertyHolder;
import com.al.uniconfig.Constants;
import com.al.uniconfig.util.WriteConstantHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将配置的属性信息自动写入常量类中的监听器实现。
 */
public class WriteConstantListener implements ClassLoaderListener {

    private static Logger log = LoggerFactory.getLogger(WriteConstantListener.class);

    /**
     * 触发写事件
     *
     * @param moduleName
     * @param classLoader
     */
    @Override
    public void classLoaderCreated(final String moduleName, final ClassLoader classLoader) {

        log.info("Trigger write constant event...");

        // Registration happens on the caller's thread, before the background write starts, so the
        // loader is listed even while the write is still waiting.
        ModuleClassLoaderHolder.addClassLoader(moduleName, classLoader);

        // Each call starts a new thread, so classLoaderCreated returns at once instead of blocking
        // on the latch.
        Thread asynWriteConstantThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    log.info("Waiting for finish get cfg from uniconfig sys...");

                    //等待取后台配置信息的动作完成，然后再开始执行
                    Constants.qryCfgDoneLatch.await();

                    log.info("begining to write constant...");

                    String domain = (String) PropertyHolder.getProperties("uniconfig.domain");
                    String basePkg = (String) PropertyHolder.getProperties("constantclass.basepackage");
                    String classPattern = (String) PropertyHolder.getProperties("constantclass.pattern");

                    // The domain, base package and pattern read above are passed unchecked,
                    // alongside the full property set.
                    WriteConstantHelper.writeConstant(classLoader, PropertyHolder.getProperties(), domain, moduleName, basePkg, classPattern);

                    log.info("end write constant...");

                } catch (Throwable e) {
                    // Catching Throwable, including an interruption of the latch wait, keeps every
                    // failure inside this thread and records it in the log.
                    log.error("严重异常：将属性信息写到常量类时出现错误。", e);
                }
            }
        });

        asynWriteConstantThread.start();
    }

    /**
     * 移除时触发
     *
     * @param moduleName
     */
    @Override
    public void classLoaderRemoved(String moduleName) {
        ModuleClassLoaderHolder.removeClassLoader(moduleName);
    }
}
