/*
 * Forwards getText, setText, clearBody and toString to the TextMessage held in the inherited
 * _message field. The body lives only in that wrapped message.
 */
package com.tibco.tibems.ufo;

import jakarta.jms.JMSException;
import jakarta.jms.TextMessage;

import java.io.Serializable;

public class TibjmsUFOTextMessage extends TibjmsUFOMessage
    implements TextMessage, Serializable, Cloneable
{

    private static final long serialVersionUID = 3760992066922258210L;
   
    TibjmsUFOTextMessage(TibjmsUFOConnection connection, TextMessage message) 
    {
	super(connection, message);
    }    

    public Object clone()
    {
	return super.clone();
    }

    // Message method

    public String getText() throws JMSException 
    {
	return ((TextMessage)_message).getText();
    }

    /**
     * The text goes straight into the wrapped message, so read-only or closed-state errors come
     * from it.
     */
    public void setText(String text) throws JMSException 
    {
	((TextMessage)_message).setText(text);
    }

    public void clearBody() throws JMSException
    {
	((TextMessage)_message).clearBody();
    }
    
    public String toString() 
    {
	return ((TextMessage)_message).toString();
    }
}
