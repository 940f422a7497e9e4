package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class FilterSynchronizer {

	private final int attachmentType;
	private final int addressType;
	private final int scriptType;
	private final int subjectType;
	// Stays true until an entry of the profile is added or updated
	private boolean changed = true;
	private final int headerType;
	private FilterLookup matcher = null;
	private RulesEngine profile = null;
	
	/**
	 * <p>
	 * Intended for adding only the filters that the user does not already have. Any
	 * duplicate filters will be ignored, regardless of their weight. Deprecated
	 * filters are not added.
	 * </p>
	 * 
	 * @param filters Filters are added to this Vector and are disabled.
	 * @param filtersFromUrl The filters being imported into the system.
	 * @return true if some filters were added, false otherwise
	 */
	public boolean addMissingFilters(Vector<CustomFilter> filters,  Vector<CustomFilter> filtersFromUrl) {
		boolean changed = false;
		
		// Check whether each of the incoming filters exists in the user's list
		for (int i = 0; i < filtersFromUrl.size(); i++) {
			if (matcher.indexOfFilterName(filters, filtersFromUrl.get(i).getFilterName()) == -1) {						
				if (!filtersFromUrl.get(i).isDeprecated()) {
					CustomFilter c = (CustomFilter) filtersFromUrl.get(i).clone();
					LoggingFW.log(20000, this, StringDecoder.decode("") + c.getFilterName());
					c.setEnabled(false);
					c.setOrigin(((CustomFilter)filtersFromUrl.get(i)).getOrigin());
					c.setWeight(((CustomFilter)filtersFromUrl.get(i)).getWeight());	
					filters.add(c);
					changed = true;
				}
			}
		}
		return changed;
	}
	
	/**
	 * <p>
	 * Brings the entries of "targetList" up to date with "srcList". Entries that do
	 * not exist within "targetList" are added to the profile.
	 * </p>
	 * 
	 * @param targetList
	 * @param srcList
	 */
	public void syncScoredEntries(Vector<BlacklistServer> targetList, Vector<BlacklistServer> srcList) {
		
		// Scan the source list (srcList)		
		for (int j = 0; j < srcList.size(); j++) {
			
			// Locate each entry of the source list (srcList) in the target list
			int pos = matcher.indexOfBlacklistServer((List)targetList, ((BlacklistServer)srcList.get(j)).getFullName());
			
			if (((BlacklistServer) srcList.get(j)).getLookupMode() == 4) {
				
				if (pos > -1) profile.setSetting(5, ((BlacklistServer) srcList.get(j)).getShortName());
				
			} else if (pos > -1) {
				if (((BlacklistServer)targetList.get(pos)).getLookupMode() == 1) {
					if (!targetList.get(pos).equals((BlacklistServer)srcList.get(j))) {
						((BlacklistServer)targetList.get(pos)).copyFrom((BlacklistServer)srcList.get(j));
						changed = false;
					}
				}
				
			} else {						
				profile.setPolicy((BlacklistServer)srcList.get(j));
				changed = false;
			}
		}
	}

	/**
	 * Compares the given profile with the rule set 1 and reduces it to the
	 * differences.
	 * 
	 * @param newprof
	 * @return the rules whose operator or case setting differs, or null if newprof is null
	 */
	public List<ContentFilterRule> collectChanges(RulesEngine newprof) {
		if (newprof==null) return null;
		final RulesEngine current = RulesRegistry.getInstance().getRuleSet(1);
		
		FilterLookup lookup = new FilterLookup();
		lookup.loadFilters(current);
		
		List<ContentFilterRule> result = new ArrayList<ContentFilterRule>();
		
		collectMatched(headerType, current.getFilterList3(), newprof.getFilterList3(), lookup, result);
		collectMatched(subjectType, current.getFilters(), newprof.getFilters(), lookup, result);
		collectMatched(addressType, current.getWarnings(), newprof.getWarnings(), lookup, result);
		collectMatched(scriptType, current.getNoticeList(), newprof.getNoticeList(), lookup, result);
		collectMatched(attachmentType, current.getRuleSet(), newprof.getRuleSet(), lookup, result);

		adjustScores((List) current.getReportEntries(),
				     (List) newprof.getReportEntries(), lookup);
		
		// Custom filters need special attention!
		adjustFilterWeights(current.getCustomFilters(), newprof.getCustomFilters(), lookup);
		adjustTotals(current, newprof);
		mergeCountryScores(current.getMatchedRules(), newprof.getMatchedRules());
		return result;
	}

	/**
	 * Adds the rules of the list whose kind is 3 to the profile.
	 * 
	 * @param kind
	 * @param list
	 */
	public void applyChanges(int kind, Vector<? extends ContentFilterRule> list) {
		for (int i=0, sz=list.size(); i<sz; i++) {
			ContentFilterRule rule = list.get(i);
			if (rule.kind==3) {
				if (kind==headerType) {
					profile.dispatchEvent((BodyFilter)rule);
				} else if (kind==subjectType) {
					profile.addSubjectFilter((SubjectFilter)rule);
				} else if (kind==addressType) {
					profile.addReason((MatchFilter)rule);
				} else if (kind==scriptType) {
					profile.addHandler((HeaderFilter)rule);
				} else if (kind==attachmentType) {
					profile.getRuleSet().add((AttachmentFilter)rule);
				}
				changed = false;
			}
		}
	}
	
	/**
	 * New instance with default settings.
	 */
	public FilterSynchronizer() {
		headerType = 1;
		subjectType = 2;
		addressType = 3;
		scriptType = 4;
		attachmentType = 5;
		matcher = new FilterLookup();
	}
	
	/**
	 * Brings the filter rules of targetProfile up to date with newProfile.
	 *
	 * @param targetProfile
	 * @param newProfile
	 * @return true if changes were made to the profile
	 */
	public boolean syncProfiles(RulesEngine targetProfile,  RulesEngine newProfile) {
		if (targetProfile==null) return false;
		if (newProfile==null) return false;
		profile = targetProfile;
		
		matcher.loadFilters(targetProfile);
		
		syncItems(headerType, targetProfile.getFilterList3(), newProfile.getFilterList3());
		syncItems(subjectType, targetProfile.getFilters(), newProfile.getFilters());
		syncItems(addressType, targetProfile.getWarnings(), newProfile.getWarnings());
		syncItems(scriptType, targetProfile.getNoticeList(), newProfile.getNoticeList());
		syncItems(attachmentType, targetProfile.getRuleSet(), newProfile.getRuleSet());
		syncFilters(targetProfile.getCustomFilters(), newProfile.getCustomFilters());
		syncScoredEntries((Vector) targetProfile.getReportEntries(), 
					      (Vector) newProfile.getReportEntries());
		
		if (!changed) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + targetProfile.getProfileId());										
			targetProfile.propagateProfileChange();	
			return true;			
		} else {
			return false;
		}		
	}

	/**
	 * Merges the country filters together. If the score that's being updated is same as the 
	 * original one, then we simply remove it from the list. Otherwise an adjustment to the score 
	 * is made.
	 * 
	 * @param target
	 * @param newprofRules
	 */
	private void mergeCountryScores(List<CountryFilter> target, List<CountryFilter> newprofRules) {
		for (int i=newprofRules.size()-1; i>=0; i--) {
			CountryFilter src = (CountryFilter) newprofRules.get(i);
			boolean removeThis = false;
			for (Iterator<CountryFilter> iter=target.iterator(); iter.hasNext(); ) {
				CountryFilter a = (CountryFilter) iter.next();
				if (a.getCountryCode().equalsIgnoreCase(src.getCountryCode())) {
					if (a.getScore()==src.getScore()) {
						// Since the score is same, filter rule should be removed from the list that's to be updated!
						removeThis = true;
					} else {
						// If score is different, keep only the difference
						src.setScore(src.getScore()-a.getScore());
					} 
				}
			}			
			if (removeThis) newprofRules.remove(i);			
		}
	}

	/**
	 * Removes the matched rules whose weight equals the known rule's weight and keeps
	 * the difference of the others. Rules whose operator or case setting differs are
	 * collected into matchedRules.
	 * 
	 * @param kind
	 * @param master
	 * @param matched
	 * @param matcher
	 * @param matchedRules
	 */
	private void collectMatched(int kind, List<? extends ContentFilterRule> master, 
			List<? extends ContentFilterRule> matched, FilterLookup matcher, List<ContentFilterRule> matchedRules) {
		for (int i=matched.size()-1; i>=0; i--) {
			ContentFilterRule filter = matcher.getFilter(kind, 
					                                     matched.get(i).getValue());

			if (filter!=null) {
				if (filter.getOperator()!=matched.get(i).getOperator()
						||
					filter.isMatchCase()!=matched.get(i).isMatchCase()
					) {
					// Do not want to remove it!					
					matchedRules.add(matched.get(i));
					continue;
				}
				int difference = matched.get(i).getWeight() -
				                 filter.getWeight();
				if (difference==0) {
					matched.remove(i);
				} else {
					matched.get(i).setWeight(difference);						
				}
			}
		}
	}
	
	/**
	 * Subtracts the original's count from altered and removes the original's
	 * blacklist and whitelist entries from altered.
	 *
	 * @param original
	 * @param altered
	 */
	private void adjustTotals(RulesEngine original, RulesEngine altered) {
		altered.setRetryCount(altered.getMaxFilterCountValue()-original.getMaxFilterCountValue());
		altered.getBlacklist().removeAll(original.getBlacklist());
		altered.getWhitelist().removeAll(original.getWhitelist());
	}

	/**
	 * Custom filters have the "weight" associated with them; a filter of slave that
	 * also exists in master keeps only the difference, or is disabled when the
	 * weights are equal.
	 *
	 * @param master
	 * @param slave
	 */
	private void adjustFilterWeights(Vector<CustomFilter> master, Vector<CustomFilter> slave, FilterLookup matcher) {
		for (Iterator<CustomFilter> inner=slave.iterator(); inner.hasNext(); ) {
			CustomFilter filter = (CustomFilter) inner.next();
			int pos = matcher.indexOfFilterName(master, filter.getFilterName());
			if (pos==-1) continue;
			
			CustomFilter masterFilter = ((CustomFilter)master.get(pos));
			
			if (masterFilter.getWeight() == ((CustomFilter)filter).getWeight()) {
				// blank-out..., so we wouldn't add this particular filter!
				((CustomFilter)filter).setEnabled(false);
			} else {
				((CustomFilter)filter).setWeight( ((CustomFilter)filter).getWeight() - masterFilter.getWeight());	
			}
		}
	}	
	
	/**
	 * Adds the rules of fromProfile whose kind is 3 to targetProfile.
	 * 
	 * @param targetProfile
	 * @param fromProfile
	 * @return true if changes were made to targetProfile
	 */
	public boolean importProfile(RulesEngine targetProfile, RulesEngine fromProfile) {
		if ((targetProfile==null)||(fromProfile==null)) return false;
		
		if (targetProfile.getProfileId()<100) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + targetProfile.getProfileId());
			return false;
		}

		if (!targetProfile.hasProfileFile()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + targetProfile.getProfileId() + StringDecoder.decode(""));
			return false;
		}
		
		profile = targetProfile;		
		
		applyChanges(headerType, fromProfile.getFilterList3());
		applyChanges(subjectType, fromProfile.getFilters());
		applyChanges(addressType, fromProfile.getWarnings());
		applyChanges(attachmentType, fromProfile.getRuleSet());
		
		if (!changed) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + targetProfile.getProfileId());										
			
			if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				targetProfile.propagateProfileChange();			
			}
			return true;			
		} else {
			return false;
		}	
	}
	
	/**
	 * Brings the custom filters of oldFilters up to date with filters.
	 * 
	 * @param oldFilters
	 * @param filters
	 */
	public void syncFilters(Vector<CustomFilter> oldFilters, Vector<CustomFilter> filters) {
		for (int i = 0; i < filters.size(); i++) {			
			int pos = matcher.indexOfFilterName(oldFilters, filters.get(i).getFilterName());		
			
			if (filters.get(i).getOrigin() == 4) {
				if (pos > -1) profile.setSetting(3, filters.get(i).getFilterName());
				continue;
			}

			if (pos > -1) {		
				int orgn = ((CustomFilter)oldFilters.get(pos)).getOrigin();
				
				if (orgn == 1) {
					// Verify that there's some difference between the two...
					CustomFilter cf = (CustomFilter) filters.get(i);
					CustomFilter existing = (CustomFilter)oldFilters.get(pos);
					if (!existing.equals(cf) || existing.getWeight() != cf.getWeight()) {
						((CustomFilter)oldFilters.get(pos)).copy((CustomFilter)filters.get(i));
						changed = false;					
					}
				}													
			} else {		
				CustomFilter cf = (CustomFilter) filters.get(i);
				LoggingFW.log(20000, this, StringDecoder.decode("") + (cf.getFilterName()));										
				profile.applyFilter((CustomFilter) filters.get(i));														
				changed = false;
			}
		}		
	}

	/**
	 * Goes through sourceList and updates or adds the matching rules of the profile.
	 * @param targetList
	 * @param sourceList
	 */
	public void syncItems(int kind, Vector<? extends ContentFilterRule> targetList, Vector<? extends ContentFilterRule> sourceList) {
		for (int i=0, sz = sourceList.size(); i<sz; i++) {
			ContentFilterRule targetRule = matcher.getFilter(kind, sourceList.get(i).getValue());
			
			if (sourceList.get(i).getKind()==4) {
				if (targetRule!=null) {
					if (kind == headerType) {
						profile.setSetting(2, sourceList.get(i).getValue());
					} else if (kind == subjectType) {
						profile.setSetting(7, sourceList.get(i).getValue());
					} else if (kind == addressType) {
						profile.setSetting(6, sourceList.get(i).getValue());
					} else if (kind == scriptType) {
						profile.setSetting(4, sourceList.get(i).getValue());
					} else if (kind == attachmentType) {
						profile.setSetting(1, sourceList.get(i).getValue());
					}
				}				
				continue;
			}

			if (targetRule!=null) {												
				if (targetRule.getKind() == 1) {
					// Verify that there's some difference between the two...
					ContentFilterRule srcRule = (ContentFilterRule) sourceList.get(i);
					if (!targetRule.equals(srcRule) || (targetRule.weight!=srcRule.weight)) {
						LoggingFW.log(20000, this, 
								StringDecoder.decode("") + targetRule.getValue() + StringDecoder.decode("") + 
									(targetRule.getTypeLabel()) + StringDecoder.decode("") +  profile.getProfileId());	
						targetRule.copyFrom(sourceList.get(i));					
						changed = false;
					}
				}
				continue;
			}
			
			ContentFilterRule rule = (ContentFilterRule) sourceList.get(i);
			LoggingFW.log(20000, this, StringDecoder.decode("") + rule.getValue() + StringDecoder.decode("") + 
					(rule.getTypeLabel()) + StringDecoder.decode("") +  profile.getProfileId());										
			if (kind==headerType) {
				profile.dispatchEvent((BodyFilter)sourceList.get(i));
			} else if (kind==subjectType) {
				profile.addSubjectFilter((SubjectFilter)sourceList.get(i));
			} else if (kind==addressType) {
				profile.addReason((MatchFilter)sourceList.get(i));
			} else if (kind==scriptType) {
				profile.addHandler((HeaderFilter)sourceList.get(i));
			} else if (kind==attachmentType) {
				profile.getRuleSet().add((AttachmentFilter)sourceList.get(i));
			}			
			changed = false;
		}		
	}
	
	/**
	 * A server of slave that also exists in master keeps only the difference of the
	 * scores, or is disabled when the scores are equal.
	 * 
	 * @param master
	 * @param slave
	 */
	private void adjustScores(List<BlacklistServer> master, List<BlacklistServer> slave, FilterLookup matcher) {
		for (Iterator<BlacklistServer> inner=slave.iterator(); inner.hasNext(); ) {
			BlacklistServer filter = (BlacklistServer) inner.next();
			int pos = matcher.indexOfBlacklistServer(master, filter.getFullName());
			if (pos==-1) continue;
			
			BlacklistServer masterFilter = ((BlacklistServer)master.get(pos));
			if (masterFilter.getScore() == ((BlacklistServer)filter).getScore()) {
				// blank-out..., so we wouldn't add this particular filter!
				((BlacklistServer)filter).setEnabled(false);													
			} else {
				((BlacklistServer)filter).setScore( ((BlacklistServer)filter).getScore() - masterFilter.getScore());	
			}
		}
	}	
}
