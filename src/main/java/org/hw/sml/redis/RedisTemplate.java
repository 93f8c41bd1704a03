/*
 * Offers a small set of Redis commands over a Jedis pool that is created from the configured URL
 * on first use; each command borrows one connection and returns it through try-with-resources.
 * Values written through set and hset are stored as Java-serialized bytes and read back by
 * deserializing, while the key commands and incr pass plain string keys.
 */
package org.hw.sml.redis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.hw.sml.tools.MapUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

/**
 * redis://[:password@]host:port[/db]; values are stored Java-serialized
 */
public class RedisTemplate {
	private String url;
	private JedisPool pool;

	public RedisTemplate() {
	}

	public RedisTemplate(String url) {
		this.url = url;
	}

	/**
	 * Synchronized so concurrent first calls build a single pool; once it exists, setUrl no longer
	 * changes the server that is used.
	 */
	private synchronized JedisPool pool() {
		if (pool == null)
			pool = new JedisPool(URI.create(url));
		return pool;
	}

	private static byte[] key(String key) {
		return key.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Closing the stream flushes it before the bytes are taken; any failure, such as a
	 * non-serializable field, is rethrown unchecked.
	 */
	private static byte[] serialize(Serializable value) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(value);
			oos.close();
			return bos.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("serialize error [" + e + "]", e);
		}
	}

	/**
	 * A missing key comes in as null and goes out as null; bytes not written by serialize fail
	 * with a RuntimeException.
	 */
	private static Object deserialize(byte[] bytes) {
		if (bytes == null)
			return null;
		try {
			return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		} catch (Exception e) {
			throw new RuntimeException("deserialize error [" + e + "]", e);
		}
	}

	public void set(String key, Serializable value) {
		try (Jedis jedis = pool().getResource()) {
			jedis.set(key(key), serialize(value));
		}
	}

	/**
	 * SETEX stores the value and its time to live in one command.
	 */
	public void set(String key, Serializable value, int seconds) {
		try (Jedis jedis = pool().getResource()) {
			jedis.setex(key(key), seconds, serialize(value));
		}
	}

	public Object get(String key) {
		try (Jedis jedis = pool().getResource()) {
			return deserialize(jedis.get(key(key)));
		}
	}

	/**
	 * Returns the number of keys removed, 0 or 1.
	 */
	public long del(String key) {
		try (Jedis jedis = pool().getResource()) {
			return jedis.del(key);
		}
	}

	public long expire(String key, int seconds) {
		try (Jedis jedis = pool().getResource()) {
			return jedis.expire(key, seconds);
		}
	}

	public long ttl(String key) {
		try (Jedis jedis = pool().getResource()) {
			return jedis.ttl(key);
		}
	}

	/**
	 * KEYS walks the whole keyspace in one blocking command; scan collects the same matches in
	 * batches.
	 */
	public Set<String> keys(String pattern) {
		try (Jedis jedis = pool().getResource()) {
			return jedis.keys(pattern);
		}
	}

	/**
	 * Loops from cursor 0 until the server hands back cursor 0 again, asking for about 1000 keys a
	 * step; SCAN may report a key more than once, so the list can hold duplicates.
	 */
	public List<String> scan(String pattern) {
		List<String> result = MapUtils.newArrayList();
		try (Jedis jedis = pool().getResource()) {
			String cursor = ScanParams.SCAN_POINTER_START;
			ScanParams params = new ScanParams().match(pattern).count(1000);
			do {
				ScanResult<String> sr = jedis.scan(cursor, params);
				result.addAll(sr.getResult());
				cursor = sr.getCursor();
			} while (!cursor.equals(ScanParams.SCAN_POINTER_START));
		}
		return result;
	}

	public void hset(String key, String field, Serializable value) {
		try (Jedis jedis = pool().getResource()) {
			jedis.hset(key(key), key(field), serialize(value));
		}
	}

	public Object hget(String key, String field) {
		try (Jedis jedis = pool().getResource()) {
			return deserialize(jedis.hget(key(key), key(field)));
		}
	}

	/**
	 * INCRBY keeps the counter as a plain number string, which get cannot deserialize.
	 */
	public long incr(String key, long value) {
		try (Jedis jedis = pool().getResource()) {
			return jedis.incrBy(key, value);
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
