/*
 * Stand-in for the WMS messaging API (com.adventnet.wms.api.WebMessanger), a server
 * that can't be had here. createChat keeps each chat in memory and returns its
 * details with the new chat's id under "chid".
 */
package com.adventnet.wms.api;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class WebMessanger {
    private static final AtomicLong LAST_CHAT_ID = new AtomicLong();
    private static final Map CHATS = new ConcurrentHashMap();

    public static Hashtable createChat(Hashtable details) {
        Hashtable chat = new Hashtable(details);
        String chatId = String.valueOf(LAST_CHAT_ID.incrementAndGet());
        chat.put("chid", chatId);
        CHATS.put(chatId, chat);
        return chat;
    }
}
