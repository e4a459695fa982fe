/*
 * Unchecked exception for failures while writing property values into constant classes; the
 * four-argument constructor builds a message naming the class, key and value.
 */
package com.al.uniconfig.util;

public class WriteConstantException extends RuntimeException {
    private static final long serialVersionUID = -7932257386028656036L;

    public WriteConstantException(String message) {
        super(message);
    }

    public WriteConstantException(String message, Throwable cause) {
        super(message, cause);
    }

    public WriteConstantException(Throwable cause) {
        super("将属性写到常量类时发生异常！", cause);
    }

    public WriteConstantException(String constClassName, String propKey,
            String propValue, Throwable cause) {
        this("将属性[" + propKey + "=" + propValue + "]写到常量类[" + constClassName
                + "]时发生异常", cause);
    }
}
