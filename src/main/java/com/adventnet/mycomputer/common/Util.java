/*
 * Static helpers: an HTTP probe that reports whether a gateway host is up, a lookup of the local
 * machine's IP address, creation of a chat through WebMessanger, and a mapping from two- or
 * three-letter language codes to the upper-case names LanguageBundler accepts. The methods share
 * no state apart from the logger and can be called in any order.
 */
package com.adventnet.mycomputer.common;

import com.adventnet.wms.api.WebMessanger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util class which consists of general utility methods.
*/

public class Util {
    
    private static Logger logger = Logger.getLogger(Util.class.getName());
    
    /**
     *This method checks the Gateway Agent status
     *
     *
     * @param gatewayName       - takes the Gateway host as parameter
     *
     * @return                  - returns a boolean based on Gateway Agent status
     *
     */
    
    public static boolean isGatewayAlive(String gatewayName) {
        HttpURLConnection connect = null;
        try {
            URL url = new URL("http://" + gatewayName + "/login/isgatewayalive.jsp");
            connect = (HttpURLConnection)url.openConnection();
            // Reading the message or the code opens the connection and sends the request. An
            // unreachable host surfaces here as an IOException, which makes the method return
            // false.
            String response = connect.getResponseMessage();
            int responseCode = connect.getResponseCode();
            logger.log(Level.FINE, "response >> "+ response);
            logger.log(Level.FINE, "response code >> "+ responseCode);
            // Only status codes of 400 and above count as down, so 2xx and 3xx responses lead to
            // true.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                logger.log(Level.SEVERE, "Util.isGatewayAlive -> returning false");
                return false;
            }
        }catch (IOException ioe) {
            ioe.printStackTrace();
            logger.log(Level.SEVERE, "Util.isGatewayAlive -> returning false"); 
            return false;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs on every exit path, including the early returns above, so an opened connection
            // is released.
            if(connect != null) {
                connect.disconnect();
            }
        }
        logger.log(Level.SEVERE,"Util.isGatewayAlive -> returning true");
        return true;
    }
    
    /**
     *This method gets the local host address
     *
     *
     * @return   - returns the local host address
     *
     */
    
    public static String getHostName() {
        logger.log(Level.FINE,"Inside Util.getHostName-----");
        String GatewayName = null;
        try {
            // getHostAddress gives the numeric IP text, not a name. If the lookup fails, the
            // exception is printed and null is returned.
            GatewayName = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.SEVERE,"returning Util.getHostName --> GatewayName >> "+GatewayName);
        return GatewayName;
    }
    
    //Creates a chat owned by the given user and returns its id.
    public static long createChat(String userName, String topic)throws Exception{
        Hashtable details=new Hashtable();
        details.put("creator",userName);
        details.put("recipants",userName);
        details.put("title",topic);
        details.put("type","1");
        details.put("config","7");
        System.out.println("GS --> owner="+userName);
        
        Hashtable chat= WebMessanger.createChat(details);
        // The chid value of the returned table is parsed as a long. If it is missing or not
        // numeric, Long.parseLong throws NumberFormatException to the caller.
        return Long.parseLong((String)chat.get("chid"));
    }
    
    /**
     * Matching is case-sensitive and accepts both the three-letter and two-letter code; for
     * example, deu or de gives GERMAN, while null, en, DE or any unlisted code yields ENGLISH.
     * Hebrew uses the code iw, the same one in LanguageBundler's table.
     */
    public static String getLanguageFromLangCode(String langCode) {
        String lang="ENGLISH";
    	if (langCode != null) {	
	    	if(langCode.equals("jpn") || langCode.equals("ja"))
	    		lang="JAPANESE";
	    	else if(langCode.equals("ara") || langCode.equals("ar"))
	    		lang="ARABIC";
	    	else if(langCode.equals("rus") || langCode.equals("ru"))
	    		lang="RUSSIAN";
	    	else if(langCode.equals("fra") || langCode.equals("fr"))
	    		lang="FRENCH";
	   	else if(langCode.equals("ces") || langCode.equals("cs"))
			lang="CZECH";
	   	else if(langCode.equals("dan") || langCode.equals("da"))
	    		lang="DANISH";
	   	else if(langCode.equals("deu") || langCode.equals("de"))
	   		lang="GERMAN";
	   	else if(langCode.equals("nld") || langCode.equals("nl"))
	   		lang="DUTCH";
	   	else if(langCode.equals("ita") || langCode.equals("it"))
	   		lang="ITALIAN";
			else if(langCode.equals("heb") || langCode.equals("iw"))
				lang="HEBREW";
	   	else if(langCode.equals("pol") || langCode.equals("pl"))
	   		lang="POLISH";
	   	else if(langCode.equals("por") || langCode.equals("pt"))
	   		lang="PORTUGUESE";
	   	else if(langCode.equals("spa") || langCode.equals("es"))
	   		lang="SPANISH";
	   	else if(langCode.equals("swe") || langCode.equals("sv"))
	   		lang="SWEDISH";
    	}    
    	return lang;
    }
}
