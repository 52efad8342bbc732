package com.adventnet.mycomputer.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
