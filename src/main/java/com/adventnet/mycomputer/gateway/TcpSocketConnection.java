/*
 * Wraps an accepted TCP socket as a SocketUtility that reads text command lines and fixed-length
 * binary blocks from one input stream, and writes strings or bytes to the output stream. All reads
 * share readBuffer. readLine may pull in more bytes than one line, and it keeps the excess as
 * leftover through unreadIndex and bytesRemaining. readImage and readBytes drain that leftover
 * before they read the stream directly. The ignoreInitialSlashN flag carries a CR that ended one
 * read over to the next, so a CR LF pair split between two reads still ends only one line.
 */
package com.adventnet.mycomputer.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TcpSocketConnection implements SocketUtility {
    private static final int SO_LINGER_TIMEOUT = 1; //seconds

    private Socket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    
    private long sysId = 0;
    private int viewerId = 0;

    private Logger logger = null;

    /**
     * Filled by readLine's stream reads. After readLine returns, the bytes from unreadIndex up to
     * unreadIndex + bytesRemaining are leftover input, and each read method consumes them before
     * touching the stream.
     */
    private byte[] readBuffer = new byte[MAX_COMMAND_LENGTH];

    private int unreadIndex = 0;
    private int bytesRemaining;

    /**
     * Set when a line ended with a CR that was the last byte available, so a LF arriving first in
     * the next data belongs to that line ending. While it is set, no leftover remains.
     */
    private boolean ignoreInitialSlashN;
    
    private String clientIpAddress;

    public TcpSocketConnection(Socket socket, Logger logger, boolean isFlash) throws IOException {
        this.socket = socket;
        this.logger = logger;
        
        // Cached at construction, so getClientIpAddress still answers after the socket is closed.
        clientIpAddress = socket.getInetAddress().getHostAddress();
        
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        
        // Linger is on with a one-second timeout, so close() waits at most that long for unsent
        // output to be delivered.
        this.socket.setSoLinger(true, SO_LINGER_TIMEOUT);
    }

    /**
     * Reads a single line. Lines end with Carriage Return(CR ('\r', 0x0d, 13)), Line Feed(LF ('\n', 0x0a, 10))
     * or CR followed by LF.
     * @return String the line read, without the line terminator.
     * @throws IOException if the stream has been closed or an I/O error occurs.
    */

    public String readLine() throws IOException {
        // Each byte is appended as one char. The terminator is never part of the result, and a
        // terminator found first yields an empty string.
        StringBuffer dataBuffer = new StringBuffer();
        int bytesReceived = 0;
        int bytesProcessed = 0;

        //This code is to handle if any data is unread in readBuffer.
        while(bytesRemaining != 0) {
            // Leftover from an earlier read is scanned first: LF ends the line, CR ends it and
            // also consumes a LF right after it, and zero bytes are dropped. If the leftover runs
            // out without a terminator, its characters stay in dataBuffer and the line continues
            // from the stream.
            if(10 == readBuffer[unreadIndex]) {
                ++unreadIndex;
                --bytesRemaining;
                return dataBuffer.toString();
            }
            else if(13 == readBuffer[unreadIndex]) {
                ++unreadIndex;
                --bytesRemaining;
                if(0 != bytesRemaining) {
                    if(10 == readBuffer[unreadIndex]) {
                        ++unreadIndex;
                        --bytesRemaining;
                    }
                }
                else {
                    // The CR was the last leftover byte, so its LF partner may still come as the
                    // first byte of the next read.
                    ignoreInitialSlashN = true;
                }
                return dataBuffer.toString();
            }
            else if(0 == readBuffer[unreadIndex]) {
                ++unreadIndex;
                --bytesRemaining;
            }
            else {
                dataBuffer.append((char)readBuffer[unreadIndex++]);
                --bytesRemaining;
            }
        }
        // Each stream read overwrites readBuffer from index 0. Characters already appended to
        // dataBuffer are kept, so one line can span many reads.
        while(true) {
            bytesReceived = inputStream.read(readBuffer);
            // End of stream is reported as IOException, so readLine never returns null.
            if(-1 == bytesReceived) {
                /*The end of the stream has been reached */
                throw(new IOException("InputStream is closed"));
            }
            if(bytesReceived > 0) {
                bytesProcessed = 0;
                // A LF is dropped only when it is the very first byte of this read, which
                // completes a CR LF pair split across reads. The flag is cleared either way.
                if(ignoreInitialSlashN) {
                    if(10 == readBuffer[0]) {
                        ++bytesProcessed;
                        logger.log(Level.FINEST, "Ignored '\\n' in the beginning of readBuffer!");
                    }
                    ignoreInitialSlashN = false;
                }
                while(bytesProcessed < bytesReceived) {
                    // A lone LF ends the line, and control falls through to the leftover
                    // bookkeeping below and then returns.
                    if(10 == readBuffer[bytesProcessed]) {
                        ++bytesProcessed;
                    }
                    else {
                        if(13 == readBuffer[bytesProcessed]) {
                            ++bytesProcessed;
                            if(bytesProcessed < bytesReceived) {
                                if(10 == readBuffer[bytesProcessed]) {
                                    ++bytesProcessed;
                                }
                            }
                            else {
                                // The CR was the last byte received, so its possible LF partner
                                // has not arrived yet.
                                ignoreInitialSlashN = true;
                            }
                        }
                        else {
                            dataBuffer.append((char)readBuffer[bytesProcessed]);
                            ++bytesProcessed;
                            continue;
                        }
                    }
                    // Anything after the terminator becomes leftover. Example: a 6-byte read of
                    // "AB\r\nCD" returns "AB" and leaves unreadIndex 4 and bytesRemaining 2.
                    if(bytesProcessed < bytesReceived) {
                        bytesRemaining = (bytesReceived - bytesProcessed);
                        unreadIndex = bytesProcessed;
                    }
                    else {
                        /* Reset readBuffer */
                        unreadIndex = 0;
                        bytesRemaining = 0;
                    }
                    return dataBuffer.toString();
                }   /* End while(bytesProcessed < bytesReceived) */
            }   /* End if(bytesReceived > 0) */
        } /* end while(true) */
    }
    
    /**
     * The last line ended with CR at the end of a read: drops the LF that may begin
     * the data that follows, and keeps any other byte for the next read.
     */
    private void skipPendingSlashN() throws IOException {
        // The flag is only set when no leftover remains, so storing into readBuffer[0] here cannot
        // overwrite unread data.
        if(ignoreInitialSlashN) {
            ignoreInitialSlashN = false;
            // Blocks until one byte arrives. On end of stream (-1) nothing is kept, and the next
            // read reports the end.
            int firstByte = inputStream.read();
            if(10 != firstByte && -1 != firstByte) {
                readBuffer[0] = (byte)firstByte;
                unreadIndex = 0;
                bytesRemaining = 1;
            }
        }
    }

    public void readImage(byte[] imageBuffer) throws IOException  {
        int bytesToBeRead = 0;
        int offset = 0;
        int bytesReceived = 0;

        // Must run before the leftover check, because it may itself create one byte of leftover.
        skipPendingSlashN();
        if(0 == bytesRemaining) {
                bytesToBeRead = imageBuffer.length;
        }
        else {
            logger.log(Level.FINEST, "Image data available with header for sysId - "+getSysId());
                // Leftover is copied first. Example: 10 leftover bytes and a 100-byte buffer give
                // offset 10 and 90 bytes still to read. 10 leftover bytes and a 4-byte buffer give
                // 4 copied, 6 still left over and 0 to read.
                offset = Math.min(bytesRemaining, imageBuffer.length);
                System.arraycopy(readBuffer,unreadIndex,imageBuffer,0,offset);
                bytesToBeRead = imageBuffer.length - offset;
                bytesRemaining = bytesRemaining - offset;
                /* Reset readBuffer */
                unreadIndex = (0 == bytesRemaining) ? 0 : unreadIndex + offset;
        }

        while(true) {
            // With bytesToBeRead at 0 the read returns 0 and the method returns at once. Otherwise
            // the read blocks until some data arrives.
            bytesReceived = inputStream.read(imageBuffer, offset, bytesToBeRead);
            if(-1 == bytesReceived) {
                /*The end of the stream has been reached */
                throw(new IOException("Image could not be read fully"));
            }
            if(bytesReceived >= bytesToBeRead) {
                return;
            }
            else {
                // A read may return fewer bytes than asked, so the loop keeps filling from the new
                // offset until the buffer is full.
                offset = offset + bytesReceived;
                bytesToBeRead = (imageBuffer.length - offset);
            }
        }
    }

    /**
     * Same contract as readImage: it fills the whole buffer from leftover first and then from the
     * stream, blocking until full or throwing IOException at end of stream.
     */
    public void readBytes(byte[] imageBuffer) throws IOException  {
        int bytesToBeRead = 0;
        int offset = 0;
        int bytesReceived = 0;

        skipPendingSlashN();
        logger.log(Level.FINEST, "imageBuffer.length -> "+imageBuffer.length+"unreadIndex "+unreadIndex+" bytesRemaining "+bytesRemaining);
        if(0 == bytesRemaining) {
                bytesToBeRead = imageBuffer.length;
        }
        else {
            logger.log(Level.FINEST, "Image data available with header!");
            // The leftover alone covers the request, so the rest stays buffered and the stream is
            // not read.
            if(imageBuffer.length < bytesRemaining) {
                System.arraycopy(readBuffer,unreadIndex,imageBuffer,0,imageBuffer.length);
                bytesRemaining = bytesRemaining - imageBuffer.length;
                unreadIndex = unreadIndex + imageBuffer.length;
                return;
            }
            else {
                System.arraycopy(readBuffer,unreadIndex,imageBuffer,0,bytesRemaining);
            }
            bytesToBeRead = imageBuffer.length - bytesRemaining;
            offset = bytesRemaining;
            bytesRemaining = 0;
            /* Reset readBuffer */
            unreadIndex = 0;
        }

        while(true) {
            bytesReceived = inputStream.read(imageBuffer, offset, bytesToBeRead);
            if(-1 == bytesReceived) {
                /*The end of the stream has been reached */
                throw(new IOException("Image could not be read fully"));
            }
            if(bytesReceived >= bytesToBeRead) {
                return;
            }
            else {
                offset = offset + bytesReceived;
                bytesToBeRead = (imageBuffer.length - offset);
            }
        }
    }

    public void send(String s) throws IOException {
        byte[] buffer = null;
        // Null or empty strings are ignored, with nothing written or flushed.
        if((null == s) || (0 == s.length())) {
	        return;
	    }
        // Characters outside ASCII become '?' through String.getBytes's replacement.
        buffer = s.getBytes("ASCII");
        outputStream.write(buffer);
        // Flushed after every write so each message leaves at once.
        outputStream.flush();
    }

    public void send(byte[] b) throws IOException {
        if((null == b) || (0 == b.length)) {
	        return;
	    }
        outputStream.write(b);
        outputStream.flush();
    }
    
    public String getClientIpAddress(){
    	return clientIpAddress;
    }

    /**
     * Closing is best-effort: any exception is logged and not rethrown, and an already closed
     * socket is only logged.
     */
    public void cleanUpSocket() {
        logger.info("TCPSocketConnection - Closing Socket");
        try {
        	if(!socket.isClosed()){
        		socket.close();
        	}
        	else {
        		logger.info("TCPSocketConnection - Socket Already closed");
        	}
        	
		}
		catch (Exception ex) {
			logger.severe("TCPSocketConnection - Exception while closing the socket - "+ex);
		}
    }
    
    @Override
	public void notifyOnSocketClose() {
	}
    
    @Override
    public void setSysId(long sysId){
    	this.sysId = sysId;
    }
    
    public void setViewerId(int viewerId){
    	this.viewerId = viewerId;
    }
    
    public long getSysId(){
    	return this.sysId;
    }
}
