package com.adventnet.meetings.logger;

/**
 * GatewayActionsLogger names the logger that agent and viewer start / exit actions are written to.
 */
public class GatewayActionsLogger {
}
