// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: a list whose items are also found by key.
package nari.mip.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class KeyedCollection<K, V> implements Iterable<V>, Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<V> _items;

	public KeyedCollection() {
		_items = new ArrayList<V>();
	}

	public KeyedCollection(int p_initialCapacity) {
		_items = new ArrayList<V>(p_initialCapacity);
	}

	protected abstract K getKeyForItem(V p_item);

	public void add(V p_item) {
		add(_items.size(), p_item);
	}

	public void add(int p_index, V p_item) {
		_items.add(p_index, p_item);
	}

	public boolean remove(V p_item) {
		return _items.remove(p_item);
	}

	public void clear() {
		_items.clear();
	}

	public V get(int p_index) {
		return _items.get(p_index);
	}

	public V get(K p_key) {
		int index = indexOfKey(p_key);
		return index == -1 ? null : _items.get(index);
	}

	public boolean containsKey(K p_key) {
		return indexOfKey(p_key) != -1;
	}

	public boolean contains(V p_item) {
		return _items.contains(p_item);
	}

	public int indexOf(V p_item) {
		return _items.indexOf(p_item);
	}

	public int size() {
		return _items.size();
	}

	public Iterator<V> iterator() {
		return new ArrayList<V>(_items).iterator();
	}

	public <T> T[] toArray(T[] p_array) {
		return _items.toArray(p_array);
	}

	private int indexOfKey(K p_key) {
		for (int i = 0; i < _items.size(); i++) {
			K key = getKeyForItem(_items.get(i));
			if (key == null ? p_key == null : key.equals(p_key))
				return i;
		}
		return -1;
	}
}
