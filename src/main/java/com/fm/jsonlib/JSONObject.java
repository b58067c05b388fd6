/*
 * Wraps a Jackson ObjectNode behind string-keyed getters and chained put methods. Both
 * constructors fix the node once, and every later read and write goes to that one node. Getters
 * fail only on a missing key; a present value is converted by Jackson rather than type-checked.
 */
package com.fm.jsonlib;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A JSON object with an org.json-like API, kept in a Jackson ObjectNode.
 */
public class JSONObject {

    /**
     * Shared by all instances and used only to create and parse nodes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ObjectNode node;

    public JSONObject() {
        node = MAPPER.createObjectNode();
    }

    /**
     * Throws IllegalArgumentException when the text is not a JSON object.
     */
    public JSONObject(String json) {
        JsonNode parsed;
        try {
            parsed = MAPPER.readTree(json);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException(ex);
        }
        // Valid JSON that is an array or a scalar, such as "[1]" or "5", parses fine and is
        // rejected here.
        if (!(parsed instanceof ObjectNode)) {
            throw new IllegalArgumentException("not a JSON object: " + json);
        }
        node = (ObjectNode) parsed;
    }

    /**
     * True when the key is missing or its value is null.
     */
    public boolean isNull(String key) {
        JsonNode value = node.get(key);
        return value == null || value.isNull();
    }

    /**
     * An explicit JSON null counts as present, so there is no exception: getString returns "null"
     * and getLong returns 0.
     */
    public String getString(String key) {
        return get(key).asText();
    }

    public boolean getBoolean(String key) {
        return get(key).asBoolean();
    }

    public long getLong(String key) {
        return get(key).asLong();
    }

    /**
     * A null value is stored as JSON null, which isNull then reports as true.
     */
    public JSONObject put(String key, String value) {
        node.put(key, value);
        return this;
    }

    public JSONObject put(String key, boolean value) {
        node.put(key, value);
        return this;
    }

    public JSONObject put(String key, long value) {
        node.put(key, value);
        return this;
    }

    /**
     * Compact JSON text.
     */
    @Override
    public String toString() {
        return node.toString();
    }

    private JsonNode get(String key) {
        JsonNode value = node.get(key);
        if (value == null) {
            throw new IllegalArgumentException("JSONObject[" + key + "] not found");
        }
        return value;
    }
}
