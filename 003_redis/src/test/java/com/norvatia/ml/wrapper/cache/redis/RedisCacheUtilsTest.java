/*
 * Exercises the wrapper's Redis helpers, which take no database or password argument, against a
 * live pool. Test order matters: calls fail before reinit, reinit opens the pool for the rest of
 * the class, and the last test hands a connection back as broken.
 */
package com.norvatia.ml.wrapper.cache.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RedisCacheUtilsTest {

	/**
	 * A static prefix is shared by every test in the class, so the keys of later tests match the
	 * ones made here.
	 */
	private static final String PREFIX = "wrapper:" + System.nanoTime() + ":";

	@Test
	@Order(1)
	void refusesCallsBeforeReinit() {
		// Calls before reinit are refused with the library's own MLException.
		assertThrows(MLException.class, () -> RedisCacheUtils.getValue(PREFIX + "a"));
	}

	@Test
	@Order(2)
	void runsEachCallThroughTheSentinelPool() throws Exception {
		RedisConnectionPoolHandler.reinit();

		RedisCacheUtils.setValue(PREFIX + "a", "1");
		RedisCacheUtils.setNXValue(PREFIX + "a", "2");
		assertEquals("1", RedisCacheUtils.getValue(PREFIX + "a"));
		assertNull(RedisCacheUtils.getValue(PREFIX + "missing"));

		RedisCacheUtils.setHashValue(PREFIX + "hash", "f", "1");
		// setHashNXValue writes only a field that is missing, so f stays 1 while g gets 3.
		RedisCacheUtils.setHashNXValue(PREFIX + "hash", "f", "2");
		RedisCacheUtils.setHashNXValue(PREFIX + "hash", "g", "3");
		assertEquals("1", RedisCacheUtils.getHashValue(PREFIX + "hash", "f"));
		assertEquals("3", RedisCacheUtils.getHashValue(PREFIX + "hash", "g"));
		RedisCacheUtils.delete(PREFIX + "hash", "f");
		assertFalse(RedisCacheUtils.isHExists(PREFIX + "hash", "f"));
		assertTrue(RedisCacheUtils.isHExists(PREFIX + "hash", "g"));

		RedisCacheUtils.addListItems(PREFIX + "list", new String[] {"x", "y"});
		RedisCacheUtils.addListItem(PREFIX + "list", "z");
		assertEquals(List.of("x", "y", "z"), RedisCacheUtils.getListItems(PREFIX + "list"));

		RedisCacheUtils.addItemToSet(PREFIX + "set", "p");
		// Adding p twice leaves one p, since a set keeps no duplicates.
		RedisCacheUtils.addItemToSet(PREFIX + "set", "p");
		RedisCacheUtils.addItemToSet(PREFIX + "set", "q");
		assertEquals(Set.of("p", "q"), RedisCacheUtils.getItemsFromSet(PREFIX + "set"));

		assertEquals(Set.of(PREFIX + "a", PREFIX + "hash", PREFIX + "list", PREFIX + "set"),
				RedisCacheUtils.getKeys(PREFIX + "*"));
		RedisCacheUtils.delete(PREFIX + "set");
		assertFalse(RedisCacheUtils.isExists(PREFIX + "set"));

		RedisCacheUtils.setExpire(PREFIX + "a", 1);
		// setExpire and setExpireTime both take one second here, and both keys are gone after the
		// sleep.
		RedisCacheUtils.setExpireTime(PREFIX + "list", 1);
		Thread.sleep(1500);
		assertFalse(RedisCacheUtils.isExists(PREFIX + "a"));
		assertFalse(RedisCacheUtils.isExists(PREFIX + "list"));
		// The hash has no expiry, so it is deleted by hand to leave the prefix empty for the loop.
		RedisCacheUtils.delete(PREFIX + "hash");

		// More calls in a row than the pool holds connections: each one is handed back.
		for (int i = 0; i < 20; i++) {
			assertTrue(RedisCacheUtils.getKeys(PREFIX + "*").isEmpty());
		}
	}

	@Test
	@Order(3)
	void handsABrokenConnectionBack() throws Exception {
		// After a broken connection is handed back, the pool must still serve a working one for
		// the next call.
		RedisConnectionPoolHandler.returnBrokenRedis(RedisConnectionPoolHandler.getRedisConnection());
		assertFalse(RedisCacheUtils.isExists(PREFIX + "a"));
	}
}
