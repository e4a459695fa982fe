/*
 * Builds one JsonConverter when the class loads and gives that same instance to every caller.
 */
package com.al.uniconfig.util;

import com.al.common.json.JsonConverter;

/**
 * 共享的 JSON 转换器。
 */
public class JsonUtil {
    private static final JsonConverter jsonConverter = JsonConverter.buildNormalConverter();

    public static JsonConverter getJsonConverter() {
        return jsonConverter;
    }
}
