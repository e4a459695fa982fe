// Stand-in for the maker's common library (not served by any registry): the placeholder
// configurer that runs the PropertiesLoader beans and resolves placeholders against
// PropertyHolder. BSS_ENCRYPT:name resolves to name's value as it is: the maker's cipher is not
// rebuilt.
package com.al.common.spring;

import com.al.common.context.PropertyHolder;
import com.al.common.spring.config.PropertiesLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class BssPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

    public static final String ENCRYPT_PREFIX = "BSS_ENCRYPT:";

    /**
     * Unlike Spring's own postProcessBeanFactory, which calls convertProperties on the merged
     * properties before processProperties, this one skips convertProperties, so an override of
     * convertPropertyValue has no effect here, and placeholders resolve against the whole shared
     * store.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory)
            throws BeansException {
        try {
            PropertyHolder.addProperties(mergeProperties());
            List<PropertiesLoader> loaders = new ArrayList<PropertiesLoader>(
                    beanFactory.getBeansOfType(PropertiesLoader.class).values());
            loaders.sort(Comparator.comparingInt(PropertiesLoader::getOrder));
            for (PropertiesLoader loader : loaders) {
                loader.init(PropertyHolder.getProperties());
                Properties props = loader.loadProperties();
                if (props != null) {
                    PropertyHolder.addProperties(props);
                }
            }
        } catch (IOException ex) {
            throw new BeanInitializationException("Could not load properties", ex);
        }
        processProperties(beanFactory, PropertyHolder.getProperties());
    }

    @Override
    protected String resolvePlaceholder(String placeholder, Properties props) {
        if (placeholder.startsWith(ENCRYPT_PREFIX)) {
            return super.resolvePlaceholder(placeholder.substring(ENCRYPT_PREFIX.length()), props);
        }
        return super.resolvePlaceholder(placeholder, props);
    }
}
