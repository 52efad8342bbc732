/*
 * Turns an upper-case language name such as GERMAN into a Locale and loads the matching
 * ResourceBundle, either as a bundle or as a JSON string of its key/value pairs. Both methods
 * repeat the same parallel tables: the name's index picks the language code from row 0 and the
 * country code from row 1, and unknown names fall back to Locale.US.
 */
package com.adventnet.meetings.i18n;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class LanguageBundler{
    public ResourceBundle loadBundle( String language) {
    	Locale currentLocale = Locale.US;
    	
    	String[] supportedLanguages = { "ENGLISH",  "JAPANESE", "ARABIC", "RUSSIAN", "FRENCH", "CZECH", "DANISH", "GERMAN", "HEBREW", "ITALIAN", "POLISH", "PORTUGUESE", "SPANISH", "SWEDISH", "DUTCH"};
		// Row 0 holds language codes and row 1 holds country codes, and each column must line up
		// with supportedLanguages, so a new entry goes into all three at the same index. For
		// example, GERMAN is index 7, which gives Locale de_DE.
		String[][] correspondingCountryNames = {{"en", "ja", "ar", "ru", "fr", "cs", "da", "de", "iw", "it", "pl", "pt", "es", "sv", "nl"}, {"US", "JP", "EG", "RU", "FR", "CZ", "DK", "DE", "IL", "IT", "PL", "BR", "ES", "SE", "AW" }};
		for (int i = 0; i < supportedLanguages.length; i++) {
			System.out.println("#####Language: " +  supportedLanguages[i] + "\nlanguage : " + language);
		    // Matching is exact and case-sensitive, and a null language throws
		    // NullPointerException here.
		    if(language.equals(supportedLanguages[i])) {
		    	System.out.println("\n#####language found");
			String lang = correspondingCountryNames[0][i] ;
			String country = correspondingCountryNames[1][i];
			currentLocale = new Locale(lang, country);
			break;
		    }
		}

        ResourceBundle messages = ResourceBundle.getBundle("resources/MessagesBundle", currentLocale);
	System.out.println("#####MESSAGE : " + messages);
        return messages;
    }

		public String getBundleAsJson(String language){
			try{
				Locale currentLocale = Locale.US;
	    	String[] supportedLanguages = { "ENGLISH",  "JAPANESE", "ARABIC", "RUSSIAN", "FRENCH", "CZECH", "DANISH", "GERMAN", "HEBREW", "ITALIAN", "POLISH", "PORTUGUESE", "SPANISH", "SWEDISH", "DUTCH"};
				String[][] correspondingCountryNames = {{"en", "ja", "ar", "ru", "fr", "cs", "da", "de", "iw", "it", "pl", "pt", "es", "sv", "nl"}, {"US", "JP", "EG", "RU", "FR", "CZ", "DK", "DE", "IL", "IT", "PL", "BR", "ES", "SE", "AW" }};
				for (int i = 0; i < supportedLanguages.length; i++) {
				    if(language.equals(supportedLanguages[i])) {
						String lang = correspondingCountryNames[0][i] ;
						String country = correspondingCountryNames[1][i];
						currentLocale = new Locale(lang, country);
				    }
			}

        ResourceBundle rb = ResourceBundle.getBundle("resources/js/MessagesBundle", currentLocale);
				Enumeration keys = rb.getKeys();
				JSONObject i18nKeys = new JSONObject();
				while( keys.hasMoreElements() ) {
					String key = (String)keys.nextElement();
					String value = rb.getString(key);
					i18nKeys.put(key, value);
				}
				return i18nKeys.toString();
			}catch(Exception e){
				System.out.println("JSMessage Error..."+e);
				e.printStackTrace();
			}
				return null;
		}

 }
