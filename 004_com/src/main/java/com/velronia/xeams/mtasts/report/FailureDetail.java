/*
 * Holds one failure entry of a TLS report, read from its JSON object, and turns the result type
 * into display text. The constructor uses optString and optInt, so an absent key gives an empty
 * string or 0 rather than null, and the setters allow later overrides. getReceivingHost and
 * getResultDescription derive their answers from these fields without changing them.
 */
package com.velronia.xeams.mtasts.report;

import org.json.JSONObject;

public class FailureDetail {
   /**
    * The ten public keys down to dane_requiredKey's neighbours are the result types
    * getResultDescription recognises; matching ignores case.
    */
   public static final String dnssecInvalidKey = "dnssec-invalid";
   public static final String certificateExpiredKey = "certificate-expired";
   public static final String validationFailureKey = "validation-failure";
   public static final String tlsaInvalidKey = "tlsa-invalid";
   public static final String sts_policy_fetch_errorKey = "sts-policy-fetch-error";
   public static final String stsPolicyInvalidKey = "sts-policy-invalid";
   public static final String starttlsNotSupportedKey = "starttls-not-supported";
   public static final String dane_requiredKey = "dane-required";
   public static final String certificateNotTrustedKey = "certificate-not-trusted";
   public static final String certificateHostMismatchKey = "certificate-host-mismatch";
   static final String additionalInformationKey = "additional-information";
   static final String failureReasonCodeKey = "failure-reason-code";
   static final String resultTypeKey = "result-type";
   static final String failedSessionCountKey = "failed-session-count";
   static final String receivingMxHostnameKey = "receiving-mx-hostname";
   static final String receivingIpKey = "receiving-ip";
   static final String emptyKey = "";
   public static final String emptyValueKey = "";
   private String receivingIp;
   private String receivingMxHostname;
   private String resultType;
   private int failedSessionCount;
   private String additionalInformation;
   private String failureReasonCode;
   private String extraInfo;

   /**
    * Prefers the MX hostname and falls back to the IP when the hostname is null or empty; e.g.
    * JSON without receiving-mx-hostname gives an empty hostname from optString, so the receiving
    * IP is returned.
    */
   public String getReceivingHost() {
      return this.receivingMxHostname != null && !this.receivingMxHostname.isEmpty() ? this.receivingMxHostname : this.receivingIp;
   }

   public void setReceivingIp(String receivingIp) {
      this.receivingIp = receivingIp;
   }

   public void setReceivingMxHostname(String receivingMxHostname) {
      this.receivingMxHostname = receivingMxHostname;
   }

   /**
    * Expects a non-null object; a null json fails with a NullPointerException at the first
    * optString call.
    */
   public FailureDetail(JSONObject json) {
      this.additionalInformation = json.optString(additionalInformationKey);
      // optInt converts a count stored as a numeric string; anything non-numeric becomes 0.
      this.failedSessionCount = json.optInt(failedSessionCountKey);
      this.failureReasonCode = json.optString(failureReasonCodeKey);
      this.receivingIp = json.optString(receivingIpKey);
      this.receivingMxHostname = json.optString(receivingMxHostnameKey);
      this.resultType = json.optString(resultTypeKey);
      this.extraInfo = json.optString(emptyKey);
   }

   public String getAdditionalInformation() {
      return this.additionalInformation;
   }

   public void setAdditionalInformation(String additionalInformation) {
      this.additionalInformation = additionalInformation;
   }

   public String getResultType() {
      return this.resultType;
   }

   public void setResultType(String resultType) {
      this.resultType = resultType;
   }

   public void setExtraInfo(String extraInfo) {
      this.extraInfo = extraInfo;
   }

   /**
    * Compares resultType against each known key in turn and returns the text of the first match.
    */
   public String getResultDescription() {
      // Only reachable after setResultType(null), since optString never leaves resultType null in
      // the constructor.
      if (this.resultType == null) {
         return "Unknown";
      } else if (this.resultType.equalsIgnoreCase(certificateExpiredKey)) {
         return unnamed.h.k("");
      } else if (this.resultType.equalsIgnoreCase(certificateHostMismatchKey)) {
         return unnamed.h.k("");
      } else if (this.resultType.equalsIgnoreCase(certificateNotTrustedKey)) {
         return unnamed.h.k("");
      } else if (this.resultType.equalsIgnoreCase(dane_requiredKey)) {
         return unnamed.h.k("");
      } else if (this.resultType.equalsIgnoreCase(dnssecInvalidKey)) {
         return unnamed.h.k("");
      } else if (this.resultType.equalsIgnoreCase(starttlsNotSupportedKey)) {
         return unnamed.h.k("");
      } else if (this.resultType.equalsIgnoreCase(sts_policy_fetch_errorKey)) {
         return unnamed.h.k("");
      } else if (this.resultType.equalsIgnoreCase(stsPolicyInvalidKey)) {
         return unnamed.h.k("");
      } else if (this.resultType.equalsIgnoreCase(tlsaInvalidKey)) {
         return unnamed.h.k("");
      } else if (this.resultType.equalsIgnoreCase(validationFailureKey)) {
         return unnamed.h.k("");
      } else {
         // A type equal to emptyValueKey gets its own text; any other unknown type, e.g. "foo",
         // gets fixed text followed by "foo" itself.
         return this.resultType.equalsIgnoreCase(emptyValueKey) ? unnamed.h.k("") : unnamed.h.k("") + this.resultType;
      }
   }

   public String getReceivingMxHostname() {
      return this.receivingMxHostname;
   }

   public void setFailureReasonCode(String failureReasonCode) {
      this.failureReasonCode = failureReasonCode;
   }

   public void setFailedSessionCount(int failedSessionCount) {
      this.failedSessionCount = failedSessionCount;
   }

   public String getReceivingIp() {
      return this.receivingIp;
   }

   public String getFailureReasonCode() {
      return this.failureReasonCode;
   }

   public int getFailedSessionCount() {
      return this.failedSessionCount;
   }

   public String getExtraInfo() {
      return this.extraInfo;
   }
}
