package com.adventnet.mycomputer.gateway;

/**
 * ClipboardData holds the clipboard content last sent to an HTML5 viewer and its type.
 */
public class ClipboardData {
	private String clipboardDataType;
	private byte[] clipboardData;

	/**
	 * Keeps the caller's array reference as given, so later changes to that array show through
	 * here.
	 */
	public ClipboardData(String clipboardDataType, byte[] clipboardData) {
		this.clipboardDataType = clipboardDataType;
		this.clipboardData = clipboardData;
	}

	public void setClipboardDataType(String clipboardDataType) {
		this.clipboardDataType = clipboardDataType;
	}

	public void setClipboardData(byte[] clipboardData) {
		this.clipboardData = clipboardData;
	}
}
