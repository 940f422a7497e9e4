/*
 * Rejects a pair whose track or value fails ContentTypeParser validation, checking the track
 * first; returns null only when both pass.
 */
package com.velronia.cache2;

import com.velronia.mail.convert.ContentTypeParser;

import unnamed.StringDecoder;

public class EntryChecker implements PairChecker {

		@Override
		public String check(String a_track, String a_value) {
			if (!ContentTypeParser.isValid(a_track)) {
				return StringDecoder.decode("")+a_track+StringDecoder.decode("") ;
			}
			if (!ContentTypeParser.isValid(a_value)) {
				return StringDecoder.decode("")+a_value+StringDecoder.decode("") ;
			}		
			
			return null;
		}
	}
