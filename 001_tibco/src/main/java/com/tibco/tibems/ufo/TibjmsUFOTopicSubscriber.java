/*
 * Wraps a MessageConsumer as a TopicSubscriber. getTopic and getNoLocal are answered through the
 * inherited _invoke dispatch, using their selector constants.
 */
package com.tibco.tibems.ufo;

import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Topic;
import jakarta.jms.TopicSubscriber;

class TibjmsUFOTopicSubscriber extends TibjmsUFOMessageConsumer
	implements TopicSubscriber
{

    TibjmsUFOTopicSubscriber(
	    TibjmsUFOConnection	    connection,
	    TibjmsUFOSession    session,
	    MessageConsumer c,
	    TibjmsUFODestination    destination,
	    String messageSelector,
	    boolean		    noLocal)
    {
	super(connection, session, c, destination, messageSelector,
		noLocal, null,false);
    }

    // TopicSubscriber methods

    public Topic getTopic() throws JMSException
    {
	return (Topic)_invoke(_GETTOPIC_);
    }

    public boolean getNoLocal() throws JMSException
    {
	// The _invoke result is cast to Boolean and unboxed to the primitive answer.
	return  ((Boolean)(_invoke
	    (_GETNOLOCAL_))).booleanValue();
    }
}
