package com.velronia.auth;

import com.velronia.util.FileUtils;

import java.util.List;

import unnamed.StringDecoder;

/**
 * A record with a name, a key, tags and a timestamp. Equality is based on the name, the hash code on the key.
 */
public class KeyedRecord {

  int priority; 
  int retries;
  String tags;
  String key;
  long timestamp;
  String name;

  @Override
  public String toString(){
    return name.toString();
  }

  List<String> splitTags(){
    return FileUtils.split(tags, StringDecoder.decode(""));
  }
  
  KeyedRecord(){
  }
  
  @Override
  public int hashCode(){
    return key.hashCode();  
  }

  @Override
  public boolean equals(Object object){
    if (object instanceof KeyedRecord){
      return ((KeyedRecord) object).name.equals(name);
    }
    return false;
  }
}
