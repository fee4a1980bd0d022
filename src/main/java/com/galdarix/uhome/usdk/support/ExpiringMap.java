/*
 * Keeps entries in a ConcurrentHashMap and drops each one a set time after it was put, calling
 * onEvicted only for entries that leave by expiry. putWithTimeout stores the pair and posts a
 * delayed task on CallbackDispatcher. When that task fires and the same pair is still present, it
 * removes the pair and enqueues onEvicted through MainThreadExecutor. Reads and the collection
 * views go straight to the backing map.
 */
package com.galdarix.uhome.usdk.support;

import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.usdk.api.dispatch.CallbackDispatcher;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 可超时的map容器
 *
 */
public abstract class ExpiringMap<K, V> implements Map<K, V> {

	private ConcurrentHashMap<K, V> map;
	/**
	 * Used by put, and as the fallback for negative timeouts, in milliseconds.
	 */
	private static final long defaultTimeout = 60 * 1000;

	public ExpiringMap() {
		super();
		map = new ConcurrentHashMap<K, V>();
	}

	public ExpiringMap(int initialCapacity) {
		super();
		map = new ConcurrentHashMap<K, V>(initialCapacity);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public V put(final K key, final V value) {
		return putWithTimeout(key, value, defaultTimeout);
	}

	/**
	 * Returns the previous value for the key, or null if there was none; a null key or value
	 * throws NullPointerException before anything is stored.
	 */
	public V putWithTimeout(final K key, final V value, long timeout) {

		if (key == null || value == null) {
			throw new NullPointerException();
		}

		V ret = map.put(key, value);

		// A negative timeout falls back to 60 s, while zero is passed on unchanged.
		if (timeout < 0) {
			timeout = defaultTimeout;
		}

		CallbackDispatcher.getInstance().postDelayed(new Runnable() {

			@Override
			public void run() {

				// Removing only this stored value makes expiry fire at most once per stored
				// value. If remove() or clear() already took the key, the task does nothing.
				boolean removed = map.remove(key, value);

				// 如果已经被移除则不用调用
				if (removed) {

					dispatchExpired(key, value);
				}
			}

		}, timeout);

		return ret;
	}

	private void dispatchExpired(final K k, final V v) {
		MainThreadExecutor.startWorker().enqueue(new Runnable() {

			@Override
			public void run() {

				onEvicted(k, v);
			}
		});
	}

	public abstract void onEvicted(K k, V v);

	@Override
	public V remove(Object key) {
		return map.remove(key);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void putAll(Map m) {
		// Each entry goes through put, so every one gets the 60 s default timeout.
		for (Object o : m.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			put((K) e.getKey(), (V) e.getValue());
		}
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Set keySet() {
		return map.keySet();
	}

	@Override
	public Collection values() {
		return map.values();
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}
}
