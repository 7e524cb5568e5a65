/*
 * Turns objects into JSON and JSON back into typed values through one shared Jackson ObjectMapper.
 * Each reader builds a JavaType from the given classes and passes it to the private read, so
 * element, key and value types survive erasure: getJsonToList("[1,2]", Long.class) yields Longs
 * rather than Integers.
 */
package com.talvibex.laser.service.tool.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 功能：JSON 转换，基于 Jackson 的 ObjectMapper。格式错误的字符串抛出 UncheckedIOException。
 */
public class JsonUtil {

	/**
	 * Every call to buildNormalBinder returns this instance, so all callers share one
	 * default-configured mapper.
	 */
	private static final JsonUtil NORMAL_BINDER = new JsonUtil(new ObjectMapper());

	private final ObjectMapper mapper;

	private JsonUtil(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	public static JsonUtil buildNormalBinder() {
		return NORMAL_BINDER;
	}

	public String toJson(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Wrapping keeps the public readers free of checked exceptions.
	 */
	private <T> T read(String json, JavaType type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private TypeFactory types() {
		return mapper.getTypeFactory();
	}

	/**
	 * Map<String, valueClass>, the inner type of the two readers whose nested objects have string
	 * keys.
	 */
	private JavaType stringMapOf(Class<?> valueClass) {
		return types().constructMapType(Map.class, String.class, valueClass);
	}

	public <T> List<T> getJsonToList(String json, Class<T> clazz) {
		return read(json, types().constructCollectionType(List.class, clazz));
	}

	public <T> List<Map<String, T>> getJsonToListByMap(String json, Class<T> clazz) {
		return read(json, types().constructCollectionType(List.class, stringMapOf(clazz)));
	}

	public <T> T getJsonToObject(String json, Class<T> clazz) {
		return read(json, types().constructType(clazz));
	}

	public <T> T getJsonToObject(String json, TypeReference<T> typeReference) {
		return read(json, types().constructType(typeReference));
	}

	/**
	 * JSON keys are strings and are converted to keyClass: {"1":"x"} with Integer.class gives the
	 * key 1.
	 */
	public <K, V> Map<K, V> getJsonToMap(String json, Class<K> keyClass, Class<V> valueClass) {
		return read(json, types().constructMapType(Map.class, keyClass, valueClass));
	}

	/**
	 * Naming ConcurrentHashMap as the map class makes Jackson build that concrete type.
	 */
	public <K, V> ConcurrentHashMap<K, V> getJsonToConcMap(String json, Class<K> keyClass, Class<V> valueClass) {
		return read(json, types().constructMapType(ConcurrentHashMap.class, keyClass, valueClass));
	}

	/**
	 * Example: {"a":[1,2]} with String.class and Long.class maps a to [1L, 2L].
	 */
	public <K, V> Map<K, List<V>> getJsonToMapByList(String json, Class<K> keyClass, Class<V> valueClass) {
		return read(json, types().constructMapType(Map.class, types().constructType(keyClass),
				types().constructCollectionType(List.class, valueClass)));
	}

	public <K, V> Map<K, Map<String, V>> getJsonToMapByMap(String json, Class<K> keyClass, Class<V> valueClass) {
		return read(json, types().constructMapType(Map.class, types().constructType(keyClass), stringMapOf(valueClass)));
	}
}
