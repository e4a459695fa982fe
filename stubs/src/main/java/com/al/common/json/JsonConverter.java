// Stand-in for the maker's common library (not served by any registry): a JSON converter over
// Jackson 1's ObjectMapper.
package com.al.common.json;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class JsonConverter {

    private final ObjectMapper mapper = new ObjectMapper();

    public static JsonConverter buildNormalConverter() {
        return new JsonConverter();
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public String toJson(Object object) throws IOException {
        return mapper.writeValueAsString(object);
    }

    public <T> T toBean(String json, Class<T> clazz) throws IOException {
        return mapper.readValue(json, clazz);
    }
}
