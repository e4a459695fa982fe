/*
 * Shared helpers for the tests. They build Properties from key/value pairs and give the host
 * settings that point constant writing at the test constant package. They also register String
 * beans whose text may hold placeholders, poll a condition, and give a query executor backed by an
 * in-memory database.
 */
package com.al.uniconfig;

import com.al.uniconfig.notify.QryCfgExecutor;

import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jdbc.support.lob.DefaultLobHandler;

public class TestSupport {

    /**
     * Arguments alternate key then value; an odd count throws ArrayIndexOutOfBoundsException when
     * reading the last key's missing value.
     */
    public static Properties props(String... keyValues) {
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    /** The keys that the configurer and the constant writers read, aimed at SampleMDA. */
    public static Properties hostProps(String... keyValues) {
        Properties props = props("uniconfig.domain", "crm", "constantclass.basepackage",
                "com.al.uniconfig.testconst", "constantclass.pattern", "**/*MDA.class");
        // Extra pairs are added after the defaults, so they can replace any of the three host
        // keys.
        props.putAll(props(keyValues));
        return props;
    }

    /**
     * The bean is a String built from the given text, so a placeholder configurer in the context
     * resolves that text during refresh.
     */
    public static void placeholderBean(GenericApplicationContext context, String name, String value) {
        context.registerBeanDefinition(name, BeanDefinitionBuilder.genericBeanDefinition(String.class)
                .addConstructorArgValue(value).getBeanDefinition());
    }

    /** Waits up to ten seconds for the condition. */
    public static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart, then checks once more so the result reflects the
        // state after the last sleep.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /** QryCfgExecutor as example/server.xml wires it, on the shipped schema and example data. */
    public static QryCfgExecutor qryCfgExecutor(String database) {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between the separate
        // connections DriverManagerDataSource opens; each distinct name is its own database.
        DriverManagerDataSource dataSource = new DriverManagerDataSource(
                "jdbc:h2:mem:" + database + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
        // The schema comes from the classpath, but the example data is a path relative to the
        // working directory, so tests must run from the project root.
        new ResourceDatabasePopulator(new ClassPathResource("uniconfig-schema.sql"),
                new FileSystemResource("example/data.sql")).execute(dataSource);
        QryCfgExecutor executor = new QryCfgExecutor();
        executor.setJdbcTemplate(new JdbcTemplate(dataSource));
        executor.setLobHandler(new DefaultLobHandler());
        return executor;
    }
}
