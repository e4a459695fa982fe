/*
 * Resolves each placeholder against a fresh merge of the supplied properties and PropertyHolder's
 * properties. PropertyHolder's are copied second, so its values win on duplicate keys.
 */
package com.al.uniconfig.spring;

import com.al.common.context.PropertyHolder;

import java.util.Properties;

import org.springframework.util.CollectionUtils;

public class ModulePropertyPlaceholderConfigurer extends
		UniConfigPropertyPlaceholderConfigurer {

	protected String resolvePlaceholder(String placeholder, Properties props) {
		
        Properties _props = new Properties();

        CollectionUtils.mergePropertiesIntoMap(props, _props);
        CollectionUtils.mergePropertiesIntoMap(PropertyHolder.getProperties(),_props);
        
		return super.resolvePlaceholder(placeholder, _props);
	}

	
}
