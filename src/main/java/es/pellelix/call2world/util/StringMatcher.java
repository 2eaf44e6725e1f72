/*
 * Tests whether key appears as a contiguous, case-sensitive run of characters in contact, using a
 * simple scan that backs up after a partial match.
 */
package es.pellelix.call2world.util;

public class StringMatcher {
	public static boolean match(String contact, String key){
		
		boolean bResult = false;
		// Null on either side gives false; an empty key skips the loop and matches any non-null
		// contact.
		if(contact == null || key == null){
			return bResult;
		}
		
		if(key.length() > contact.length()){
			return bResult;
		}
		
		int iContactValue = 0; 
		int iKeyValue = 0;
		
		while(iContactValue < contact.length() && iKeyValue < key.length()){
			if(isKorean(contact.charAt(iContactValue)) && isInitialSound(key.charAt(iKeyValue))){
			}else if(key.charAt(iKeyValue) == contact.charAt(iContactValue)){
				iKeyValue ++;
				iContactValue ++;
			}else if(iKeyValue > 0){
				// A partial run failed: start again one char after where it began.
				iContactValue = iContactValue - iKeyValue + 1;
				iKeyValue = 0;
			}else{
				iContactValue ++;
			}
		}
		
		// For contact "aab" and key "ab", the second 'a' fails against 'b', the scan restarts at
		// index 1, and the key index then reaches 2.
		if(iKeyValue == key.length()){
			bResult = true;
		}
		
		return bResult;
	}
	
	private static boolean isInitialSound(char c){
		return false;
	}
	
	private static boolean isKorean(char c){
		return false;
	}
}
