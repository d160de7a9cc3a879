/*
 * Collects named data items for one event, and each item can render itself as a JSON string. An
 * item is either a key-value item, filled through addKeyValue and addChild, or a JsonItem holding
 * a ready-made string. Every add call writes into the last item in the list, so items are filled
 * in the order they are created. Adding to a JsonItem throws.
 */
package at.jku.mevss.eventpublisher.core.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class ProbeData {

	/**
	 * Order matters: only the last item receives writes. With the no-argument constructor the list
	 * starts empty.
	 */
	LinkedList<ProbeDataItem> items;

	/**
	 * Not static, so every item keeps a reference to the ProbeData that made it.
	 */
	public abstract class ProbeDataItem implements Serializable {

		private static final long serialVersionUID = 8228388369262647662L;

		String name;

		public ProbeDataItem(String name) {
			this.name = name;

		}

		public String getName() {
			return this.name;
		}

		public abstract String getData();
	}

	private class KeyValueItem extends ProbeDataItem {

		private static final long serialVersionUID = -6603021405231258519L;

		/**
		 * The first map is the root. Each addChild appends another map, and later puts go into it,
		 * so earlier maps can no longer be written.
		 */
		LinkedList<NavigableMap<String, Serializable>> dataItems;

		public KeyValueItem(String name) {
			super(name);
			this.dataItems = new LinkedList<>();
			this.dataItems.add(new TreeMap<String, Serializable>());
		}

		public void addChild(String name) {
			this.dataItems.add(new TreeMap<String, Serializable>());

		}

		public void put(String key, Serializable value) {
			this.dataItems.getLast().put(key, value);
		}

		@Override
		public String getData() {
			// With only the root, the result is one JSON object, e.g. put("a","1") gives
			// {"a":"1"}; once children exist, the result is a JSON array of the maps.
			if (dataItems.size() > 1) {
				if (dataItems.getFirst().size() == 0) {
					// the empty root is left out without removing it, so each call gives the same
					return new GsonBuilder().enableComplexMapKeySerialization().create().toJson(this.dataItems.subList(1, this.dataItems.size()));

				} else {

					return new GsonBuilder().enableComplexMapKeySerialization().create().toJson(this.dataItems);
				}

			} else {
				return new Gson().toJson(this.dataItems.get(0));
			}
		}

	}

	private class JsonItem extends ProbeDataItem {

		private static final long serialVersionUID = 3716325026956301463L;

		private String json;

		public JsonItem(String name, String json) {
			super(name);
			this.json = json;
		}

		@Override
		public String getData() {
			return this.json;
		}
	}

	/**
	 * Starts with one key-value item, so addKeyValue works at once.
	 */
	public ProbeData(String name) {
		this.items = new LinkedList<>();
		this.items.add(new KeyValueItem(name));
	}

	/**
	 * Starts with no items, so an add call made before newKeyValueItem or newJsonItem hits getLast
	 * on an empty list and throws NoSuchElementException.
	 */
	public ProbeData() {
		this.items = new LinkedList<>();
	}

	/**
	 * Stores the value's toString, so numbers become quoted text: ("n", 5) gives "n":"5", whereas
	 * addKeyValue("n", 5) gives "n":5.
	 */
	public void addNullCheckedKeyValue(String key, Object value) {
		if (value == null) {
			this.addKeyValue(key, "null");
		} else {
			this.addKeyValue(key, value.toString());
		}

	}

	/**
	 * A null value is stored as the text "null", so the JSON shows "null" in quotes rather than a
	 * JSON null; the other overloads do the same.
	 */
	public void addKeyValue(String key, String value) {
		if (this.items.getLast() instanceof KeyValueItem) {

			if (value == null) {
				((KeyValueItem) this.items.getLast()).put(key, "null");
			} else {
				((KeyValueItem) this.items.getLast()).put(key, value);

			}
		} else {
			// Reached when the last item is a JsonItem.
			throw new RuntimeException("Error");

		}

	}

	/**
	 * Long, Double and Integer values are stored as numbers and appear unquoted in the JSON.
	 */
	public void addKeyValue(String key, Long value) {
		if (this.items.getLast() instanceof KeyValueItem) {
			if (value == null) {
				((KeyValueItem) this.items.getLast()).put(key, "null");
			} else {
				((KeyValueItem) this.items.getLast()).put(key, value);
			}
		} else {
			throw new RuntimeException("Error");

		}

	}

	/**
	 * Every later add goes into the new child map until the next addChild or new item.
	 */
	public void addChild(String name) {
		if (this.items.getLast() instanceof KeyValueItem) {

			((KeyValueItem) this.items.getLast()).addChild(name);
		} else {
			throw new RuntimeException("Error");

		}

	}

	public void addKeyValue(String key, Double value) {
		if (this.items.getLast() instanceof KeyValueItem) {

			if (value == null) {
				((KeyValueItem) this.items.getLast()).put(key, "null");
			} else {
				((KeyValueItem) this.items.getLast()).put(key, value);
			}
		} else {
			throw new RuntimeException("Error");

		}

	}

	public void addKeyValue(String key, Integer value) {
		if (this.items.getLast() instanceof KeyValueItem) {

			if (value == null) {
				((KeyValueItem) this.items.getLast()).put(key, "null");
			} else {
				((KeyValueItem) this.items.getLast()).put(key, value);
			}
		} else {
			throw new RuntimeException("Error");

		}
	}

	/**
	 * The new item becomes the target of all later add calls.
	 */
	public void newKeyValueItem(String name) {
		this.items.add(new KeyValueItem(name));
	}

	/**
	 * After this, add calls throw until newKeyValueItem is called.
	 */
	public void newJsonItem(String name, String json) {
		this.items.add(new JsonItem(name, json));
	}

	public List<ProbeDataItem> getItems() {
		// A read-only view over the live list, so items added later are visible through it.
		return Collections.unmodifiableList(this.items);
	}

}
