package com.adventnet.mycomputer.common;

/**
 * ClientDetails class contains the attributes of a client and associated utility methods
 * which are used in the session class.
 */

public class ClientDetails{
    
    public long accountID;
    public long systemID;
    public String displayName;
    public String ipAddress;
    public String email;
    public String role;
    public String status;
    
    /**
     * Unset ids print as 0 and unset strings as "null". Each pair is separated by "; " with none
     * after the last.
     */
    public String toString()
    {
        return "ACCOUNT_ID: "+this.accountID+"; SYS_ID: "+this.systemID+"; DISPLAY_NAME: "+this.displayName+"; IP: "+this.ipAddress+"; EMAIL: "+this.email+"; ROLE: "+this.role+"; STATUS: "+this.status;
    } 
}
