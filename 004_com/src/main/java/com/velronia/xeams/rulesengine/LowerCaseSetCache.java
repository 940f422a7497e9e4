/*
 * Keeps two process-wide sets of lower-cased strings, a primary and a secondary, behind one lazily
 * created instance that registers itself with CacheRegistry when it is built. Every add and
 * contains lower-cases its argument, so lookups ignore case, and a null argument is never stored
 * and never found. Clearing or trimming swaps in new empty sets, and the registry can trigger this
 * at any time. The size and print methods report on both sets.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.util.CacheRegistry;
import com.velronia.commons.util.TGlob;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Cache holding a primary and a secondary set of lower case strings. It is
 * registered with the cache manager and can be cleared from there.
 */
public class LowerCaseSetCache implements CacheContract {

  /**
   * Replaced rather than emptied by clearCache, so a reference obtained earlier from getPrimarySet
   * keeps pointing at the old set after a clear.
   */
  private Set<String> primarySet;  
  
  private Set<String> secondarySet;
  
  private static LowerCaseSetCache instance = null; 
  
  private String creationStack;
  
  @Override
  public boolean clearCache() {
    // Initial capacities of 997 and 4999 make the primary set the smaller one. Both sets are
    // wrapped with Collections.synchronizedSet, so each single add or contains call locks the set.
    primarySet = Collections.synchronizedSet(new HashSet<String>(997));
    secondarySet = Collections.synchronizedSet(new HashSet<String>(4999));
    return true;
  }

  @Override
  public String getCacheName() {
    return unnamed.h.k("");
  }

  @Override
  public int getCacheSize() {
    return primarySet.size() + secondarySet.size();
  }
  
  @Override
  public String getCreationStack() {
    if (creationStack == null) {
      return "";
    }
    return creationStack;
  }

  @Override
  public boolean isCacheClearable() {
    return true;
  }

  @Override
  public String printCachedData() {
    
    StringBuffer data = new StringBuffer(secondarySet.size() * 10);
    data.append(unnamed.h.k("")).append(secondarySet.size()).append(TGlob.LINE_SEP).append(unnamed.h.k("")).append(TGlob.LINE_SEP);
     
    // Secondary entries are written first, then the primary ones, and each entry ends with
    // TGlob.LINE_SEP.
    Iterator<String> iter = secondarySet.iterator();
    while (iter.hasNext()) {
        data.append(iter.next().toString()).append(TGlob.LINE_SEP);   
    }
    
    iter = primarySet.iterator();
    data.append(TGlob.LINE_SEP).append(TGlob.LINE_SEP).append(unnamed.h.k("")).append(primarySet.size()).append(TGlob.LINE_SEP)
        .append(unnamed.h.k("")).append(TGlob.LINE_SEP);
    while (iter.hasNext()) {
        data.append(iter.next().toString()).append(TGlob.LINE_SEP);   
    }
    return data.toString();
  }

  @Override
  public String printCachedSize() {
    return new StringBuilder().append(unnamed.h.k("")).append(primarySet.size()).append(unnamed.h.k("")).append(secondarySet.size()).toString();
  }

  @Override
  public void registerWithCacheManager() {
    // Records the call stack at registration so that getCreationStack can show where the cache was
    // created. Before this runs, getCreationStack returns an empty string.
    creationStack = TGlob.getStackTrace(new Throwable());
    CacheRegistry.getInstance().register(this);
  }

  @Override
  public void removeFromCacheManager() {
    CacheRegistry.getInstance().unregister(this);
  }

  @Override
  public void trimCache() {
    clearCache();
  }

  public boolean containsPrimary(String s) {
    if (s == null) {
      return false;
    }
    return primarySet.contains(s.toLowerCase());
  }
  
  public boolean containsSecondary(String s) {
    if (s == null) {
      return false;
    }
    return secondarySet.contains(s.toLowerCase());
  }
  
  public void addPrimary(String s) {
    if (s != null) {
      primarySet.add(s.toLowerCase());
    }
  }
  
  public void addSecondary(String s) {
    if (s != null) {
      secondarySet.add(s.toLowerCase());
    }
  }
  
  /**
   * The getInstance method is <B>not</B> synchronized. 
   */
  public static LowerCaseSetCache getInstance() {
    if (instance == null) {
      instance = new LowerCaseSetCache();
    }
    return instance;
  }

  /**
   * Constructor is private so it cannot be instantiated.
   */
  private LowerCaseSetCache() {
    // The sets are created first, so any size or print call that follows registration finds them
    // non-null.
    clearCache();
    registerWithCacheManager();
  }

  /**
   * @return Returns the primarySet.
   */
  public Set<String> getPrimarySet() {
    return primarySet;
  }

  /**
   * @return Returns the secondarySet.
   */
  public Set<String> getSecondarySet() {
    return secondarySet;
  }
}
