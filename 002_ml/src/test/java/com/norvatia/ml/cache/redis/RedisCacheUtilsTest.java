/*
 * Checks the static Redis helpers against a live server on localhost:6379. The tests share one
 * static pool, so @Order fixes their sequence: a call before init fails, then init and string,
 * list, hash, pattern and expiry calls on database 2, then wrong-password calls, then closePool.
 */
package com.norvatia.ml.cache.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import redis.clients.jedis.Jedis;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RedisCacheUtilsTest {

    private static final int DATABASE = 2;

    @Test
    @Order(1)
    void refusesCallsBeforeInit() {
        // The pool has not been initialised yet, so any exception passes; this holds only while
        // this test runs first.
        assertThrows(Exception.class, () -> RedisCacheUtils.getValue("key", DATABASE, null));
    }

    @Test
    @Order(2)
    void runsEachCallOnTheChosenDatabase() throws Exception {
        RedisConnectionPoolHandler.init("localhost", 6379, 4, 4, 0);
        // The nanosecond prefix keeps this run's keys apart from those of earlier runs, so the
        // getKeys pattern below matches only keys made here.
        String prefix = "cacheutils:" + System.nanoTime() + ":";

        RedisCacheUtils.setValue(prefix + "a", "1", DATABASE, null);
        // setNXValue leaves an existing value alone, which is why the read below still gets 1.
        RedisCacheUtils.setNXValue(prefix + "a", "2", DATABASE, null);
        assertEquals("1", RedisCacheUtils.getValue(prefix + "a", DATABASE, null));
        // The same key read from database 3 is absent, showing that each call selects the database
        // it is given.
        assertNull(RedisCacheUtils.getValue(prefix + "a", DATABASE + 1, null));
        assertNull(RedisCacheUtils.getValue(prefix + "missing", DATABASE, null));

        RedisCacheUtils.addListItems(prefix + "list", new String[] {"x", "y", "z"}, DATABASE, null);
        RedisCacheUtils.addListItem(prefix + "list", "w", DATABASE, null);
        assertEquals(4, RedisCacheUtils.getListSize(prefix + "list", DATABASE, null));
        // Range 1 to -1 keeps everything from the second item to the last, so x is dropped from x,
        // y, z, w.
        RedisCacheUtils.trimList(prefix + "list", 1, -1, DATABASE, null);
        assertEquals(List.of("y", "z", "w"), RedisCacheUtils.getListItems(prefix + "list", DATABASE, null));

        // Hash fields are written through a raw pooled connection, which returnRedis then hands
        // back so the pool keeps its full count.
        Jedis hashWriter = RedisConnectionPoolHandler.getRedisConnection(DATABASE, null);
        hashWriter.hset(prefix + "hash", "f1", "1");
        hashWriter.hset(prefix + "hash", "f2", "2");
        RedisConnectionPoolHandler.returnRedis(hashWriter);
        // Deleting f1 leaves f2, so the key still exists; once the last field goes, Redis drops
        // the empty hash key.
        RedisCacheUtils.delete(prefix + "hash", "f1", DATABASE, null);
        assertTrue(RedisCacheUtils.isExists(prefix + "hash", DATABASE, null));
        RedisCacheUtils.delete(prefix + "hash", "f2", DATABASE, null);
        assertFalse(RedisCacheUtils.isExists(prefix + "hash", DATABASE, null));

        assertEquals(Set.of(prefix + "a", prefix + "list"), RedisCacheUtils.getKeys(prefix + "*", DATABASE, null));
        RedisCacheUtils.delete(prefix + "list", DATABASE, null);
        assertFalse(RedisCacheUtils.isExists(prefix + "list", DATABASE, null));

        // A one-second expiry followed by a 1.5-second sleep gives the server time to drop the
        // key.
        RedisCacheUtils.setExpire(prefix + "a", 1, DATABASE, null);
        Thread.sleep(1500);
        assertFalse(RedisCacheUtils.isExists(prefix + "a", DATABASE, null));

        // More calls in a row than the pool holds connections: each one is handed back.
        for (int i = 0; i < 10; i++) {
            assertTrue(RedisCacheUtils.getKeys(prefix + "*", DATABASE, null).isEmpty());
        }
    }

    @Test
    @Order(3)
    void refusesAWrongPassword() throws Exception {
        // More refused calls than the pool holds connections: each one is handed back.
        for (int i = 0; i < 5; i++) {
            Exception e = assertThrows(Exception.class, () -> RedisCacheUtils.getValue("key", DATABASE, "wrong"));
            assertEquals("Failed to connect with Redis", e.getMessage());
        }
        // A normal call after the refused ones must still get a connection from the pool.
        RedisCacheUtils.getValue("key", DATABASE, null);
    }

    @Test
    @Order(4)
    void refusesCallsAfterClosePool() {
        RedisConnectionPoolHandler.closePool();
        assertThrows(Exception.class, () -> RedisCacheUtils.setValue("key", "value", DATABASE, null));
    }
}
