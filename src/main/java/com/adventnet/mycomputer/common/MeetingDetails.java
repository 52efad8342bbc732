/*
 * Plain holder for one meeting's data: topic and agenda, the creator's and presenter's names and
 * email IDs, start time, time zone, language and meeting key. Fields are public and set directly,
 * and toString prints every field as label-value pairs separated by semicolons.
 */
package com.adventnet.mycomputer.common;

/**
 * MeetingDetails class consists of Meeting details which are used in Mailing .
 */

public class MeetingDetails {
    public String topic;
    public String agenda;
    
    public String creatorFirstName;
    public String creatorEmailID;
    public String presenterFirstName;
    public String presenterEmailID;
    
    /**
     * A raw long whose unit and epoch this class does not fix, so they must be agreed with the
     * code that fills and reads it.
     */
    public long startTime;
    public String timeZone;
    public String language;
    public String meetingKey;
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer("Topic: ");
        sb.append(topic + "; ");
        sb.append("agenda: ");
        sb.append(agenda  + "; ");
        sb.append("creatorEmailID: ");
        sb.append(creatorEmailID  + "; ");
        sb.append("creatorFirstName");
        sb.append(creatorFirstName  + "; ");
        sb.append("presenter email: ");
        sb.append(presenterEmailID  + "; ");
        sb.append("presenter's first name : ");
        sb.append(presenterFirstName  + "; ");
        sb.append("start time: ");
        sb.append(startTime  + "; ");
        sb.append("time Zone :");
        sb.append(timeZone  + "; ");
        sb.append("language :");
        sb.append(language  + "; ");
        sb.append("meeting key: ");
        sb.append(meetingKey);
        
        return sb.toString();
    }
}
