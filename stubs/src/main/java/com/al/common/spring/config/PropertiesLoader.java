// Stand-in for the maker's common library (not served by any registry): a source of properties
// that BssPropertyPlaceholderConfigurer runs in getOrder() order.
package com.al.common.spring.config;

import java.io.IOException;
import java.util.Properties;

public interface PropertiesLoader {

    void init(Properties config);

    Properties loadProperties() throws IOException;

    int getOrder();

    void destroy();
}
