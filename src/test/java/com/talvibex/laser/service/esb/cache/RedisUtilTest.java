/*
 * Checks how RedisUtil splits the cache URL and lets a registered RegeditBean override the file,
 * that keys get the laser_ prefix once, and that its diagnostics answer. Also checks that
 * ShardedJedisUtil accepts several hosts.
 */
package com.talvibex.laser.service.esb.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talvibex.laser.service.suppercore.point.RegeditBean;
import com.talvibex.laser.service.suppercore.point.ServletMain;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisUtilTest {

	@Test
	public void getResParsesTheUrlAndTheRegisteredBeanWins() {
		// The expected map is what the cache URL in the classpath regedit.properties should split
		// into.
		Map<String, String> expected = new HashMap<String, String>();
		expected.put(RedisUtil.INDEX, "laser");
		expected.put(RedisUtil.SCHEME, "ShardedJedisUtil");
		expected.put(RedisUtil.IP, "127.0.0.1");
		expected.put(RedisUtil.PORT, "6379");
		expected.put(RedisUtil.NAME, "master");
		assertEquals(expected, RedisUtil.getRes());

		RegeditBean bean = new RegeditBean();
		ServletMain.setRegeditBean(bean);
		try {
			// A blank registered URL is expected to fall back to the file.
			bean.setCacheUrl(" ");
			assertEquals(expected, RedisUtil.getRes());
			// A URL of three parts fills only index, scheme and ip; no port or name entry appears.
			bean.setCacheUrl("x1:JedisSentineUtil:host");
			Map<String, String> registered = new HashMap<String, String>();
			registered.put(RedisUtil.INDEX, "x1");
			registered.put(RedisUtil.SCHEME, "JedisSentineUtil");
			registered.put(RedisUtil.IP, "host");
			assertEquals(registered, RedisUtil.getRes());
			assertEquals("x1", RedisUtil.getIndex());
		} finally {
			// Clearing the bean and calling getRes again puts the file's settings back for later
			// tests.
			ServletMain.setRegeditBean(null);
			RedisUtil.getRes();
		}
	}

	@Test
	public void keysArePrefixedOnceAndDiagnosticsAnswer() {
		RedisUtil redisUtil = RedisUtil.getRedisUtil();
		redisUtil.set("t_once", "1");
		// A key that already starts with laser_ is expected to be stored as given, not prefixed
		// twice.
		redisUtil.set("laser_t_once", "2");
		try (Jedis redis = new Jedis("127.0.0.1", 6379)) {
			assertEquals("2", redis.get("laser_t_once"));
			assertFalse(redis.exists("laser_laser_t_once"));
		}
		assertTrue(redisUtil.getJedisConfig("laser_t_once").contains("redis_version"));
		assertNotNull(redisUtil.getShowLog("laser_t_once"));
		assertTrue(redisUtil.getDbSize("laser_t_once") > 0);
		assertTrue(redisUtil.getAllKeys("laser_t_once*").contains("laser_t_once"));
	}

	@Test
	public void shardedClientTakesSeveralHosts() {
		Map<String, String> map = new HashMap<String, String>();
		// Two shards given as ;-separated lists paired by index.
		map.put(RedisUtil.IP, "127.0.0.1;localhost");
		map.put(RedisUtil.PORT, "6379;6379");
		map.put(RedisUtil.NAME, "a;b");
		ShardedJedisUtil client = new ShardedJedisUtil(map);
		client.set("laser_t_shards", "1");
		assertEquals("1", client.get("laser_t_shards"));
	}
}
