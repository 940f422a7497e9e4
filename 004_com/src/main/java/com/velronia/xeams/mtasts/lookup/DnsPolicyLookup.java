/*
 * Answers PolicyLookup queries with text lookups through the shared DnsResolver, treating a null,
 * "ERROR" or "NOTFOUND" answer as no record. Parsed records are returned only when they pass their
 * own check, and the MX lookup always answers empty.
 */
package com.velronia.xeams.mtasts.lookup;

import com.velronia.commons.util.net.DnsResolver;
import com.velronia.xeams.mtasts.assets.StsPolicyRecord;
import com.velronia.xeams.mtasts.assets.TlsRptRecord;
import com.velronia.xeams.mtasts.assets.VersionedEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class DnsPolicyLookup implements PolicyLookup {
   @Override
   public Optional<StsPolicyRecord> lookupTxtRecord(String domain) {
      String name = unnamed.h.k("") + domain;
      String txt = DnsResolver.getInstance().lookupAny(null, name);
      if (txt != null && !txt.equals("ERROR") && !txt.equals("NOTFOUND")) {
         // The record keeps the domain it was looked up for; an invalid one yields an empty
         // Optional rather than an error.
         StsPolicyRecord record = new StsPolicyRecord(domain, txt);
         if (record.isValid()) {
            return Optional.of(record);
         }
      }

      return Optional.empty();
   }

   @Override
   public Optional<TlsRptRecord> fetchPolicy(String domain) {
      String name = unnamed.h.k("") + domain;
      ArrayList<TlsRptRecord> records = new ArrayList<>();
      String txt;
      if ((txt = DnsResolver.getInstance().lookupAny(null, name)) != null && !txt.equals("ERROR") && !txt.equals("NOTFOUND")) {
         TlsRptRecord record;
         // Only a record whose primary value equals the expected string, ignoring case, is kept.
         if ((record = new TlsRptRecord(txt)).getPrimaryValue() != null && record.getPrimaryValue().equalsIgnoreCase(unnamed.h.k(""))) {
            records.add(record);
         }

         // The list holds at most one record, so this returns that record when the check passed.
         if (records.size() >= 1) {
            TlsRptRecord first = records.get(0);
            return Optional.of(first);
         }
      }

      return Optional.empty();
   }

   @Override
   public Optional<List<VersionedEntry>> lookupMxRecords(String hostname) {
		return Optional.empty();
   }
}
