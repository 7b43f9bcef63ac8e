/*
 * A contact with its name, sort key, photo bytes, lookup key and list of numbers. compareTo orders
 * entries by sortKey, so sorting a list of entries sorts them by that key. Comparing with a
 * non-ContactEntry throws ClassCastException.
 */
package me.getrefresh.model;

import java.util.ArrayList;

public final class ContactEntry implements Comparable {
	
	@Override
	public final int compareTo(Object other) {
		ContactEntry o = (ContactEntry) other;		
		return this.sortKey.compareTo(o.sortKey);
	}
	public String name = "";
	public String sortKey = "";
	private String lookupKey = "";
	public byte[] photo;
	public ArrayList numbers;
	public ContactEntry(final String name,final String sortKey,final byte[] photo,final String lookupKey,final ArrayList numbers) {
		this.name = name;
		this.sortKey = sortKey;
		this.photo = photo;
		this.lookupKey = lookupKey;
		this.numbers = numbers;
	}
}
