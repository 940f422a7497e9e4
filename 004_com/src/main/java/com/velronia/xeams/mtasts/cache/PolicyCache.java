/*
 * Answers policy lookups through subclass hooks, marking every hit as refreshed, and stores only
 * usable, unexpired policies. findMatching compares the cached copy's policy id with the given
 * record and evicts a stale copy; findByDomain returns whatever is stored under the key.
 */
package com.velronia.xeams.mtasts.cache;

import com.velronia.xeams.mtasts.assets.MtaStsPolicy;
import com.velronia.xeams.mtasts.assets.StsPolicyRecord;

import java.util.Optional;

public abstract class PolicyCache {
   protected abstract MtaStsPolicy lookup(String key);

   public Optional<MtaStsPolicy> findMatching(StsPolicyRecord record) {
      if (record != null) {
         MtaStsPolicy policy = this.lookup(record.getPolicyUrl());
         if (policy != null) {
            // A hit whose policy id differs is removed, so this call and later lookups for that
            // URL miss until a new copy is stored.
            if (policy.getPolicyRecord().getPolicyId().equals(record.getPolicyId())) {
               policy.setRefreshed(true);
               return Optional.of(policy);
            }

            // cached policy is outdated
            this.remove(record.getPolicyUrl());
         }
      }

      return Optional.empty();
   }

   public Optional<MtaStsPolicy> findByDomain(String key) {
      if (key != null) {
         // No id check here; with MemoryPolicyCache the key must equal a stored policy URL to hit.
         MtaStsPolicy policy = this.lookup(key);
         if (policy != null) {
            policy.setRefreshed(true);
            return Optional.of(policy);
         }
      }

      return Optional.empty();
   }

   protected abstract void remove(String key);

   protected abstract void store(MtaStsPolicy policy);

   abstract int size();

   public void storeIfCacheable(MtaStsPolicy policy) {
      if (policy.isUsable() && !policy.isExpired()) {
         this.store(policy);
      }

   }
}
