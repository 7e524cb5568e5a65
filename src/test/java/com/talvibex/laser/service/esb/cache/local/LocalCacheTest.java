/*
 * Exercises LocalCache and CacheUtil with real Ehcache managers: plain and hash-field entries,
 * hash writes that survive entries being pushed out of memory, and reuse of managers and caches by
 * name.
 */
package com.talvibex.laser.service.esb.cache.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.junit.Test;

public class LocalCacheTest {

	@Test
	public void entriesAndHashFields() {
		LocalCache localCache = new LocalCache("t_local_cache", "t_manager");
		localCache.put("k", "v");
		assertEquals("v", localCache.get("k"));
		localCache.putMap("h", "f1", "v1");
		localCache.putMap("h", "f2", "v2");
		assertEquals("v1", localCache.getMap("h", "f1"));
		// A multi-field read returns values in the order the fields are given, with null for the
		// absent field f3.
		assertEquals(Arrays.asList("v2", null), localCache.getMap("h", "f2", "f3"));
		assertEquals(2, localCache.getMapAll("h").size());
		assertNull(localCache.getMap("missing", "f1"));
		localCache.delMap("h", "f1");
		assertNull(localCache.getMap("h", "f1"));
		localCache.del("k");
		assertNull(localCache.get("k"));
	}

	@Test
	public void hashWritesReachAnEntryThatOverflowedToDisk() {
		LocalCache localCache = new LocalCache("t_overflow", "t_manager");
		localCache.putMap("h", "f1", "v1");
		overflow(localCache);
		localCache.putMap("h", "f2", "v2");
		overflow(localCache);
		localCache.delMap("h", "f1");
		overflow(localCache);
		// Only f2 is left, so every putMap and delMap issued between overflows reached the evicted
		// entry.
		assertEquals(Collections.singletonMap("f2", "v2"), localCache.getMapAll("h"));
	}

	private static void overflow(LocalCache localCache) {
		// Writes, then reads, twice the in-memory limit of filler keys, so the hash entry is
		// evicted; with a limit of 100 that is 200 keys.
		for (int i = 0; i < 2 * CacheUtil.maxElementsInMemory; i++) {
			localCache.put("o" + i, i);
		}
		for (int i = 0; i < 2 * CacheUtil.maxElementsInMemory; i++) {
			localCache.get("o" + i);
		}
	}

	@Test
	public void managersAreSharedByNameAndCachesRegistered() {
		CacheManager manager = CacheUtil.create("t_manager2");
		assertSame(manager, CacheUtil.create("t_manager2"));
		// A blank name resolves to the same manager as the no-argument create.
		assertSame(CacheUtil.create(), CacheUtil.create(" "));
		Cache cache = CacheUtil.createCache("t_created", "t_manager2");
		assertSame(cache, manager.getCache("t_created"));
		LocalCache first = new LocalCache("t_same", "t_manager3");
		LocalCache second = new LocalCache("t_same", "t_manager4");
		first.put("k", "v");
		// The same cache name under two different managers gives separate stores.
		assertNull(second.get("k"));
	}
}
