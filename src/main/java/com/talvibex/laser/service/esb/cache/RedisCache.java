/*
 * Declares the Redis client operations: string, list, hash and set commands, a per-key version
 * counter with its check, and four server diagnostics. Each Ver method pairs with a plain write of
 * the same shape.
 */
package com.talvibex.laser.service.esb.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.util.Slowlog;

/**
 * 功能：Redis 客户端接口，RedisUtil 持有其一个实现
 */
public interface RedisCache {

	void addVersion(String key);

	/**
	 * In JedisSentineUtil this is true only when the stored counter exceeds value.
	 */
	boolean checkVersion(String key, String value);

	void set(String key, String value);

	void set(String key, String value, int expires);

	void append(String key, String value);

	String get(String key);

	void del(String key);

	void setVer(String key, String value);

	void appendVer(String key, String value);

	void delVer(String key);

	void setList(String key, String... strings);

	List<String> getList(String key, long start, long end);

	String lpop(String key);

	String rpop(String key);

	List<String> blpop(String key);

	List<String> brpop(String key);

	void setListVer(String key, String... strings);

	void setMap(String key, String field, String value);

	String getMap(String key, String field);

	Map<String, String> getMapAll(String key);

	List<String> getMap(String key, String... fields);

	void delMap(String key, String... fields);

	void setMap(String key, Map<String, String> hash);

	void setMapVer(String key, String field, String value);

	void delMapVer(String key, String... fields);

	void setMapVer(String key, Map<String, String> hash);

	/**
	 * Implementations use the key of these four diagnostics differently: JedisSentineUtil ignores
	 * it except as the pattern of getAllKeys.
	 */
	String getJedisConfig(String key);

	List<Slowlog> getShowLog(String key);

	long getDbSize(String key);

	Set<String> getAllKeys(String key);

	void sadd(String key, String... values);

	Set<String> smembers(String key);

	String spop(String key);
}
