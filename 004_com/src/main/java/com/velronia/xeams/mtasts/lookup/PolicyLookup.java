/*
 * Contract of three lookups by domain or host name, each declared to return an Optional;
 * DnsPolicyLookup implements it.
 */
package com.velronia.xeams.mtasts.lookup;

import com.velronia.xeams.mtasts.assets.StsPolicyRecord;
import com.velronia.xeams.mtasts.assets.TlsRptRecord;
import com.velronia.xeams.mtasts.assets.VersionedEntry;

import java.util.List;
import java.util.Optional;

public interface PolicyLookup {
   Optional<StsPolicyRecord> lookupTxtRecord(String domain);

   Optional<TlsRptRecord> fetchPolicy(String domain);

   Optional<List<VersionedEntry>> lookupMxRecords(String hostname);

}
