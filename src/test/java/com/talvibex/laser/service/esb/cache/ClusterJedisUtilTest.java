/*
 * Drives ClusterJedisUtil against a local three-master cluster, repeating string, hash, list, set
 * and version round-trips for three keys so each master is used. A second test turns on a password
 * on every node to check that the client logs in with the configured one.
 */
package com.talvibex.laser.service.esb.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The three-master cluster on 7000-7002: c_b, c_a and c_d hash to slots 4190, 8253 and 12440,
 * one on each master.
 */
public class ClusterJedisUtilTest {

	@Test
	public void clusterClientReadsBackKeysOnEveryNode() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ip", "127.0.0.1;127.0.0.1;127.0.0.1");
		map.put("port", "7000;7001;7002");
		ClusterJedisUtil client = new ClusterJedisUtil(map);
		for (String key : Arrays.asList("c_a", "c_b", "c_d")) {
			client.del(key);
			client.set(key, key + "v");
			assertEquals(key + "v", client.get(key));
			client.setMap(key + "h", Collections.singletonMap("f", key));
			assertEquals(key, client.getMap(key + "h", "f"));
			// Without this delete, rpush would add to a list left by an earlier run and the range
			// would hold more than a and b.
			client.del(key + "l");
			client.setList(key + "l", "a", "b");
			assertEquals(Arrays.asList("a", "b"), client.getList(key + "l", 0, -1));
			client.sadd(key + "s", "x");
			assertEquals(Collections.singleton("x"), client.smembers(key + "s"));
			// The counter read before addVersion is older than the raised one, so the first check
			// is true and the check against the current value is false.
			String version = client.get(key + "-ver");
			client.addVersion(key + "-ver");
			assertTrue(client.checkVersion(key + "-ver", version));
			assertFalse(client.checkVersion(key + "-ver", client.get(key + "-ver")));
		}
		// These expectations show the cluster client's diagnostics differ from the sentinel
		// client's: getAllKeys gives the fields of the named hash, getDbSize gives 0 and
		// getJedisConfig gives the word cluster.
		assertEquals(Collections.singleton("f"), client.getAllKeys("c_ah"));
		assertEquals(0L, client.getDbSize("c_a"));
		assertEquals("cluster", client.getJedisConfig("c_a"));
	}

	@Test
	public void passwordIsGivenToTheCluster() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ip", "127.0.0.1");
		map.put("port", "7000");
		map.put("psword", "t_secret");
		Jedis[] nodes = { new Jedis("127.0.0.1", 7000), new Jedis("127.0.0.1", 7001), new Jedis("127.0.0.1", 7002) };
		try {
			for (Jedis node : nodes) {
				// The finally block clears the password again so later tests and runs connect
				// without one.
				node.configSet("requirepass", "t_secret");
			}
			ClusterJedisUtil client = new ClusterJedisUtil(map);
			client.set("c_b", "secured");
			assertEquals("secured", client.get("c_b"));
		} finally {
			for (Jedis node : nodes) {
				node.configSet("requirepass", "");
				node.close();
			}
		}
	}
}
