/*
 * A serializable bean identified by id and name, which the cache tests store and compare.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import java.io.Serializable;

/** A plain cached bean for the tests, primary key id. */
public class Item implements Serializable {

	private int id;
	private String name;

	public Item() {
	}

	public Item(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		// String.valueOf turns a null name into "null", so two items with null names and the same
		// id are equal.
		return o instanceof Item && ((Item) o).id == id && String.valueOf(name).equals(String.valueOf(((Item) o).name));
	}

	@Override
	public int hashCode() {
		// Hashing on id alone agrees with equals, because equal items always share an id.
		return id;
	}

	@Override
	public String toString() {
		return id + ":" + name;
	}
}
