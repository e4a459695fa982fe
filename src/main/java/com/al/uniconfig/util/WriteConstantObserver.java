package com.al.uniconfig.util;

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

        try {
            // 写到默认（当前线程上下文）类加载器及各模块类加载器加载的常量类
            WriteConstantHelper.writeConstant(props);
        } catch (WriteConstantException e) {
            log.error("将变化的属性写到常量类时出现错误！", e);
        } catch (IOException e) {
            log.error("将变化的属性写到常量类时出现错误！", e);
        }
    }
}
