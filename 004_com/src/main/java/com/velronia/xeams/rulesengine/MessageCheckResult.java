/*
 * Carries the results gathered for one message: a DKIM response, a fingerprint IP result, an SPF
 * result, a DMARC alignment, header and sender domains and an enforced flag, each set and read
 * back through its own accessor pair. Package-visible counters, a report buffer and a warnings
 * list are left for same-package code to fill. The constructor zeroes several counters, sizes the
 * buffer at 512 and starts the result as not enforced.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.dkim.DkimChecker;
import com.velronia.xeams.rulesengine.dmarc.DmarcChecker;
import com.velronia.xeams.spf.SpfResult;
import com.velronia.xeams.util.fingerprint.FingerprintStore;

import java.util.ArrayList;
import java.util.List;

public class MessageCheckResult {
  /**
   * Package-private tallies with no accessors here, so only code in this package reads or changes
   * them.
   */
  int recordCount;

  int failureCount;

  int rejectCount;

  int warningCount;

  int passCount;

  int neutralCount;

  int noneCount;

  StringBuffer reportBuffer;

  private DkimChecker.DKIMCheckerResponse dkimResponse;

  private FingerprintStore ipCheckResult;

  private boolean enforced;

  private String headerDomain;

  private String senderDomain;

  private DmarcChecker.DmarcAlignment dmarcAlignment;

  private SpfResult spfResult;

  /**
   * Allocated together with the object, so same-package code can append to it without a null
   * check.
   */
  List<String> warnings = new ArrayList<String>(64);

  public FingerprintStore getIpCheckResult() {
    return ipCheckResult;
  }

  public void setDmarcAlignment(DmarcChecker.DmarcAlignment dmarcAlignment) {
    this.dmarcAlignment = dmarcAlignment;
  }

  public boolean isEnforced() {
    return enforced;
  }

  public void setEnforced(boolean enforced) {
    this.enforced = enforced;
  }

  /**
   * warningCount, passCount and noneCount are not set here, but they still start at zero, as every
   * int field does in Java.
   */
  public MessageCheckResult() {
    reportBuffer = new StringBuffer(512);
    recordCount = 0;
    failureCount = 0;
    ipCheckResult = null;
    rejectCount = 0;
    neutralCount = 0;
    enforced = false;
  }

  public String getSenderDomain() {
    return senderDomain;
  }

  public void setHeaderDomain(String domain) {
    this.headerDomain = domain;
  }

  public void setSpfResult(SpfResult senderMessageCheckResult) {
    this.spfResult = senderMessageCheckResult;
  }

  /**
   * @return Returns the dmarcAlignment.
   */
  public DmarcChecker.DmarcAlignment getDmarcAlignment() {
    return dmarcAlignment;
  }

  /**
   * @return Returns the dkimResponse.
   */
  public DkimChecker.DKIMCheckerResponse getDkimResponse() {
    return dkimResponse;
  }

  /**
   * @return Returns the spfResult.
   */
  public SpfResult getSpfResult() {
    return spfResult;
  }

  public void setSenderDomain(String domain) {
    this.senderDomain = domain;
  }

  public String getHeaderDomain() {
    return headerDomain;
  }

  /**
   * @param dkimResponse The dkimResponse to set.
   */
  public void setDkimResponse(DkimChecker.DKIMCheckerResponse dkimResponse) {
    this.dkimResponse = dkimResponse;
  }

  /**
   * @param ipCheckResult The ipCheckResult to set.
   */
  public void setIpCheckResult(FingerprintStore ipCheckResult) {
    this.ipCheckResult = ipCheckResult;
  }
}
