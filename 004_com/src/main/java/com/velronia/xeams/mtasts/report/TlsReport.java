/*
 * Builds a TLS report from its JSON object: an optional policy section, an optional summary and a
 * list of failure entries, each parsed into its own type.
 */
package com.velronia.xeams.mtasts.report;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TlsReport {
   static final String failureDetailsKey = "failure-details";
   static final String summaryKey = "summary";
   private SessionCounts summary;
   static final String policyKey = "policy";
   private PolicyDetail policy;
   /**
    * Starts empty, so a report without failure-details still returns a non-null list.
    */
   private List<FailureDetail> failureDetails = new ArrayList<>();
   public static final String noPolicyFound = "no-policy-found";
   public static final String emptyString = "";
   public static final String emptyText = "";

   public void setFailureDetails(List<FailureDetail> failureDetails) {
      this.failureDetails = failureDetails;
   }

   public void setPolicy(PolicyDetail policy) {
      this.policy = policy;
   }

   public SessionCounts getSummary() {
      return this.summary;
   }

   public List<FailureDetail> getFailureDetails() {
      return this.failureDetails;
   }

   private void parseFailureDetails(JSONArray array) {
      for(int index = 0; index < array.length(); ++index) {
         // Each element must be an object, else getJSONObject throws and the whole constructor
         // fails.
         JSONObject item = array.getJSONObject(index);
         this.failureDetails.add(new FailureDetail(item));
      }

   }

   public TlsReport(JSONObject json) {
      // isNull is true for a missing key or JSON null, leaving that field null; a present value
      // that is not an object makes getJSONObject throw.
      if (!json.isNull(policyKey)) {
         this.policy = new PolicyDetail(json.getJSONObject(policyKey));
      }

      if (!json.isNull(summaryKey)) {
         this.summary = new SessionCounts(json.getJSONObject(summaryKey));
      }

      if (!json.isNull(failureDetailsKey)) {
         JSONArray details = json.getJSONArray(failureDetailsKey);
         this.parseFailureDetails(details);
      }

   }

   public PolicyDetail getPolicy() {
      return this.policy;
   }

   public void setSummary(SessionCounts summary) {
      this.summary = summary;
   }
}
