/*
 * Resolves Spring placeholders by first trying a domain-qualified key and falling back to the bare
 * key. After the parent has processed the bean factory, it writes the held properties into
 * constant classes and registers property observers. The domain comes from setDomain or, failing
 * that, from the "uniconfig.domain" property on the first placeholder resolved, and is then kept.
 * Observers registered in postProcessBeanFactory are recorded, so destroy can unregister exactly
 * those from the shared static list in ObservablePropertyHolder.
 */
package com.al.uniconfig.spring;

import com.al.common.context.PropertyHolder;
import com.al.common.spring.BssPropertyPlaceholderConfigurer;
import com.al.uniconfig.Constants;
import com.al.uniconfig.util.ObservablePropertyHolder;
import com.al.uniconfig.util.PropertyObserver;
import com.al.uniconfig.util.WriteConstantHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.util.Assert;

/**
 * 按域名前缀解析占位符（含加密占位符），并在加载后写常量类、注册属性观察者。
 */
public class UniConfigPropertyPlaceholderConfigurer
        extends BssPropertyPlaceholderConfigurer implements DisposableBean {

    private static Logger logger = LoggerFactory
            .getLogger(UniConfigPropertyPlaceholderConfigurer.class);

    /** 是否自动扫描 spring 里的 observer?默认不扫描。 */
    private boolean autoScanPropObserver = false;
    /** 属性被加载或变化时，通知各 observer */
    private List<PropertyObserver> propObservers;
    /** 本配置器注册过的 observer，销毁时注销 */
    private final List<PropertyObserver> registeredObservers = new ArrayList<PropertyObserver>();

    /**
     * Domain prefix for placeholder lookup. It stays null until setDomain is called or the first
     * resolvePlaceholder call fills it from the properties, and after that it is never read from
     * the properties again.
     */
    private String domain = null;

    /**
     * Tries the domain-qualified key first and uses the bare placeholder only when that gives
     * null. Example: with domain "crm", "db.url" is looked up as "crm.db.url", and
     * "BSS_ENCRYPT:pwd" as "BSS_ENCRYPT:crm.pwd", keeping the marker at the start and inserting
     * the domain after it.
     */
    @Override
    protected String resolvePlaceholder(String placeholder, Properties props) {
        String placeholderValue = null;
        // 尝试加上域名前缀来获取占位符的值。
        if (domain == null) {
            // Stores the domain in the field, so later calls reuse it even when they are given a
            // different Properties object.
            domain = props.getProperty("uniconfig.domain");
        }

        if (domain != null) {
            if (placeholder.startsWith("BSS_ENCRYPT:")) {
                placeholderValue = super.resolvePlaceholder("BSS_ENCRYPT:"
                        + domain + "." + placeholder.substring("BSS_ENCRYPT:".length()),
                        props);
            } else {
                placeholderValue = super.resolvePlaceholder(domain + "." + placeholder, props);
            }
        }

        // Reached when no domain is known or the qualified key resolved to null.
        if (placeholderValue == null) {
            placeholderValue = super.resolvePlaceholder(placeholder, props);
        }

        return placeholderValue;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory)
            throws BeansException {

        // The parent's processing completes before constants are written and observers registered;
        // an exception from it skips both.
        super.postProcessBeanFactory(beanFactory);

        try {
            // An IOException from writing is wrapped in BeanInitializationException so bean
            // factory processing fails. The Assert checks inside throw IllegalArgumentException,
            // which passes through unwrapped.
            writeConstants();
        } catch (IOException ex) {
            throw new BeanInitializationException(
                    "Could not write properties to constant classes", ex);
        }

        // Configured observers are registered first. addObserver ignores duplicates, but each
        // observer is still recorded here, so destroy can remove it.
        if (propObservers != null) {
            for (PropertyObserver po : propObservers) {
                ObservablePropertyHolder.addObserver(po);
                registeredObservers.add(po);
            }
        }
        // Looks for PropertyObserver beans in this factory and its ancestors, including
        // non-singletons but without eager initialisation. An observer that is both configured and
        // found here is recorded twice, which destroy tolerates because removing an absent
        // observer does nothing.
        if (autoScanPropObserver) {
            Map<String, PropertyObserver> propertyObserverMap =
                    BeanFactoryUtils.beansOfTypeIncludingAncestors(beanFactory,
                            PropertyObserver.class, true, false);
            if (propertyObserverMap != null) {
                for (PropertyObserver po : propertyObserverMap.values()) {
                    ObservablePropertyHolder.addObserver(po);
                    registeredObservers.add(po);
                }
            }
        }
    }

    @Override
    public void destroy() {
        // Removes only the observers this configurer registered and leaves others in the shared
        // static list. Clearing the record afterwards makes a second destroy do nothing.
        for (PropertyObserver po : registeredObservers) {
            ObservablePropertyHolder.removeObserver(po);
        }
        registeredObservers.clear();
    }

    /**
     * Reads the domain, base package and class pattern from PropertyHolder and asserts each is
     * non-null, then writes all held properties with a null class loader and a null module. The
     * latch is counted down only after a successful write, so any failure above leaves it
     * unreleased.
     */
    private void writeConstants() throws IOException {
        String domain = (String) PropertyHolder.getProperties("uniconfig.domain");
        Assert.notNull(domain, "domain of UniConfigPropertyLoader must not be null!");

        String basePkg = (String) PropertyHolder.getProperties("constantclass.basepackage");
        Assert.notNull(basePkg, "basePkg of UniConfigPropertyLoader must not be null!");

        String classPattern = (String) PropertyHolder.getProperties("constantclass.pattern");
        Assert.notNull(classPattern, "classPattern of UniConfigPropertyLoader must not be null!");

        WriteConstantHelper.writeConstant(null, PropertyHolder.getProperties(), domain,
                null, basePkg, classPattern);

        Constants.qryCfgDoneLatch.countDown();
    }

    /**
     * Overrides the "uniconfig.domain" value only for placeholder prefixes; writeConstants still
     * reads the domain from PropertyHolder.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * 设置是否自动扫描 observer
     * 
     * @param autoScanPropObserver
     */
    public void setAutoScanPropObserver(boolean autoScanPropObserver) {
        this.autoScanPropObserver = autoScanPropObserver;
    }

    public boolean isAutoScanPropObserver() {
        return autoScanPropObserver;
    }

    public void setPropObservers(List<PropertyObserver> propObservers) {
        this.propObservers = propObservers;
    }

    public List<PropertyObserver> getPropObservers() {
        return propObservers;
    }

}
