/*
 * Checks how a language code picks the texts. Util maps a code to a language name, and an unknown
 * or null code falls back to ENGLISH. LanguageBundler loads the matching bundle and returns the
 * English texts for an unknown name too, both as a resource bundle and as JSON.
 */
package com.adventnet.meetings.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mycomputer.common.Util;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LanguageBundlerTest {

	@Test
	void languageCodeDecidesTheTexts() {
		assertEquals("FRENCH", Util.getLanguageFromLangCode("fr"));
		assertEquals("ENGLISH", Util.getLanguageFromLangCode("xx"));
		assertEquals("ENGLISH", Util.getLanguageFromLangCode(null));

		LanguageBundler bundler = new LanguageBundler();
		assertEquals("La session a commencé.", bundler.loadBundle(Util.getLanguageFromLangCode("fr")).getString("session.started"));
		assertEquals("The session has started.", bundler.loadBundle(Util.getLanguageFromLangCode(null)).getString("session.started"));
		assertEquals("The session has started.", bundler.loadBundle("KLINGON").getString("session.started"));
	}

	@Test
	void jsBundleComesAsJson() {
		JSONObject json = new JSONObject(new LanguageBundler().getBundleAsJson("FRENCH"));
		// The French JavaScript bundle holds exactly five keys, so adding or removing a key there
		// must change this count.
		assertEquals(5, json.length());
		assertEquals("La session est terminée.", json.getString("session.ended"));
		assertEquals("The session has ended.", new JSONObject(new LanguageBundler().getBundleAsJson("KLINGON")).getString("session.ended"));
	}
}
