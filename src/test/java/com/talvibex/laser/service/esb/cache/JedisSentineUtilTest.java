/*
 * Drives JedisSentineUtil through the local sentinel and checks each write on a direct connection
 * to the master as well as through the client.
 */
package com.talvibex.laser.service.esb.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The sentinel on 26379 watches the 6379 Redis under the name "master".
 */
public class JedisSentineUtilTest {

	@Test
	public void sentinelClientWritesAndReadsOnTheMaster() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ip", "127.0.0.1");
		map.put("port", "26379");
		map.put("name", "master");
		JedisSentineUtil client = new JedisSentineUtil(map);
		try (Jedis master = new Jedis("127.0.0.1", 6379)) {
			// Clears the data keys so the list and set start empty; the counter s_str-ver is kept
			// and only compared.
			master.del("s_str", "s_hash", "s_list", "s_set");
			String before = master.get("s_str-ver");
			client.set("s_str", "v");
			assertEquals("v", client.get("s_str"));
			assertEquals("v", master.get("s_str"));
			// The counter must exceed its earlier value, an absent one counting as 0.
			assertTrue(Integer.valueOf(master.get("s_str-ver")) > (null == before ? 0 : Integer.valueOf(before)));

			client.setMap("s_hash", Collections.singletonMap("f", "v"));
			assertEquals(Collections.singletonMap("f", "v"), client.getMapAll("s_hash"));
			assertEquals("v", master.hget("s_hash", "f"));
			client.setList("s_list", "a", "b");
			assertEquals("a", client.lpop("s_list"));
			// After lpop took a, blpop finds b at once and returns the key with it.
			assertEquals(Arrays.asList("s_list", "b"), client.blpop("s_list"));
			client.sadd("s_set", "x");
			assertEquals(Collections.singleton("x"), master.smembers("s_set"));
			assertEquals(Collections.singleton("x"), client.smembers("s_set"));
			client.set("s_ttl", "v", 100);
			assertTrue(master.ttl("s_ttl") > 0);
		}
		// These run after the direct connection closed and go through the pool alone.
		assertTrue(client.getDbSize("s_str") > 0);
		assertTrue(client.getAllKeys("s_s*").contains("s_str"));
		assertTrue(client.getJedisConfig("s_str").contains("redis_version"));
	}
}
