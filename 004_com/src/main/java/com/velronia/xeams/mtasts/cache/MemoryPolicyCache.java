/*
 * Keeps policies in an insertion-ordered map keyed by policy URL, serving the lookup, store and
 * remove hooks that PolicyCache builds on.
 */
package com.velronia.xeams.mtasts.cache;

import com.velronia.xeams.mtasts.assets.MtaStsPolicy;

import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryPolicyCache extends PolicyCache {
   // keeps at most 100 entries, dropping the oldest
   private static final LinkedHashMap<String, MtaStsPolicy> entries = new LinkedHashMap<String, MtaStsPolicy>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, MtaStsPolicy> eldest) {
         return this.size() > 100;
      }
   };

   @Override
   int size() {
      return entries.size();
   }

   @Override
   protected MtaStsPolicy lookup(String key) {
      return entries.get(key);
   }

   @Override
   protected void store(MtaStsPolicy policy) {
      entries.put(policy.getPolicyRecord().getPolicyUrl(), policy);
   }

   @Override
   protected void remove(String key) {
      entries.remove(key);
   }
}
