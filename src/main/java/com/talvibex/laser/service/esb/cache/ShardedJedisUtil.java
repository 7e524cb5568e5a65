/*
 * Wraps a sharded Redis deployment behind RedisCache and keeps a change counter for each key. The
 * constructor reads ip, port, name and psword from the map, then builds a single-node JedisPool
 * from the first host and a ShardedJedisPool over all hosts; both go into static fields shared by
 * every instance. Each operation borrows a ShardedJedis, runs one or two commands and hands it
 * back in a finally block. Most writes first increment a counter stored under key + "-ver" through
 * addVersion, and checkVersion compares a caller's remembered counter with it. Reads, pops and the
 * diagnostic calls leave the counter unchanged.
 */
package com.talvibex.laser.service.esb.cache;

import com.talvibex.laser.service.suppercore.log.SupperLogUtil;
import com.talvibex.laser.service.suppercore.point.RegeditUtil;
import com.talvibex.laser.service.tool.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Client;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.util.Slowlog;

/**
 * 功能：内存库使用
 */
public class ShardedJedisUtil implements RedisCache {

	public static final String SYS_CODE = "ecache.CACHE.ShardedJedisUtil";

	/**
	 * Per-instance logger; only getJedisConfig, getShowLog, getDbSize and getAllKeys write errors
	 * to it, using SYS_CODE as a prefix.
	 */
	protected final SupperLogUtil		logger			= new SupperLogUtil(getClass());
	// redis实例
	public static JedisPool jedisPool;

	// 分布式api
	private static ShardedJedisPool shardedJedisPool;

	/**
	 * Connection settings keyed "ip", "port", "name" and "psword"; several hosts, ports and names
	 * are separated by ";".
	 */
	private Map<String, String> map;

	/**
	 * The two pools are static, so each new instance replaces the pools used by every earlier
	 * instance.
	 */
	public ShardedJedisUtil(Map<String, String> map) {
		setMap(map);
		// 初始化非分布式连接池
		initialPool();
		// 初始化分布式连接池
		initialShardedPool();
	}

	public Map<String, String> getMap() {
		return map;
	}

	public void setMap(Map<String, String> map) {
		this.map = map;
	}

	/**
	 * 设置连接信息
	 */
	private void initialPool() {
		// A null map is replaced with an empty one, so every setting falls back to its default
		// below.
		if (null == map) {
			map = new HashMap<String, String>();
		}

		String ports = map.get("port");
		String ip = map.get("ip");
		if (StringUtils.isBlank(ports)) {
			ports = "6379";
		}
		if (StringUtils.isBlank(ip)) {
			ip = "127.0.0.1";
		}
		// The single-node pool takes the first of the ";"-separated hosts and ports, and only it
		// passes the host through RegeditUtil.replaceCacheUrl; the sharded pool uses the raw values.
		ip = RegeditUtil.replaceCacheUrl(ip.split(";")[0]);

		JedisPoolConfig config = getConfig();

		logger.debug("ShardedJedisUtil.initialShardedPool", ip + "==" + ports);
		// The 5000 is the socket timeout in milliseconds.
		jedisPool = new JedisPool(config, ip, Integer.valueOf(ports.split(";")[0]), 5000);
	}

	/**
	 * Both pools use these limits; testing on borrow and return validates each connection as it
	 * leaves and re-enters the pool.
	 */
	private JedisPoolConfig getConfig() {
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxIdle(50); // 最大空闲连接数
		config.setMaxTotal(100); // 最大连接数
		config.setMaxWaitMillis(10000); // 最大等待时间
		config.setTestOnBorrow(true);
		config.setTestOnReturn(true);
		return config;
	}

	// 初始化分布式连接池
	private void initialShardedPool() {
		if (null == map) {
			map = new HashMap<String, String>();
		}

		// The password is optional and, when set, applies to every shard; blank names default to
		// the single name "master".
		String portss = map.get("port");
		String ips = map.get("ip");
		String names = map.get("name");
		String psword = map.get("psword");
		if (StringUtils.isBlank(portss)) {
			portss = "6379";
		}
		if (StringUtils.isBlank(ips)) {
			ips = "127.0.0.1";
		}
		if (StringUtils.isBlank(names)) {
			names = "master";
		}
		logger.debug("ShardedJedisUtil.initialShardedPool", ips + "==" + portss + "==" + names);
		JedisPoolConfig config = getConfig();

		List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();

		String[] ipsstr = ips.split(";");

		String[] portsstr = portss.split(";");

		String[] namesstr = names.split(";");
		JedisShardInfo jedisShardInfo;
		// Entries are paired by position, so port and name lists need at least as many entries as
		// the ip list. For example, ip "a;b" with port "6379" fails at i = 1 with
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < ipsstr.length; i++) {
			jedisShardInfo = new JedisShardInfo(ipsstr[i], Integer.valueOf(portsstr[i]), 5000, namesstr[i]);
			if (StringUtils.isNotBlank(psword)) {
				jedisShardInfo.setPassword(psword);
			}
			shards.add(jedisShardInfo);
		}
		shardedJedisPool = new ShardedJedisPool(config, shards);
	}

	private ShardedJedis getJedis() {
		return shardedJedisPool.getResource();
	}

	private void returnRes(ShardedJedis shardedJedis) {
		shardedJedisPool.returnResource(shardedJedis);
	}

	@Override
	public synchronized void addVersion(String key) {
		String value = get(key);
		if (StringUtils.isBlank(value)) {
			value = "0";
		}
		value = String.valueOf(Integer.valueOf(value) + 1);
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.set(key, value);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public boolean checkVersion(String key, String value) {
		String oldValue = get(key);
		if (StringUtils.isBlank(oldValue)) {
			oldValue = "0";
		}
		if (StringUtils.isBlank(value)) {
			value = "0";
		}
		if (Integer.valueOf(oldValue) - Integer.valueOf(value) > 0) {
			return true;
		}
		return false;
	}

	@Override
	public void set(final String key, final String value) {
		// The counter is bumped before the data write, so a failed write still leaves the counter
		// raised. The "-ver" key is placed on a shard by its own name, independently of the data
		// key.
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = shardedJedisPool.getResource();
		try {
			shardedJedis.set(key, value);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void append(final String key, final String value) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.append(key, value);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public String get(final String key) {
		ShardedJedis shardedJedis = shardedJedisPool.getResource();
		try {
			return shardedJedis.get(key);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void del(final String key) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.del(key);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void setVer(final String key, final String value) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.set(key, value);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void appendVer(final String key, final String value) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.append(key, value);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void delVer(final String key) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.del(key);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void setList(final String key, final String... strings) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			// RPUSH appends to the end of the list and creates the list if it is absent.
			shardedJedis.rpush(key, strings);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public List<String> getList(final String key, final long start, final long end) {
		ShardedJedis shardedJedis = getJedis();
		try {
			return shardedJedis.lrange(key, start, end);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public String lpop(final String key) {
		ShardedJedis shardedJedis = getJedis();
		try {
			return shardedJedis.lpop(key);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public String rpop(final String key) {
		ShardedJedis shardedJedis = getJedis();
		try {
			return shardedJedis.rpop(key);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public List<String> blpop(final String key) {
		ShardedJedis shardedJedis = getJedis();
		try {
			// A timeout of 0 waits indefinitely for an element, and the borrowed connection stays
			// out of the pool until one arrives.
			return shardedJedis.blpop(0, key);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public List<String> brpop(final String key) {
		ShardedJedis shardedJedis = getJedis();
		try {
			return shardedJedis.brpop(0, key);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void setListVer(final String key, final String... strings) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.rpush(key, strings);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void setMap(final String key, final String field, final String value) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.hset(key, field, value);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public String getMap(final String key, final String field) {
		ShardedJedis shardedJedis = getJedis();
		try {
			return shardedJedis.hget(key, field);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public Map<String, String> getMapAll(final String key) {
		ShardedJedis shardedJedis = getJedis();
		try {
			return shardedJedis.hgetAll(key);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public List<String> getMap(final String key, final String... fields) {
		ShardedJedis shardedJedis = getJedis();
		try {
			return shardedJedis.hmget(key, fields);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void delMap(final String key, final String... fields) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.hdel(key, fields);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void setMap(final String key, final Map<String, String> hash) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.del(key);
			shardedJedis.hmset(key, hash);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void setMapVer(final String key, final String field, final String value) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.hset(key, field, value);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void delMapVer(final String key, final String... fields) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.hdel(key, fields);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void setMapVer(final String key, final Map<String, String> hash) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.del(key);
			shardedJedis.hmset(key, hash);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public String getJedisConfig(final String key) {
		Client client = null;
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = getJedis();
			Jedis jedis = shardedJedis.getShard(key);
			client = jedis.getClient();
			if (null == client) {
				return null;
			}
			client.info();
			return client.getBulkReply();
		} catch (Exception e) {
			logger.error(SYS_CODE + ".getJedisConfig.ex", e);
		} finally {
			if (null != shardedJedis) {
				returnRes(shardedJedis);
			}
		}
		return null;
	}

	@Override
	public List<Slowlog> getShowLog(String key) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = getJedis();
			Jedis jedis = shardedJedis.getShard(key);
			return jedis.slowlogGet();
		} catch (Exception e) {
			logger.error(SYS_CODE + ".getJedisConfig.ex", e);
		} finally {
			if (null != shardedJedis) {
				returnRes(shardedJedis);
			}
		}
		return null;
	}

	@Override
	public long getDbSize(final String key) {
		Client client = null;
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = getJedis();
			Jedis jedis = shardedJedis.getShard(key);
			client = jedis.getClient();
			if (null == client) {
				return 0;
			}
			client.dbSize();
			return client.getIntegerReply();
		} catch (Exception e) {
			logger.error(SYS_CODE + ".getJedisConfig.ex", e);
		} finally {
			if (null != shardedJedis) {
				returnRes(shardedJedis);
			}
		}
		return 0;
	}

	@Override
	public Set<String> getAllKeys(final String key) {
		ShardedJedis shardedJedis = null;
		Set<String> s = null;
		try {
			shardedJedis = getJedis();
			shardedJedis.getAllShards();
			Jedis jedis = shardedJedis.getShard(key);
			s = jedis.keys(key);
		} catch (Exception e) {
			logger.error(SYS_CODE + ".getJedisConfig.ex", e);
		} finally {
			if (null != shardedJedis) {
				returnRes(shardedJedis);
			}
		}
		return s;
	}

	@Override
	public void sadd(final String key, final String... values) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = getJedis();
		try {
			shardedJedis.sadd(key, values);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public Set<String> smembers(final String key) {
		ShardedJedis shardedJedis = getJedis();
		try {
			return shardedJedis.smembers(key);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public String spop(final String key) {
		ShardedJedis shardedJedis = getJedis();
		try {
			return shardedJedis.spop(key);
		} finally {
			returnRes(shardedJedis);
		}
	}

	@Override
	public void set(final String key, final String value, final int expires) {
		addVersion(key + "-ver");
		ShardedJedis shardedJedis = shardedJedisPool.getResource();
		try {
			shardedJedis.set(key, value);
			shardedJedis.expire(key, expires);
		} finally {
			returnRes(shardedJedis);
		}
	}

}
