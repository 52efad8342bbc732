package com.adventnet.mycomputer.gateway;

import java.io.IOException;

/**
 * This interface handles the socket operations of a client connection.
 * 
 */

public interface SocketUtility
{
    /**
     * Interface fields are implicitly public static final. As a compile-time constant, 100 is
     * copied into each class that reads it, so those classes must be recompiled when it changes.
     */
    public static final int MAX_COMMAND_LENGTH = 100;
    
    /**
     * @param id
     *            -> SysId is set
     */
    public void setSysId(long id);
    
    /**
     * To read a line through the socket and return the line excluded with the
     * character '\n'
     * 
     * @return String containing the read text from the socket
     * @throws IOException -
     *             Exception raised when trying to read data from inputstream
     */
    public String readLine() throws IOException;
    
    /**
     * Method reads the data from the Socket into <byte[] b> till the length of
     * b reached
     * 
     * @param b
     *            -buffer into which data should be stored
     * @throws IOException -
     *             Exception raised when will not be able to read socket data
     */
    public void readImage(byte[] b) throws IOException;
    
    /**
     * To Read bytes from the stream to the buffer
     * 
     * @param b -
     *            Where data should be stored
     * @throws IOException -
     *             When not able to read data from the socket
     */
    public void readBytes(byte[] b) throws IOException;
    
    /**
     * Send the String buf through the socket.
     * 
     * @param buf -
     *            The string which is to be sent through the socket.
     * @throws IOException -
     *             When not able send the data over the socket.
     */
    public void send(String buf) throws IOException;
    
    /**
     * Send the byte[] b through the socket.
     * 
     * @param b -
     *            The byte[] buffer which is to be sent through the socket.
     * @throws IOException -
     *             When not able send the data over the socket.
     */
    public void send(byte[] b) throws IOException;
    
    /**
     * Get the String representation of the Client IP Address
     * connected to the Gateway. 
     * @return String
     */
    public String getClientIpAddress();
    
    /**
     * Cleans the IO Streams used and also closes the socket.
     *  
     */
    public void cleanUpSocket();
    
    /**
     * gets notified when the socket is closed.  
     */
    public void notifyOnSocketClose();
}
