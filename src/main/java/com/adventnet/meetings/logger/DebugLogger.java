package com.adventnet.meetings.logger;

/**
 * DebugLogger names the logger that gateway debug messages are written to.
 */
public class DebugLogger {
}
