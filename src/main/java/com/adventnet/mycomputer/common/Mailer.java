package com.adventnet.mycomputer.common;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * This class provides methods to set and send mails.
 */

public class Mailer {
    
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private String smtpServerName;
    private String fromAddress;
    private boolean bccSender = false;
    private String toAddresses;
    private String ccAddresses;
    private String bccAddresses;
    private String replyToAddresses;
    private String subject;
    private String language;
    private String mailerID = "Mailer utility";
    private boolean debug = false;
    private Map imageMap = new HashMap();
    
    
    
    /**
     * Sets The SmtpServerName
     *
     * @param smtpServerName - takes smtpServerName as parameter
     */
    public void setSmtpServerName(String smtpServerName) {
        this.smtpServerName = smtpServerName;
    }
    
    /**
     * Method to get SmtpServerName
     *
     * @return  - returns Stmp server name
     */
    public String getSmtpServerName() {
        return this.smtpServerName;
    }
    
    /**
     *method to set from Addres
     *
     * @param fromAddress       - takes from address of the sender.
     */
    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }
    
    /**
     *method to get from Address
     *
     *
     * @return      - returns from Address
     */
    public String getFromAddress() {
        return this.fromAddress;
    }
    
    /**
     * Method to set BccSender
     *
     * @param bccSender         - takes bccSender as parameter
     */
    public void setBccSender(boolean bccSender) {
        this.bccSender = bccSender;
    }
    
    /**
     * this method returns bccSender value
     *
     * @return          - return bccSender value
     */
    public boolean getBccSender() {
        return this.bccSender;
    }
    
    /**
     *Method to set to Address
     *
     * @param toAddresses       - takes toAddresses as parameter
     */
    public void setToAddresses(String toAddresses) {
        this.toAddresses = toAddresses;
    }
    
    /**
     * This method returns TOAdresses
     *
     * @return          - returns toAddresses
     */
    public String getToAddresses() {
        return this.toAddresses;
    }
    
    /**
     *This method sets ccAddresses
     *
     *
     * @param ccAddresses       - takes ccAdrresses as paramet
     */
    public void setCcAddresses(String ccAddresses) {
        this.ccAddresses = ccAddresses;
    }
    
    /**
     *
     * This method Returns ccAddresses
     *
     * @return          - returns ccAddresses
     */
    public String getCcAddresses() {
        return this.ccAddresses;
    }
    
    /**
     * Sets bccAddresses
     *
     * @param bccAddresses      - takes bccAddresses as parameter
     */
    public void setBccAddresses(String bccAddresses) {
        this.bccAddresses = bccAddresses;
    }
    
    /**
     * Method to get bccAddresses
     *
     * @return  - returns bccAddresses
     */
    public String getBccAddresses() {
        return this.bccAddresses;
    }
    
    /**
     * This method sets replyToAddresses
     *
     * @param replyToAddresses      - takes replyToAddresses as parameter
     */
    public void setReplyToAddresses(String replyToAddresses) {
        this.replyToAddresses = replyToAddresses;
    }
    
    /**
     *Returns replyToAddresses
     *
     * @return  - returns replyToAddresses
     */
    public String getReplyToAddresses() {
        return replyToAddresses;
    }
    
    /**
     * Sets subject of the mail subject
     *
     * @param subject   - takes subject of the mail as parameter
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }
    
    /**
     * Method to get subject
     *
     * @return          - return subject
     */
    public String getSubject() {
        return subject;
    }
    
    /**
     * sets Setlanguat
     *
     * @param language         - takes language as parameter
     */
    public void setLanguage(String language) {
        this.language = language;
    }
    
    /**
     * Reurns language
     *
     * @return  - returns language
     */
    public String getLanguage() {
        return language;
    }
    
    /**
     * This method sets mailerID
     *
     * @param mailerID  - takes mailerID as parameter
     */
    public void setMailerID(String mailerID) {
        this.mailerID = mailerID;
    }
    
    /**
     *This method returns mailerID
     *
     * @return  - returns mailerID
     */
    public String getMailerID() {
        return mailerID;
    }
    
    /**
     * This method sets debug
     *
     * @param debug   - takes debug as a paramater
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    /**
     * Method to return debug
     *
     * @return  - returns debug
     */
    public boolean getDebug() {
        return debug;
    }
    
    /**
     * method to add image
     *
     * @param imageLocation     - takes image Location as parameter
     */
    public void addImage(String imageLocation) {
        imageMap.put(imageLocation,null);
    }
    
    /**
     *
     * This method sends mail to server
     *
     *
     * @param mailText                  - takes the content of the mail
     * @param imageFileLocation         - takes the location of image file
     * @param imageContentID            - takes the content ID of the image
     *
     * @exception  IOException          - if an I/O problem occurs
     * @exception  AddressException     - if an address problem occurs
     * @exception  MessagingException   - if a problem occurs
     */
    public synchronized void send(String mailText ,   String imageFileLocation , String imageContentID) throws IOException, AddressException, MessagingException{
        /* check if the smtpServer name has been set */
        if(smtpServerName == null)
        {
            throw new IllegalStateException("SMTP server name not set");
        }
        
        // These are the JVM-wide system properties, so setting mail.smtp.host changes them for the
        // whole process. getDefaultInstance returns the one process-wide default Session, built
        // from the properties passed on its first call.
        Properties props = System.getProperties();
        props.setProperty("mail.smtp.host", smtpServerName);
        Session session = Session.getDefaultInstance(props, null);
        session.setDebug(debug);
        
        MimeMessage msg = new MimeMessage(session);
        
        // Japanese uses ISO-2022-JP, a 7-bit encoding, for both subject and body. Other languages
        // get the default charset for the subject and UTF-8 for the body.
        if(language != null && "JAPANESE".equals(language)){
            msg.setSubject(subject, "ISO-2022-JP");
        }
        else{
            msg.setSubject(subject);
        }
        
        // With no from address, setFrom() takes a local address from the session properties or the
        // current user.
        if(fromAddress != null ){
            msg.setFrom(new InternetAddress(fromAddress));
            if(bccSender)
            {
                msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(fromAddress));
            }
        }
        else
        {
            msg.setFrom();
        }
        
        if (toAddresses != null)
        {
            // InternetAddress.parse accepts a comma-separated list and throws AddressException on
            // malformed input.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddresses));
        }
        
        if (ccAddresses != null)
        {
            msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccAddresses));
        }
        
        if (bccAddresses != null)
        {
            msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccAddresses));
        }
        
        if ( replyToAddresses != null)
        {
            msg.setReplyTo( InternetAddress.parse( replyToAddresses ) );
        }
        
        MimeMultipart mp = new MimeMultipart();
        
        
        // The plain-text path runs only when both image arguments are null. Otherwise both are
        // expected to be set.
        if (imageFileLocation == null && imageContentID == null){
            MimeBodyPart mbp = new MimeBodyPart();
            mbp.setText(mailText, (language != null && "JAPANESE".equals(language)) ? "ISO-2022-JP" : "UTF-8");
            mp.addBodyPart(mbp);
            
        }
        else{
            // multipart/related lets the HTML part refer to the inline image as
            // cid:<imageContentID>.
            mp.setSubType("related");
            MimeBodyPart mbp1 = new MimeBodyPart();
            if(language != null && "JAPANESE".equals(language)){
                mbp1.setContent(mailText, "text/html;charset=ISO-2022-JP");
                
                // ISO-2022-JP output is already 7-bit and needs no further transfer encoding.
                // UTF-8 HTML is base64 encoded so that non-ASCII bytes pass intact.
                mbp1.addHeader("Content-Transfer-Encoding", "7bit");
            }
            else{
                mbp1.setContent(mailText, "text/html;charset=UTF-8");
                
                mbp1.addHeader("Content-Transfer-Encoding", "base64");
            }
            
            mp.addBodyPart(mbp1);
            
            MimeBodyPart mbp2 = new MimeBodyPart();
            FileDataSource fds = new FileDataSource(imageFileLocation);
            mbp2.setFileName(fds.getName());
            mbp2.setDataHandler(new DataHandler(fds));
            // MIME requires the Content-ID in angle brackets. The cid: reference in the HTML uses
            // the same ID without them.
            mbp2.setHeader( "Content-ID", "<" + imageContentID + ">" );
            mbp2.setDisposition( "inline" );
            mp.addBodyPart(mbp2);
        }
        msg.setContent(mp);
        msg.setSentDate(new Date());
        Transport.send(msg);
    }
}
