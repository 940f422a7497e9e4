/*
 * Plain data holder for one DNS record that also serializes itself to JSON in two forms. Setters
 * and getters fill and read the fields. toJson writes a smaller set of fields, while
 * toJsonExtended also writes value and data. Both skip null strings and numbers outside the range
 * each check accepts, so a field left at its default is usually absent.
 */
package com.velronia.dnsapi;

import org.json.JSONObject;

import unnamed.StringDecoder;

public class DnsRecord {
	
	String id, name, value, data, type, content, description, target, extra;
	/**
	 * portSet acts as a flag: toJson writes port only when portSet is above zero, so a port of 0
	 * is still written when portSet is positive.
	 */
	int ttl, priority, port, portSet;
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public void setContent(String content){
		this.content = content;
	}
	
	public int getTtl(){
		return this.ttl;
	}
	
	public void setData(String data){
		this.data = data;
	}
	
	public void setPriority(int priority){
		this.priority = priority;
	}
	
	public String toJson(){
		
		JSONObject json = new JSONObject();
		
		if ( id != null ){
			json.put(StringDecoder.decode(""), this.id);
		}
		if ( name != null ){
			json.put("name", this.name);
		}
		
		// This key is always written with false, whatever the record holds.
		json.put(StringDecoder.decode(""), false);
		
		// ttl is written only for one record type, matched case-insensitively. A ttl of 0 passes
		// this check, while toJsonExtended drops it.
		if(ttl >= 0 && type != null && type.equalsIgnoreCase(StringDecoder.decode(""))){
			json.put(StringDecoder.decode(""), this.ttl);
		}

		if ( priority > 0 ){
			json.put(StringDecoder.decode(""), this.priority);
		}
		
		if ( type != null ){
			json.put("type", this.type);
		}
		
		if ( portSet > 0 ){
			json.put("port", this.port);
		}
		
		return json.toString();
	}

	public String getType() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPriority() {
		return priority;
	}

	public String getValue() {
		return value;
	}

	public String getId() {
		return id;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getPort() {
		return port;
	}
	
	public String getData(){
		return this.data;
	}
	
	public void setTarget(String target){
		this.target = target;
	}

	public String getContent() {
		return content;
	}
	
	public String toJsonExtended(){
		JSONObject json = new JSONObject();
		
		if(id != null){
			json.put(StringDecoder.decode(""), id);
		}
		
		if(name != null){
			json.put("name", name);
		}
		
		// A positive port is written here even when portSet is 0. The portSet check below puts the
		// same key again with the same value, and org.json put replaces the earlier entry.
		if(port > 0){
			json.put("port", port);
		}
		
		// Unlike toJson, ttl is written for every type, but only when it is above zero.
		if(ttl > 0){
			json.put(StringDecoder.decode(""), ttl);
		}
		
		if(value != null){
			json.put(StringDecoder.decode(""), value);
		}

		if(data != null){
			json.put(StringDecoder.decode(""), data);
		}
		
		if ( priority > 0 ){
			json.put(StringDecoder.decode(""), priority);
		}
		
		if(type != null){
			json.put("type", type);
		}
		
		if ( portSet > 0 ){
			json.put("port", port);
		}
		
		return json.toString();
	}

	public int getPortSet() {
		return portSet;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public void setPortSet(int portSet) {
		this.portSet = portSet;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
