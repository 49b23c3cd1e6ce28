/*
 * Checked exception whose message is built from a localized message key and its parameters. The
 * second constructor appends detail strings to that header, each on a new line indented six
 * spaces. getMessage and getLocalizedMessage return the same text.
 */
package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.util.LocalizedMessage;

import java.util.Iterator;
import java.util.List;

public class SBHModelException extends Exception {
	
    /**
     * Empty strings are the defaults.
     */
    private String localizedMessage = "";
	private String message = "";
    private String messageName = "";
    /**
     * Transient, so it is not serialized. It is also not passed to the superclass, so getCause
     * gives null; callers read it through getWrappedException.
     */
    private transient Exception wrappedException = null;

    /**
     * Constructor - Instantiates an exception in the model.
     * 
     * @param messageKey 			the i18n message key
     * 
     * @param wrappedException 		the original exception encountered
     */
    public SBHModelException(String messageKey, Object[] params, Exception wrappedException) {
		LocalizedMessage msg = new LocalizedMessage(messageKey, params);
        message = msg.getMessage();
        localizedMessage = msg.getMessage();
        this.messageName = messageKey;
        this.wrappedException = wrappedException;
    }
    
    /**
     * Constructor - Instantiates an exception in the model.
     * 
     * @param messages				a list of localized messages (strings) to display
     * 
     * @param messageKey			the localized message for the header of the error
     */
    public SBHModelException(List messages, String messageKey, Object[] params) {
    	// Header for the detail lines; the wrapped exception stays null here.
    	LocalizedMessage msg = new LocalizedMessage(messageKey, params);
        message = msg.getMessage();
        localizedMessage = msg.getMessage();
        this.messageName = messageKey;
        // Header X with messages a and b gives "X\n      a\n      b". Every element must be a
        // String.
        Iterator it = messages.iterator();
        while (it.hasNext()) {
        	String singleMessage = (String) it.next();
            message = new StringBuffer().append(message).append("\n      ").append(singleMessage).toString();
            localizedMessage = new StringBuffer().append(localizedMessage).append("\n      ").append(singleMessage).toString();
        }
    }

    /**
     * Get localized message for the exception
     * @return A String containing the localized message. 
     */
    public String getLocalizedMessage() {
    	// Returns the stored text rather than the superclass's.
    	return this.localizedMessage;
    }
    
    /**
     * Returns string version of this class.
     * @return String containing the english version of the message 
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Gets the message name. 
     * @return String containing this exception's messageName
     */
    public String getMessageName() {
        return this.messageName;
    }

    /**
     * Gets the wrapped exception.  
     * @return Exception the wrapped exception, or <b>null</b> if one is not available
     */
    public Exception getWrappedException() {
        return this.wrappedException;
    }
}
