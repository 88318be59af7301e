package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ExpiringMap is a ConcurrentHashMap with an element purger when the element's lifetime is exceeded. Each element is said
 * to live for a particular lifetime (in milliseconds). The class monitors each element in the map and upon the 
 * end of an element's lifetime, removes the element and notifies the {@link MapElementPurgeListener} registered with it. 
 * 
 * @param <K> The type of the key.
 * @param <V> The type of the value.
 */
public class ExpiringMap <K, V> extends ConcurrentHashMap<K, V> {
	
	private static final long serialVersionUID = 1L;
	
	private long expirationTimeMillis = Long.MAX_VALUE;
	private MapElementPurgeListener<V> purgeListener = null;
	/**
	 * A daemon timer thread, so pending purges never keep the JVM running. One thread serves all
	 * purges for this map.
	 */
	private Timer timer = new Timer("ExpiringMap.timer", true);
	/** The pending purge of each key, cancelled when the key is put again. */
	private final Map<K, TimerTask> purges = new ConcurrentHashMap<K, TimerTask>();
	
	public interface MapElementPurgeListener<V> {
		public void onPurge(V t);
	}
	
	public ExpiringMap(long expirationTimeInMillis, MapElementPurgeListener<V> purger) {
		super();
		init(expirationTimeInMillis, purger);
	}
	
	public ExpiringMap(int initialCapacity, long expirationTimeInMillis, MapElementPurgeListener<V> purger) {
		super(initialCapacity);
		init(expirationTimeInMillis, purger);
	}
	
	public ExpiringMap(int initialCapacity, float loadFactor, long expirationTimeInMillis, MapElementPurgeListener<V> purger) {
		super(initialCapacity, loadFactor);
		init(expirationTimeInMillis, purger);
	}
	
	public ExpiringMap(int initialCapacity, float loadFactor, int concurrencyLevel, long expirationTimeInMillis, MapElementPurgeListener<V> purger) {
		super(initialCapacity, loadFactor);
		init(expirationTimeInMillis, purger);
	}
	
	public ExpiringMap(Map<? extends K, ? extends V> m, long expirationTimeInMillis, MapElementPurgeListener<V> purger) {
		super();
		// init runs first so the entries copied in by putAll are scheduled with the given
		// lifetime.
		init(expirationTimeInMillis, purger);
		putAll(m);
	}
	
	/**
	 * Puts the element and schedules its purge. Always returns the newly put value.
	 */
	@Override
	public V put(K key, V value) {
		// A null key or value is rejected by ConcurrentHashMap here, before a purger is built.
		super.put(key, value);
		schedule(key);
		return value;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		super.putAll(m);
		for (Map.Entry<? extends K,? extends V> entry : m.entrySet()) {
			schedule(entry.getKey());
		}
	}

	@Override
	public V putIfAbsent(K key, V value) {
		// Returns the value already mapped, or null when this one was put and its purge scheduled.
		V existing = super.putIfAbsent(key, value);
		if (existing == null)
			schedule(key);
		return existing;
	}

	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		boolean replaced = super.replace(key, oldValue, newValue);
		if (replaced)
			schedule(key);
		return replaced;
	}

	@Override
	public V replace(K key, V value) {
		V v = super.replace(key, value);
		// Scheduled even when no mapping existed; that purge then removes nothing and the listener
		// is not called.
		schedule(key);
		return v;
	}

	@Override
	public synchronized void clear() {
		super.clear();
		// Cancelling drops every pending purge, and the new timer lets the map be reused
		// afterwards.
		timer.cancel();
		purges.clear();
		timer = new Timer("ExpiringMap.timer", true);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		timer.cancel();
		timer = null;
	}
	
	private void init(long expirationTimeInMillis, MapElementPurgeListener<V> purger) {
		// Zero is allowed and purges an entry as soon as the timer thread reaches it.
		if (expirationTimeInMillis < 0) {
			throw new IllegalArgumentException(CommonLogCode.EXP_TIME_POS_MSG.message());
		}
		expirationTimeMillis = expirationTimeInMillis;
		purgeListener = purger;
	}
	
	/** Synchronized with clear, so no purge is scheduled on the timer that clear cancels. */
	private synchronized void schedule(K key) {
		MapElementPurger purger = new MapElementPurger(key);
		TimerTask earlier = purges.put(key, purger);
		if (earlier != null)
			earlier.cancel();
		timer.schedule(purger, expirationTimeMillis);
	}
	
	private class MapElementPurger extends TimerTask {
		private K key = null;
		
		public MapElementPurger(K key) {
			if (key == null)
				throw new IllegalArgumentException("Input key cannot be null.");
			
			this.key = key;
		}
		
		public void run() {
			// Runs on the timer thread. The listener is told only if a value was still mapped when
			// the delay ran out.
			purges.remove(key, this);
			V value = remove(key);
			if (value != null && purgeListener != null)
				purgeListener.onPurge(value);
		}
	}
	
	/**
	 * Afterwards, put and the other scheduling methods store the entry and then throw
	 * IllegalStateException from the cancelled Timer, until clear installs a new timer.
	 */
	public void shutdown() {
		if (timer != null)
			timer.cancel();
	}
}
