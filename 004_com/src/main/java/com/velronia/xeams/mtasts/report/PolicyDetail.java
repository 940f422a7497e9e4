/*
 * Reads the policy section of a TLS report from JSON, flattening array-valued fields into
 * comma-joined strings.
 */
package com.velronia.xeams.mtasts.report;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolicyDetail {
   private String policyDomain;
   private String policyType;
   private String mxHost;
   private String policyString;
   static final String policyStringKey = "policy-string";
   static final String mxHostKey = "mx-host";
   static final String policyTypeKey = "policy-type";
   static final String policyDomainKey = "policy-domain";

   public String getPolicyType() {
      return this.policyType;
   }

   public PolicyDetail(JSONObject json) {
      // optString leaves policyDomain and policyType empty rather than null when their keys are
      // missing.
      this.policyDomain = json.optString(policyDomainKey);
      this.policyType = json.optString(policyTypeKey);
      // mx-host may be a single string or an array
      JSONArray array = json.optJSONArray(mxHostKey);
      if (array == null) {
         this.mxHost = json.optString(mxHostKey);
      } else {
         // JSONArray.join quotes string elements, so ["a","b"] becomes "a","b" with the double
         // quotes kept.
         this.mxHost = array.join(",");
      }

      // Unlike mx-host there is no string fallback: a missing or non-array policy-string leaves
      // policyString null.
      array = json.optJSONArray(policyStringKey);
      if (array != null) {
         this.policyString = array.join(",");
      }

   }

   public String getMxHost() {
      return this.mxHost;
   }

   public void setMxHost(String mxHost) {
      this.mxHost = mxHost;
   }

   public void setPolicyString(String policyString) {
      this.policyString = policyString;
   }

   public String getPolicyDomain() {
      return this.policyDomain;
   }

   public void setPolicyDomain(String policyDomain) {
      this.policyDomain = policyDomain;
   }

   public String getPolicyString() {
      return this.policyString;
   }

   public void setPolicyType(String policyType) {
      this.policyType = policyType;
   }
}
