package com.adventnet.mycomputer.common;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

/**
 * EncodeDecodeKey Utility class consists of methods to manipulate the Meeting Key.
 */


public class EncodeDecodeKey{
    private static Logger logger = Logger.getLogger(EncodeDecodeKey.class.getName());
    /**
     *  This method generates a 5 digit random number.
     *
     * @return        - returns a 5 digit random number
     */
    public static String generateRandomID(){
        Random random = new SecureRandom();
        // The result always lies in 10000..99999. nextDouble is below 1.0, so diff*nextDouble
        // truncates to at most 89999, and adding low gives at most 99999. The value therefore
        // always has five digits, and substring(0, 5) keeps all of it.
        int low=10000;
        int high=99999;
        long diff = high - low+1;
        long myLong = (long)(diff*random.nextDouble());
        myLong += low;
        String randomID=new Integer((int) myLong).toString();
        randomID=randomID.substring(0, 5);
        
       
        return randomID;
    }
    //Generates the encoded Meeting key of Meeting ID using the Random number.
    /**
     * This method encodes the Meeting ID with the Random Number.
     *
     *
     *
     * @param sysID             - takes Meeting ID as the parameter
     * @param randomID          - takes Random number as the parameter
     *
     * @return                  - returns the Encoded Meeting Key
     */
    public static String getEncodedMeetingKey(String sysID, String randomID){
        // Example: sysID "ABC" with randomID "12345" becomes "2A4B13C5". randomID needs at least
        // five characters. The key decodes back to sysID only when sysID has three or more
        // characters, because with two, splitMeetingKey reads index 4 twice.
        int size=sysID.length();
        //Creating a StringBuffer of size[MeetingID]+[RandomID]
        StringBuffer meetingKey=new StringBuffer(size+randomID.length());
        
        //Append System ID to the MeetingKey
        meetingKey.append(sysID);
        //Insert randomkey at various position of the MeetingKey.
        meetingKey.insert(size, randomID.charAt(4));
        meetingKey.insert(size-1, randomID.charAt(2));
        meetingKey.insert(2,randomID.charAt(0));
        meetingKey.insert(1,randomID.charAt(3));
        meetingKey.insert(0,randomID.charAt(1));
        
        
       
        return meetingKey.toString();
    }
    
    //Method to extract Meeting ID from the MeetingKey
    /**
     *This method decodes Meetingkey into Meeting ID.
     *
     * @param meetingKey        - takes Meeging Key as the parameter
     *
     * @return                  - returns the decoded meeting key
     */
    public static String getDecodedMeetingKey(String meetingKey){
        List key=splitMeetingKey(meetingKey);
        String sysID=key.get(0).toString();
        
        
        return sysID;
    }
    /**
     *This method splits Meetingkey into Meeting ID and Random Number.
     *
     * @param meetingKey        - takes Meeging Key as the parameter
     *
     * @return                  - returns the al list consisting of split Meeting key
     */
    public static List splitMeetingKey(String meetingKey){
        StringBuffer keyBuf=new StringBuffer();
        keyBuf.append(meetingKey);
        
        int size=keyBuf.length();
        StringBuffer randomID=new StringBuffer();
        
        // Reads the random digits back in encode order. For "2A4B13C5" the indexes are 4, 0, 5, 2
        // and 7, which gives "12345". A key shorter than five characters throws
        // StringIndexOutOfBoundsException.
        randomID.append(keyBuf.charAt(4));
        randomID.append(keyBuf.charAt(0));
        randomID.append(keyBuf.charAt(size-3));
        randomID.append(keyBuf.charAt(2));
        randomID.append(keyBuf.charAt(size-1));
        
        // Deletes run from the highest index down, so each removal leaves the indexes still to be
        // removed unshifted.
        keyBuf = keyBuf.deleteCharAt(size-1);
        keyBuf = keyBuf.deleteCharAt(size-3);
        keyBuf = keyBuf.deleteCharAt(4);
        keyBuf = keyBuf.deleteCharAt(2);
        keyBuf = keyBuf.deleteCharAt(0);
        
         String sysID=keyBuf.toString();
        
        List key=new ArrayList(2);
        key.add(sysID);
        key.add(randomID.toString());
        return key;
    }
    //Generates a random SessionID.
    /**
     * This method generates a random number used as Session ID.
     *
     *
     * @return        - returns a 9 digit random number
     */
    public static long generateSessionID(){
        Random random = new SecureRandom();
        // As in generateRandomID, the value stays within 100000000..999999999 and always has nine
        // digits.
        int low=100000000;
        int high=999999999;
        long diff = high - low+1;
        long myLong = (long)(diff*random.nextDouble());
        myLong += low;
        String sessionID=new Long(myLong).toString();
        sessionID=sessionID.substring(0, 9);
        return Long.parseLong(sessionID);
        
    }
    
}
