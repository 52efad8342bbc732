/*
 * Plain stand-in for Desktop Central's RDSUtil (com.adventnet.sym.server.tools), the host
 * program that is not rebuilt here: it counts each tracked parameter in memory.
 */
package com.adventnet.sym.server.tools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSUtil {
    private static final Logger LOGGER = Logger.getLogger(RDSUtil.class.getName());
    private static final Map<String, Integer> TRACK_PARAMS = new ConcurrentHashMap<String, Integer>();

    public static void incrementMETrackParamValues(String paramName) {
        int count = TRACK_PARAMS.merge(paramName, 1, Integer::sum);
        LOGGER.log(Level.FINE, "Track parameter " + paramName + " is now " + count);
    }
}
