/*
 * Declares a cache over string keys: plain strings, values stored as JSON and read back through
 * typed getters, lists, hashes and sets, with Ver variants of the writes. DisCacheImplTest expects
 * get to keep a local copy while getRemot sees a value written straight to Redis.
 */
package com.talvibex.laser.service.suppercore.cache.dis;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 功能：二级缓存接口，本地缓存在前，Redis 在后
 */
public interface DisCache {

	void set(String key, String value);

	void set(String key, String value, int expires);

	/**
	 * The typed getters below expect the JSON this writes.
	 */
	void setJson(String key, Object value);

	void setJson(String key, Object value, int expires);

	void setJsonVer(String key, Object value);

	void append(String key, String value);

	String get(String key);

	String getRemot(String key);

	List getListJson(String key, Class clazz);

	/**
	 * For a JSON array of objects, each read as a map from strings to clazz.
	 */
	List getListByMapJson(String key, Class clazz);

	Object getObjectJson(String key, Class clazz);

	Map getMapJson(String key, Class keyclazz, Class valueclazz);

	Map getConcMapJson(String key, Class keyclazz, Class valueclazz);

	<T> Object getObject(String key, TypeReference<T> typeReference);

	/**
	 * For a JSON object whose values are arrays of valueclazz elements.
	 */
	Map getMapByListJson(String key, Class keyclazz, Class valueclazz);

	Map getRemotMapByListJson(String key, Class keyclazz, Class valueclazz);

	/**
	 * For a JSON object whose values are objects mapping strings to valueclazz.
	 */
	Map getMapByMapJson(String key, Class keyclazz, Class valueclazz);

	void del(String key);

	void setVer(String key, String value);

	void appendVer(String key, String value);

	void delVer(String key);

	void setList(String key, String... strings);

	void setListVer(String key, String... strings);

	List<String> blpop(String key);

	List<String> brpop(String key);

	List<String> getList(String key, long start, long end);

	String lpop(String key);

	String rpop(String key);

	void setMap(String key, String field, String value);

	String getRemotMap(String key, String field);

	String getMap(String key, String field);

	Map<String, String> getRemotMapAll(String key);

	Map<String, String> getMapAll(String key);

	List<String> getMap(String key, String... fields);

	void delMap(String key, String... fields);

	void setMap(String key, Map<String, String> hash);

	void setMapVer(String key, String field, String value);

	void delMapVer(String key, String... fields);

	void setMapVer(String key, Map<String, String> hash);

	void sadd(String key, String... values);

	Set<String> smembers(String key);

	String spop(String key);
}
