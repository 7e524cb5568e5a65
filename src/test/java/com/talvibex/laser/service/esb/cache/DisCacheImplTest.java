/*
 * Runs DisCacheImpl against the local Redis and checks both what it returns and what lands in
 * Redis under the laser_ prefix. All tests share one static cache and one direct connection.
 * connect opens them after emptying every laser_t_* key and the synctimer hash, so lists, sets and
 * counters start fresh. The direct connection lets a test write behind the cache's back or read
 * what it stored.
 */
package com.talvibex.laser.service.esb.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * DisCacheImpl joined as the README shows: settings from regedit.properties (index "laser"),
 * Redis on 6379. Its local caches have fixed names, so the whole JVM holds this one instance.
 */
public class DisCacheImplTest {
	private static DisCacheImpl cache;
	private static Jedis redis;

	/**
	 * Public fields and the implicit no-argument constructor let Jackson write and read it without
	 * accessors.
	 */
	public static class Point {
		public int x;
		public int y;
	}

	@BeforeClass
	public static void connect() {
		cache = new DisCacheImpl();
		redis = new Jedis("127.0.0.1", 6379);
		for (String key : redis.keys("laser_t_*")) {
			redis.del(key);
		}
		// synctimer holds the per-key refresh settings used in localCopyAndSyncTimerRules; a field
		// left from an earlier run would change which value get returns.
		redis.del("laser_synctimer");
	}

	@AfterClass
	public static void close() {
		redis.close();
	}

	@Test
	public void setGetAppendDelUnderIndexPrefix() {
		cache.set("t_str", "ab");
		assertEquals("ab", cache.get("t_str"));
		cache.append("t_str", "cd");
		assertEquals("abcd", cache.getRemot("t_str"));
		// The key given as t_str is stored in Redis as laser_t_str.
		assertEquals("abcd", redis.get("laser_t_str"));
		cache.del("t_str");
		assertNull(cache.get("t_str"));
		assertFalse(redis.exists("laser_t_str"));
	}

	@Test
	public void localCopyAndSyncTimerRules() {
		cache.set("t_local", "v1");
		assertEquals("v1", cache.get("t_local"));
		// The second get is expected to come from the local copy, so the value written straight to
		// Redis next stays unseen by get while getRemot reads it.
		assertEquals("v1", cache.get("t_local"));
		redis.set("laser_t_local", "v2");
		assertEquals("v1", cache.get("t_local"));
		assertEquals("v2", cache.getRemot("t_local"));

		// A synctimer field of -1 is expected to make get read Redis each time, and 0 to keep the
		// first local copy, as the asserts below check.
		cache.setMap("synctimer", "t_always", "-1");
		cache.setMap("synctimer", "t_never", "0");
		cache.set("t_always", "a1");
		cache.set("t_never", "n1");
		assertEquals("a1", cache.get("t_always"));
		assertEquals("a1", cache.get("t_always"));
		assertEquals("n1", cache.get("t_never"));
		redis.set("laser_t_always", "a2");
		redis.set("laser_t_never", "n2");
		assertEquals("a2", cache.get("t_always"));
		assertEquals("n1", cache.get("t_never"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void jsonValuesReadBackTyped() {
		cache.setJson("t_json_list", Arrays.asList(1, 2));
		// The numbers written as Integers come back as Long because the element class passed in
		// drives the reading.
		assertEquals(Arrays.asList(1L, 2L), cache.getListJson("t_json_list", Long.class));
		Map<String, Integer> row = Collections.singletonMap("a", 1);
		cache.setJson("t_json_rows", Collections.singletonList(row));
		assertEquals(Collections.singletonList(row), cache.getListByMapJson("t_json_rows", Integer.class));

		Point point = new Point();
		point.x = 3;
		point.y = 4;
		cache.setJson("t_json_point", point);
		assertEquals(3, ((Point) cache.getObjectJson("t_json_point", Point.class)).x);
		cache.setJson("t_json_points", Collections.singletonList(point));
		List<Point> points = (List<Point>) cache.getObject("t_json_points", new TypeReference<List<Point>>() {
		});
		assertEquals(4, points.get(0).y);

		cache.setJson("t_json_map", Collections.singletonMap("1", "x"));
		// The JSON key "1" comes back as Integer 1 because the key class drives the conversion.
		assertEquals(Collections.singletonMap(1, "x"), cache.getMapJson("t_json_map", Integer.class, String.class));
		Map<?, ?> conc = cache.getConcMapJson("t_json_map", Integer.class, String.class);
		assertTrue(conc instanceof ConcurrentHashMap);
		assertEquals(Collections.singletonMap(1, "x"), conc);

		cache.setJson("t_json_maplist", Collections.singletonMap("a", Arrays.asList(1, 2)));
		Map<String, List<Long>> byList = Collections.singletonMap("a", Arrays.asList(1L, 2L));
		assertEquals(byList, cache.getMapByListJson("t_json_maplist", String.class, Long.class));
		assertEquals(byList, cache.getRemotMapByListJson("t_json_maplist", String.class, Long.class));
		cache.setJson("t_json_mapmap", Collections.singletonMap("a", Collections.singletonMap("b", 1)));
		assertEquals(Collections.singletonMap("a", Collections.singletonMap("b", 1L)),
				cache.getMapByMapJson("t_json_mapmap", String.class, Long.class));

		cache.set("t_json_blank", "");
		// A blank stored value and a missing key both yield null rather than a parse error, while
		// malformed JSON raises a RuntimeException.
		assertNull(cache.getListJson("t_json_blank", Long.class));
		assertNull(cache.getRemotMapByListJson("t_json_missing", String.class, Long.class));
		cache.set("t_json_bad", "{oops");
		assertThrows(RuntimeException.class, () -> cache.getMapJson("t_json_bad", String.class, String.class));
	}

	/**
	 * An absent counter counts as 0, so a first versioned write shows 0 rising to 1.
	 */
	private static long version(String key) {
		String value = redis.get("laser_" + key + "-ver");
		return null == value ? 0 : Long.parseLong(value);
	}

	/**
	 * Passes when the counter rose at all, whatever the step.
	 */
	private static void assertRaisesVersion(String key, Runnable write) {
		long before = version(key);
		write.run();
		assertTrue(key, version(key) > before);
	}

	@Test
	public void versionedWritesRaiseTheVersion() {
		Map<String, String> hash = Collections.singletonMap("f", "v");
		assertRaisesVersion("t_ver_str", () -> cache.setVer("t_ver_str", "a"));
		assertRaisesVersion("t_ver_str", () -> cache.appendVer("t_ver_str", "b"));
		assertRaisesVersion("t_ver_str", () -> cache.delVer("t_ver_str"));
		assertRaisesVersion("t_ver_list", () -> cache.setListVer("t_ver_list", "a"));
		assertRaisesVersion("t_ver_hash", () -> cache.setMapVer("t_ver_hash", "f", "v"));
		assertRaisesVersion("t_ver_hash", () -> cache.setMapVer("t_ver_hash", hash));
		assertRaisesVersion("t_ver_hash", () -> cache.delMapVer("t_ver_hash", "f"));
		assertRaisesVersion("t_ver_json", () -> cache.setJsonVer("t_ver_json", hash));

		RedisUtil redisUtil = RedisUtil.getRedisUtil();
		long stored = version("t_ver_str");
		// connect cleared the counter and the three writes above raised it, so stored is 3: value
		// 2 and null (counted as 0) give true, while 3 and 4 give false.
		assertTrue(redisUtil.checkVersion("t_ver_str-ver", String.valueOf(stored - 1)));
		assertTrue(redisUtil.checkVersion("t_ver_str-ver", null));
		assertFalse(redisUtil.checkVersion("t_ver_str-ver", String.valueOf(stored)));
		assertFalse(redisUtil.checkVersion("t_ver_str-ver", String.valueOf(stored + 1)));
	}

	@Test
	public void listsPushAndPop() {
		cache.setList("t_list", "a", "b", "c", "d");
		assertEquals(Arrays.asList("a", "b", "c", "d"), cache.getList("t_list", 0, -1));
		assertEquals("a", cache.lpop("t_list"));
		assertEquals("d", cache.rpop("t_list"));
		// Elements are left in the list, so the blocking pops return at once, each giving the
		// prefixed key and then the value.
		assertEquals(Arrays.asList("laser_t_list", "b"), cache.blpop("t_list"));
		assertEquals(Arrays.asList("laser_t_list", "c"), cache.brpop("t_list"));
	}

	@Test
	public void hashFieldsAndWholeHashes() {
		cache.setMap("t_hash", "f1", "v1");
		// A blank field name is expected to be skipped, leaving only f1 in the hash.
		cache.setMap("t_hash", "", "ignored");
		assertEquals(Collections.singletonMap("f1", "v1"), cache.getRemotMapAll("t_hash"));
		assertEquals("v1", cache.getMap("t_hash", "f1"));
		assertEquals("v1", cache.getRemotMap("t_hash", "f1"));

		Map<String, String> hash = new HashMap<String, String>();
		hash.put("a", "1");
		hash.put("b", "2");
		// The whole-hash write replaces the hash, so f1 is gone afterwards.
		cache.setMap("t_hash", hash);
		assertEquals(hash, cache.getRemotMapAll("t_hash"));
		assertEquals(hash, cache.getMapAll("t_hash"));
		// A missing field gives null in its position.
		assertEquals(Arrays.asList("1", null), cache.getMap("t_hash", "a", "missing"));
		cache.delMap("t_hash", "a");
		assertEquals(Collections.singletonMap("b", "2"), cache.getRemotMapAll("t_hash"));
	}

	@Test
	public void setsAddAndPop() {
		cache.sadd("t_set", "x", "y");
		Set<String> members = new HashSet<String>(Arrays.asList("x", "y"));
		assertEquals(members, cache.smembers("t_set"));
		assertTrue(members.contains(cache.spop("t_set")));
		assertEquals(1, cache.smembers("t_set").size());
	}

	@Test
	public void expiringWritesLeaveTheTtl() {
		cache.set("t_ttl_str", "v", 100);
		cache.setJson("t_ttl_json", Collections.singletonList(1), 100);
		for (String key : Arrays.asList("laser_t_ttl_str", "laser_t_ttl_json")) {
			long ttl = redis.ttl(key);
			// A TTL between 1 and 100 shows that the expiry was applied in seconds to both the
			// string and the JSON write.
			assertTrue(key + " " + ttl, ttl > 0 && ttl <= 100);
		}
	}
}
