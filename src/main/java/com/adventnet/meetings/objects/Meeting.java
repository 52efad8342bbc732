/*
 * Plain data holder for one meeting row: six string fields, each read and written through its own
 * getter and setter with no checks or conversion. A field stays null until its setter runs, and
 * the status, role, presenter, creator and participants are kept exactly as given, so any parsing
 * of them happens in the code that reads this object.
 */
package com.adventnet.meetings.objects;

/**
 * Meeting class holds the details of a meeting read from the meetings table.
 */
public class Meeting {
    private String meetingKey;
    private String status;
    private String role;
    private String presenter;
    private String creator;
    private String participants;

    public String getMeetingKey() {
        return meetingKey;
    }

    public void setMeetingKey(String meetingKey) {
        this.meetingKey = meetingKey;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getPresenter() {
        return presenter;
    }

    public void setPresenter(String presenter) {
        this.presenter = presenter;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getParticipants() {
        return participants;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }
}
