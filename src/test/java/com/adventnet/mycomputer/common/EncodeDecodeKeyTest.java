/*
 * Checks meeting-key encoding: a sysID plus a random ID encodes to nine characters that decode
 * back to the sysID, a fixed pair always gives the same key, and random IDs stay five-digit.
 */
package com.adventnet.mycomputer.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EncodeDecodeKeyTest {

	@Test
	void encodedKeyDecodesBackToTheSysId() {
		String key = EncodeDecodeKey.getEncodedMeetingKey("1001", EncodeDecodeKey.generateRandomID());
		assertEquals(9, key.length());
		assertEquals("1001", EncodeDecodeKey.getDecodedMeetingKey(key));
		assertEquals("214010315", EncodeDecodeKey.getEncodedMeetingKey("1001", "12345"));
		assertEquals(Arrays.asList("1001", "12345"), EncodeDecodeKey.splitMeetingKey("214010315"));
	}

	@Test
	void randomIdsSpanAllFiveDigitNumbers() {
		boolean above90000 = false;
		for (int i = 0; i < 2000; i++) {
			int id = Integer.parseInt(EncodeDecodeKey.generateRandomID());
			assertTrue(id >= 10000 && id <= 99999, String.valueOf(id));
			// Records whether any draw is above 90000 and does not end in zero; the test fails if
			// none of the 2000 draws does.
			above90000 |= id > 90000 && id % 10 != 0;
		}
		assertTrue(above90000, "no ID above 90000 but multiples of ten");
	}
}
