/*
 * Copies property values into the static fields of constant classes found by a classpath pattern.
 * The one-argument writeConstant reads the domain, base package and class pattern from
 * PropertyHolder. It then runs the full version once for the default class loader with no module,
 * and once for each module class loader with that module's name. The full version scans every
 * class file that matches the pattern under the base package and loads each class through the
 * given loader. For each static non-final field it looks up domain[.module].fieldName and converts
 * the string to the field's type.
 */
package com.al.uniconfig.util;

import com.al.common.context.PropertyHolder;
import com.al.uniconfig.writeconstant.ModuleClassLoaderHolder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.SimpleTypeConverter;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * 将属性写到常量类的静态非 final 字段中。key 为 domain[.moduleName].字段名。
 */
public class WriteConstantHelper {

    /**
     * 写到默认类加载器及各模块类加载器加载的常量类，参数取自 PropertyHolder。
     * 
     * @param props 要写的属性
     */
    public static void writeConstant(Properties props) throws IOException {
        String domain = (String) PropertyHolder.getProperties("uniconfig.domain");
        String basePkg = (String) PropertyHolder.getProperties("constantclass.basepackage");
        String classPattern = (String) PropertyHolder.getProperties("constantclass.pattern");

        writeConstant(null, props, domain, null, basePkg, classPattern);
        // Every pass uses the same props, so fields seen through a module's loader read only that
        // module's domain.module. keys.
        for (Map.Entry<String, ClassLoader> entry : ModuleClassLoaderHolder.getClassLoaders().entrySet()) {
            writeConstant(entry.getValue(), props, domain, entry.getKey(), basePkg, classPattern);
        }
    }

    /**
     * @param loader 常量类的类加载器，null 时为默认类加载器
     * @param props 属性
     * @param domain 域名
     * @param moduleName 模块名，可为 null
     * @param basePkg 常量类所在的包
     * @param classPattern 相对该包目录的 Ant 风格类文件模式，如任意子包下的 *MDA.class
     */
    public static void writeConstant(ClassLoader loader, Properties props, String domain,
            String moduleName, String basePkg, String classPattern) throws IOException {
        // The same loader both finds the class files and loads the classes, so classes seen
        // through a module loader are that loader's own copies.
        ClassLoader classLoader = loader != null ? loader : ClassUtils.getDefaultClassLoader();
        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(classLoader);
        MetadataReaderFactory readerFactory = new CachingMetadataReaderFactory(resolver);
        SimpleTypeConverter converter = new SimpleTypeConverter();
        // With domain crm and module order the prefix is crm.order.; with no module it is crm. So
        // field MAX reads crm.order.MAX or crm.MAX.
        String keyPrefix = domain + "." + (moduleName != null ? moduleName + "." : "");
        String pattern = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX
                + ClassUtils.convertClassNameToResourcePath(basePkg) + "/" + classPattern;

        for (Resource resource : resolver.getResources(pattern)) {
            // The class name comes from reading the class file's metadata, so nothing is loaded
            // before forName.
            String className = readerFactory.getMetadataReader(resource).getClassMetadata().getClassName();
            Class<?> constClass;
            try {
                constClass = ClassUtils.forName(className, classLoader);
            } catch (ClassNotFoundException e) {
                throw new WriteConstantException(e);
            }
            for (Field field : constClass.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                Object value = props.get(keyPrefix + field.getName());
                // Instance fields, final fields and fields without a key are skipped, so a missing
                // key leaves the field's current value in place.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || value == null) {
                    continue;
                }
                try {
                    // Lets non-public static fields be written as well.
                    field.setAccessible(true);
                    // The value goes in as text and SimpleTypeConverter turns it into the field's
                    // type, e.g. "5" into Integer 5. Any failure is rethrown as
                    // WriteConstantException carrying the class name, key and value.
                    field.set(null, converter.convertIfNecessary(value.toString(), field.getType()));
                } catch (Exception e) {
                    throw new WriteConstantException(className, keyPrefix + field.getName(), value.toString(), e);
                }
            }
        }
    }
}
