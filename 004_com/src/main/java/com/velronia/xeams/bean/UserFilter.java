/*
 * Holds one named mail filter: a match type, a list of rules and a list of actions. Add methods
 * append to those lists, while setters swap them out whole.
 */
package com.velronia.xeams.bean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a user filter and all the actions associated with it
 * 
 */
public class UserFilter {

   public final static int MT_MATCH_ANY = 2;
   public final static int MT_MATCH_ALL = 1;
   
   /**
    * Starts at 0, which is neither MT_MATCH_ANY nor MT_MATCH_ALL, until setMatchType is called.
    */
   private int matchType;
   private List<UserFilterRule> rules = new ArrayList<UserFilterRule>();
   private List<UserFilterAction> actions = new ArrayList<UserFilterAction>();
   private String filterName;
   private boolean enabled;
   
   public UserFilter(){
   }
   
   public void setFilterName(String value){
      this.filterName = value;
   }
   
   /**
    * A null rule is dropped instead of being stored, and addUserAction does the same for actions.
    */
   public void addUserRule(UserFilterRule value){
      if (value != null){
         rules.add(value);
      }
   }
   
   public void setMatchType(int value){
      this.matchType = value;
   }
   
   /**
    * URL-encodes the name as UTF-8, so "My Filter" becomes "My+Filter". Every Java platform
    * supports UTF-8, so the fallback branch is not reached in practice. A null filterName makes
    * URLEncoder throw NullPointerException.
    */
   public String getFilterNameForWeb(){
      String temp;
      try {
         temp = URLEncoder.encode(filterName,"UTF-8");
      } catch (UnsupportedEncodingException e) {
         temp = filterName;
      }
      return temp;    
   }
   
   public void addUserAction(UserFilterAction value){
      if (value != null){
         actions.add(value);
      }
   }
   
   /**
    * Replaces the list reference, so later addUserAction calls append to the caller's list.
    */
   public void setActions(List<UserFilterAction> actions) {
      this.actions = actions;
   }

   /**
    * Returns the live list; changes made by the caller show up in this filter.
    */
   public List<UserFilterAction> getActions() {
      return actions;
   }

   public List<UserFilterRule> getRules() {
      return rules;
   }

   public int getMatchType() {
      return matchType;
   }

   public void setRules(List<UserFilterRule> rules) {
      this.rules = rules;
   }

   public String getFilterName() {
      return filterName;
   }

   public boolean isEnabled() {
      return enabled;
   }

}
