/*
 * Builds maps that index the elements of an iterable by a key computed from each element, either
 * into a plain hash map or into a wrapper that rejects a second, different value for a present
 * key.
 */
package de.calroto.util.helper;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

public class MapHelper {

	/**
	 * Elements whose key is null are skipped; in a plain map a later element with the same key
	 * replaces an earlier one.
	 */
	public static <K,V> Map<K,V> mapIterable(Iterable<? extends V> c, Function<? super V,? extends K> f, Map<K, V> map) {
		Preconditions.checkNotNull(c,"c null");
		Preconditions.checkNotNull(c,"f null");
		Preconditions.checkNotNull(c,"map null");
		
		for (V v : c) {
			K k = f.apply(v);
			if(k != null)
				map.put(k, v);
		}
		return map;
	}
	
	public static <K,V> Map<K,V> mapCollection(Collection<? extends V> c, Function<? super V,? extends K> f) {
		return mapIterable(c, f, Maps.<K,V>newHashMapWithExpectedSize(c.size()));
	}

	public static <K,V> Map<K,V> mapCollectionSurjective(Collection<? extends V> c, Function<? super V,? extends K> f) {
		return mapIterable(c, f, surjectiveMapFrom(Maps.<K,V>newHashMapWithExpectedSize(c.size())));
	}

	public static <K,V> Map<K,V> surjectiveMapFrom(final Map<K,V> map) {
		Preconditions.checkNotNull(map);
		return new ForwardingMap<K,V>() {
			@Override
			public V put(K key, V value) {
				Map<K, V> delegate = delegate();
				// Re-putting an equal value, null included, is allowed; only a different value for
				// a present key throws.
				if(delegate.containsKey(key))
				{
					V v = delegate.get(key);
					if(!Objects.equal(value, v))
						throw new IllegalStateException("the map already contains another value for the given key");
				}
				return delegate.put(key, value);
			}
			@Override
			public void putAll(Map<? extends K,? extends V> map) {
				// standardPutAll sends each entry through put, so bulk inserts are checked too.
				standardPutAll(map);
			}
			
		    @Override protected Map<K, V> delegate() {
		      return map;
		    }
			
		};
	}
	
}
