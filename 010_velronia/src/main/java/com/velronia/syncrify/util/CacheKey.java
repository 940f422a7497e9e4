/*
 * Pairs an integer type with a name as a hash key; equality and hashing use only type and name,
 * never the owner reference.
 */
package com.velronia.syncrify.util;

/**
 * A type-safe cache key
 * 
 */
class CacheKey {
	int type;
	String name;
	final FileLogWriter owner;
	/**
	 * @param type
	 * @param name
	 */
	CacheKey(FileLogWriter owner, int type, String name) {
		this.owner=owner;
		this.type = type;
		this.name = name;
	}
	
	@Override
	public boolean equals(Object obj){
		CacheKey key;
		if (obj instanceof CacheKey){
			key = (CacheKey) obj;
			if (key.type != type){
				return false;
			}
			if (key.name.equals(name)){
				return true;
			}
			
		}
		return false;
	}
	
	@Override
	public String toString(){
		return type + "_" + name;
	}
	
	/**
	 * Hashes the same string toString builds, so keys equal by type and name hash alike, e.g. type
	 * 3 with name a hashes "3_a".
	 */
	@Override
	public int hashCode(){
		return (type+"_"+name).hashCode();
	}
	
}
