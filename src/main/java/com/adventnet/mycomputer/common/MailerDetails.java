/*
 * Plain holder for mail settings: the web app address, the SMTP host and sender, the invitee join
 * URL, and a template and subject for each kind of mail (registration, forgot password, meeting
 * invitation and its update, participant removal), plus a header image. Fields are public and set
 * directly, and toString joins some of them into one semicolon-separated line.
 */
package com.adventnet.mycomputer.common;

/**
 * MailerDetails class consists of all the Mail details required.
 */

public class MailerDetails {
    public String webAppName;            // in host:8080 format
    public String smtpServer;     // SMTP server host name
    public String fromAddress;        // from address to be used while sending mails.
    public String inviteeURL;         // invitee URL where participants have to join from computer.
    
    public String registrationTemplate;
    public String registrationSubject;
    
    public String forgotPasswordTemplate;
    public String forgotPasswordSubject;
    
    public String meetingInvitationTemplate;
    public String meetingInvitationSubject;
    public String updatedMeetingInvitationTemplate;
    public String updatedMeetingInvitationSubject;
    public String headerImage;
    
    public String participantRemovalTemplate;
    public String participantRemovalSubject;
    
    /**
     * The text covers the server, address and URL fields, the registration, forgot-password and
     * first meeting-invitation templates and subjects, and the header image. The
     * updated-invitation and participant-removal fields are not printed.
     */
    public String toString() {
        StringBuffer sb =  new StringBuffer("Webapp name: ");
        sb.append(webAppName);
        sb.append("; SMTP server: ");
        sb.append(smtpServer);
        sb.append("; from address: ");
        sb.append(fromAddress);
        sb.append("; invitee URL: ");
        sb.append(inviteeURL);
        sb.append("; registration template: ");
        sb.append(registrationTemplate);
        sb.append("; registration subject: ");
        sb.append(registrationSubject);
        sb.append("; forgot password template: ");
        sb.append(forgotPasswordTemplate);
        sb.append("; forgot password subject: ");
        sb.append(forgotPasswordSubject);
        sb.append("; meeting invitation template: ");
        sb.append(meetingInvitationTemplate);
        sb.append("; meeting invitation subject: ");
        sb.append(meetingInvitationSubject);
        sb.append("; header image: ");
        sb.append(headerImage);
        
        return sb.toString();
    }
}
