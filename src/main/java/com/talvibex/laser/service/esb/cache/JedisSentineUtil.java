/*
 * Gives a Redis cache client whose connections come from a sentinel-managed pool, built once from
 * a settings map. Every command borrows a connection through getJedis and hands it back through
 * returnRes in a finally block, so a failing command still frees it. Each set, append, delete,
 * push, hash write and add first raises a counter through addVersion, stored under the key plus
 * "-ver". checkVersion compares that counter with a caller's value, and reads and pops leave it
 * alone. Subclasses can replace getJedis and returnRes to supply other connections.
 */
package com.talvibex.laser.service.esb.cache;

import com.talvibex.laser.service.suppercore.log.SupperLogUtil;
import com.talvibex.laser.service.tool.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.util.Slowlog;

/**
 * 功能：哨兵模式下的内存库使用，读写都在哨兵报告的 master 上
 */
public class JedisSentineUtil implements RedisCache {

	/**
	 * Prefix of each log code this class writes, followed by the method name.
	 */
	public static final String SYS_CODE = "ecache.CACHE.JedisSentineUtil";

	/**
	 * getClass() gives the runtime class, so a subclass instance logs under its own name.
	 */
	protected final SupperLogUtil logger = new SupperLogUtil(getClass());

	/**
	 * Stays null after the no-argument constructor, so getJedis and returnRes must then be
	 * overridden.
	 */
	private JedisSentinelPool jedisSentinelPool;

	/**
	 * Read only by initialSentinelPool; replacing it later through setMap does not rebuild the
	 * pool.
	 */
	private Map<String, String> map;

	/**
	 * Builds no pool: a subclass that brings its own connections uses this one.
	 */
	public JedisSentineUtil() {
	}

	/**
	 * The pool is built from the map keys "ip" and "port" (the sentinels, ";"-separated and paired
	 * by index), "name" (the master's name) and "psword".
	 */
	public JedisSentineUtil(Map<String, String> map) {
		// The order matters: initialSentinelPool reads the map set here.
		setMap(map);
		initialSentinelPool();
	}

	/**
	 * Not one of the cache's setMap(key, ...) overloads; it only stores the settings.
	 */
	public void setMap(Map<String, String> map) {
		this.map = map;
	}

	private void initialSentinelPool() {
		if (null == map) {
			map = new HashMap<String, String>();
		}
		String portss = map.get("port");
		String ips = map.get("ip");
		String name = map.get("name");
		String psword = map.get("psword");
		if (StringUtils.isBlank(portss)) {
			portss = "26379";
		}
		if (StringUtils.isBlank(ips)) {
			ips = "127.0.0.1";
		}
		if (StringUtils.isBlank(name)) {
			name = "master";
		}
		// A blank password becomes null so the pool connects without sending one.
		if (StringUtils.isBlank(psword)) {
			psword = null;
		}
		logger.debug(SYS_CODE + ".initialSentinelPool", ips + "==" + portss + "==" + name);
		// Hosts and ports pair by index: "h1;h2" with "26379;26380" gives h1:26379 and h2:26380.
		// Integer.valueOf drops leading zeros, a missing port throws
		// ArrayIndexOutOfBoundsException, a non-number throws NumberFormatException, and extra
		// ports are ignored.
		String[] ipsstr = ips.split(";");
		String[] portsstr = portss.split(";");
		// A set, so a sentinel listed twice is kept once.
		Set<String> sentinels = new HashSet<String>();
		for (int i = 0; i < ipsstr.length; i++) {
			sentinels.add(ipsstr[i] + ":" + Integer.valueOf(portsstr[i]));
		}
		// 5000 is the connection and socket timeout in milliseconds.
		jedisSentinelPool = new JedisSentinelPool(name, sentinels, getConfig(), 5000, psword);
	}

	/**
	 * At most 100 connections with 50 kept idle; a borrower waits up to 10 seconds for a free one
	 * before the pool throws, and each connection is validated when borrowed and when returned.
	 */
	private JedisPoolConfig getConfig() {
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxIdle(50);
		config.setMaxTotal(100);
		config.setMaxWaitMillis(10000);
		config.setTestOnBorrow(true);
		config.setTestOnReturn(true);
		return config;
	}

	protected JedisCommands getJedis() {
		return jedisSentinelPool.getResource();
	}

	/**
	 * The cast needs a Jedis, so an override of getJedis that yields another type needs an
	 * override here too.
	 */
	protected void returnRes(JedisCommands resource) {
		jedisSentinelPool.returnResource((Jedis) resource);
	}

	/**
	 * The read and the write are separate commands; synchronized keeps two calls on this same
	 * object from interleaving between them. Example: an absent counter becomes "0" then "1", and
	 * "41" becomes "42". A counter beyond the int range throws NumberFormatException, and
	 * Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
	 */
	@Override
	public synchronized void addVersion(String key) {
		String value = get(key);
		if (StringUtils.isBlank(value)) {
			value = "0";
		}
		value = String.valueOf(Integer.valueOf(value) + 1);
		JedisCommands jedis = getJedis();
		try {
			jedis.set(key, value);
		} finally {
			returnRes(jedis);
		}
	}

	/**
	 * True only when the stored counter is strictly greater than value, a blank on either side
	 * counting as 0. Example: stored 5 gives true for value 4 or null and false for 5 or 6; a
	 * non-number throws NumberFormatException.
	 */
	@Override
	public boolean checkVersion(String key, String value) {
		String oldValue = get(key);
		if (StringUtils.isBlank(oldValue)) {
			oldValue = "0";
		}
		if (StringUtils.isBlank(value)) {
			value = "0";
		}
		return Integer.valueOf(oldValue) - Integer.valueOf(value) > 0;
	}

	@Override
	public void set(final String key, final String value) {
		// The counter rises before the write, so it has already risen if the write then fails.
		addVersion(key + "-ver");
		JedisCommands jedis = getJedis();
		try {
			jedis.set(key, value);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public void set(final String key, final String value, final int expires) {
		addVersion(key + "-ver");
		JedisCommands jedis = getJedis();
		try {
			jedis.set(key, value);
			// SET and EXPIRE go as two commands; expires is in seconds, and zero or less makes
			// Redis delete the key.
			jedis.expire(key, expires);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public void append(final String key, final String value) {
		addVersion(key + "-ver");
		JedisCommands jedis = getJedis();
		try {
			jedis.append(key, value);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public String get(final String key) {
		JedisCommands jedis = getJedis();
		try {
			return jedis.get(key);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public void del(final String key) {
		addVersion(key + "-ver");
		JedisCommands jedis = getJedis();
		try {
			jedis.del(key);
		} finally {
			returnRes(jedis);
		}
	}

	/**
	 * setVer, appendVer and delVer just delegate, since the plain writes already raise the
	 * counter.
	 */
	@Override
	public void setVer(final String key, final String value) {
		set(key, value);
	}

	@Override
	public void appendVer(final String key, final String value) {
		append(key, value);
	}

	@Override
	public void delVer(final String key) {
		del(key);
	}

	@Override
	public void setList(final String key, final String... strings) {
		addVersion(key + "-ver");
		JedisCommands jedis = getJedis();
		try {
			jedis.rpush(key, strings);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public List<String> getList(final String key, final long start, final long end) {
		JedisCommands jedis = getJedis();
		try {
			return jedis.lrange(key, start, end);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public String lpop(final String key) {
		JedisCommands jedis = getJedis();
		try {
			return jedis.lpop(key);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public String rpop(final String key) {
		JedisCommands jedis = getJedis();
		try {
			return jedis.rpop(key);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public List<String> blpop(final String key) {
		JedisCommands jedis = getJedis();
		try {
			// A timeout of 0 waits until an element arrives, holding the pooled connection all
			// that time; the result lists the key, then the value.
			return jedis.blpop(0, key);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public List<String> brpop(final String key) {
		JedisCommands jedis = getJedis();
		try {
			return jedis.brpop(0, key);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public void setListVer(final String key, final String... strings) {
		setList(key, strings);
	}

	@Override
	public void setMap(final String key, final String field, final String value) {
		addVersion(key + "-ver");
		JedisCommands jedis = getJedis();
		try {
			jedis.hset(key, field, value);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public String getMap(final String key, final String field) {
		JedisCommands jedis = getJedis();
		try {
			return jedis.hget(key, field);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public Map<String, String> getMapAll(final String key) {
		JedisCommands jedis = getJedis();
		try {
			return jedis.hgetAll(key);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public List<String> getMap(final String key, final String... fields) {
		JedisCommands jedis = getJedis();
		try {
			return jedis.hmget(key, fields);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public void delMap(final String key, final String... fields) {
		addVersion(key + "-ver");
		JedisCommands jedis = getJedis();
		try {
			jedis.hdel(key, fields);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public void setMap(final String key, final Map<String, String> hash) {
		addVersion(key + "-ver");
		JedisCommands jedis = getJedis();
		try {
			// The old hash is dropped first, so fields missing from the new map do not survive.
			jedis.del(key);
			jedis.hmset(key, hash);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public void setMapVer(final String key, final String field, final String value) {
		setMap(key, field, value);
	}

	@Override
	public void delMapVer(final String key, final String... fields) {
		delMap(key, fields);
	}

	@Override
	public void setMapVer(final String key, final Map<String, String> hash) {
		setMap(key, hash);
	}

	/**
	 * The diagnostics below act on the master; a failure is logged and yields null or 0.
	 */
	@Override
	public String getJedisConfig(final String key) {
		JedisCommands jedis = null;
		try {
			// getJedis is inside the try so a pool failure is logged as well; jedis then stays
			// null and nothing is handed back.
			jedis = getJedis();
			// The key is not used; INFO returns the whole server report.
			return ((Jedis) jedis).info();
		} catch (Exception e) {
			logger.error(SYS_CODE + ".getJedisConfig.ex", e);
		} finally {
			if (null != jedis) {
				returnRes(jedis);
			}
		}
		return null;
	}

	@Override
	public List<Slowlog> getShowLog(final String key) {
		JedisCommands jedis = null;
		try {
			jedis = getJedis();
			return ((Jedis) jedis).slowlogGet();
		} catch (Exception e) {
			logger.error(SYS_CODE + ".getShowLog.ex", e);
		} finally {
			if (null != jedis) {
				returnRes(jedis);
			}
		}
		return null;
	}

	@Override
	public long getDbSize(final String key) {
		JedisCommands jedis = null;
		try {
			jedis = getJedis();
			return ((Jedis) jedis).dbSize();
		} catch (Exception e) {
			logger.error(SYS_CODE + ".getDbSize.ex", e);
		} finally {
			if (null != jedis) {
				returnRes(jedis);
			}
		}
		// A failure gives 0, the same answer as an empty database.
		return 0;
	}

	@Override
	public Set<String> getAllKeys(final String key) {
		JedisCommands jedis = null;
		try {
			jedis = getJedis();
			// Here key is a KEYS pattern, such as s_s*, matched over the whole database.
			return ((Jedis) jedis).keys(key);
		} catch (Exception e) {
			logger.error(SYS_CODE + ".getAllKeys.ex", e);
		} finally {
			if (null != jedis) {
				returnRes(jedis);
			}
		}
		return null;
	}

	@Override
	public void sadd(final String key, final String... values) {
		addVersion(key + "-ver");
		JedisCommands jedis = getJedis();
		try {
			jedis.sadd(key, values);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public Set<String> smembers(final String key) {
		JedisCommands jedis = getJedis();
		try {
			return jedis.smembers(key);
		} finally {
			returnRes(jedis);
		}
	}

	@Override
	public String spop(final String key) {
		JedisCommands jedis = getJedis();
		try {
			// Removes and returns a random member; Jedis gives null when the set is absent.
			return jedis.spop(key);
		} finally {
			returnRes(jedis);
		}
	}
}
