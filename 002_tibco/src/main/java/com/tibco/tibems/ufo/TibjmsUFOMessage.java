/*
 * Wraps one provider JMS message together with the UFO connection it belongs to, and passes every
 * header, property, body and acknowledgment call straight to that message. convertJMSMessage picks
 * the wrapper subclass that matches the provider message's body type, so callers get a UFO text,
 * bytes, map, object or stream message rather than this base class wherever one applies.
 * Destinations are translated in both directions: getters wrap what the provider returns with
 * convertJMSDestination, and setters strip a UFO wrapper with _getJMSDestination, so what these
 * setters hand to the provider message is never a UFO wrapper. The connection field is transient,
 * so a deserialized copy keeps the message but has a null connection.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsTopic;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

/**
 * This class is a wrapper for a JMS <code>Message</code> that delegates all
 * calls to the underlying message of the current provider connection.
 * <p>
 * Destinations handed out by a <code>TibjmsUFOMessage</code> are UFO
 * destinations; UFO destinations given to it are unwrapped.
 */
public class TibjmsUFOMessage implements javax.jms.Message, java.io.Serializable, Cloneable {

	/** The version of the class for serialization. */
	private static final long serialVersionUID = -2301357383327418384L;

	/** The underlying JMS message. */
	protected Message _message = null;

	/** The UFO connection this message came from, or <code>null</code>. */
	protected transient TibjmsUFOConnection _connection = null;

	/** Internal constructor for messages received or being sent. */
	TibjmsUFOMessage(TibjmsUFOConnection connection, Message message) {
		// Neither argument is checked here; a null message is turned away earlier by
		// convertJMSMessage, which returns null instead of calling this constructor.
		this._connection = connection;
		this._message = message;
	}

	/**
	 * Wrap a JMS message into the UFO message of its type.
	 *
	 * @param connection
	 *            The UFO connection the message belongs to.
	 * @param message
	 *            The JMS message, or <code>null</code>.
	 *
	 * @return The UFO message, or <code>null</code>.
	 */
	static TibjmsUFOMessage convertJMSMessage(TibjmsUFOConnection connection, Message message) {
		if (message == null) {
			return null;
		} else if (message instanceof TextMessage) {
			return new TibjmsUFOTextMessage(connection, (TextMessage) message);
		} else if (message instanceof BytesMessage) {
			return new TibjmsUFOBytesMessage(connection, (BytesMessage) message);
		} else if (message instanceof MapMessage) {
			return new TibjmsUFOMapMessage(connection, (MapMessage) message);
		} else if (message instanceof ObjectMessage) {
			return new TibjmsUFOObjectMessage(connection, (ObjectMessage) message);
		} else if (message instanceof StreamMessage) {
			return new TibjmsUFOStreamMessage(connection, (StreamMessage) message);
		}
		// A message of none of the five body types, such as a bare Message with no body, gets this
		// base wrapper.
		return new TibjmsUFOMessage(connection, message);
	}

	/** Wrap a provider destination into a UFO destination. */
	static Destination convertJMSDestination(Destination destination) {
		// Null and already wrapped destinations come back as they are, so converting a getter's
		// result a second time never nests one wrapper inside another.
		if (destination == null || destination instanceof TibjmsUFODestination) {
			return destination;
		}
		try {
			// Provider queues and topics are wrapped as they are, while queues and topics of any
			// other implementation are rebuilt from their names; temporary ones are excluded from
			// the rebuild and so fall to the generic wrapper below.
			if (destination instanceof TibjmsQueue) {
				return new TibjmsUFOQueue((TibjmsQueue) destination);
			} else if (destination instanceof TibjmsTopic) {
				return new TibjmsUFOTopic((TibjmsTopic) destination);
			} else if (destination instanceof Queue && !(destination instanceof TemporaryQueue)) {
				return new TibjmsUFOQueue(((Queue) destination).getQueueName());
			} else if (destination instanceof Topic && !(destination instanceof TemporaryTopic)) {
				return new TibjmsUFOTopic(((Topic) destination).getTopicName());
			}
		} catch (JMSException e) {
			// keep the provider's destination
		}
		// Reached for temporary destinations of other implementations, for destinations that are
		// neither queue nor topic, and when reading a name threw a JMSException, which the empty
		// catch swallows so that the original destination is wrapped instead.
		return new TibjmsUFODestination(destination);
	}

	/** Unwrap a UFO destination into its JMS destination. */
	private static Destination _getJMSDestination(Destination destination) {
		// Anything else, including a plain provider destination or null, is returned untouched, so
		// the setters accept both kinds.
		if (destination instanceof TibjmsUFODestination) {
			return ((TibjmsUFODestination) destination).getJMSDestination();
		}
		return destination;
	}

	/**
	 * Get the underlying JMS message for this object.
	 *
	 * @return The underlying JMS message.
	 */
	public Message getJMSMessage() {
		// The returned object is the one this wrapper delegates to, so changing it changes what
		// this wrapper reports.
		return this._message;
	}

	/**
	 * Create a new <code>TibjmsUFOMessage</code> from a clone of this one. The
	 * clone shares the underlying JMS message.
	 *
	 * @return a clone of this <code>TibjmsUFOMessage</code> object.
	 */
	public Object clone() {
		try {
			// Object.clone copies the two fields only, so clone and original share one connection
			// as well as one message; because the class implements Cloneable, the catch is there
			// only because the exception is checked.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	/** Return a string representation of this message. */
	public String toString() {
		return "UFOMessage[message=" + this._message + "]";
	}

	// ********************************************************************
	// JMS Message methods
	// ********************************************************************

	public String getJMSMessageID() throws JMSException {
		// The header and property calls from here on pass their arguments and results through
		// unchanged, and any JMSException from the provider message reaches the caller as it is;
		// only the four destination calls translate their values.
		return this._message.getJMSMessageID();
	}

	public void setJMSMessageID(String id) throws JMSException {
		this._message.setJMSMessageID(id);
	}

	public long getJMSTimestamp() throws JMSException {
		return this._message.getJMSTimestamp();
	}

	public void setJMSTimestamp(long timestamp) throws JMSException {
		this._message.setJMSTimestamp(timestamp);
	}

	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		return this._message.getJMSCorrelationIDAsBytes();
	}

	public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
		this._message.setJMSCorrelationIDAsBytes(correlationID);
	}

	public void setJMSCorrelationID(String correlationID) throws JMSException {
		this._message.setJMSCorrelationID(correlationID);
	}

	public String getJMSCorrelationID() throws JMSException {
		return this._message.getJMSCorrelationID();
	}

	public Destination getJMSReplyTo() throws JMSException {
		// A reply-to set by a non-UFO sender also comes back wrapped, and a null reply-to stays
		// null.
		return convertJMSDestination(this._message.getJMSReplyTo());
	}

	public void setJMSReplyTo(Destination replyTo) throws JMSException {
		// Unwrapping first lets a reply-to read from one UFO message be set on another: the
		// provider message receives its own destination rather than the UFO wrapper.
		this._message.setJMSReplyTo(_getJMSDestination(replyTo));
	}

	public Destination getJMSDestination() throws JMSException {
		// Each call builds a new wrapper around the provider's destination, unless the provider
		// already holds a UFO one.
		return convertJMSDestination(this._message.getJMSDestination());
	}

	public void setJMSDestination(Destination destination) throws JMSException {
		this._message.setJMSDestination(_getJMSDestination(destination));
	}

	public int getJMSDeliveryMode() throws JMSException {
		return this._message.getJMSDeliveryMode();
	}

	public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
		this._message.setJMSDeliveryMode(deliveryMode);
	}

	public boolean getJMSRedelivered() throws JMSException {
		return this._message.getJMSRedelivered();
	}

	public void setJMSRedelivered(boolean redelivered) throws JMSException {
		this._message.setJMSRedelivered(redelivered);
	}

	public String getJMSType() throws JMSException {
		return this._message.getJMSType();
	}

	public void setJMSType(String type) throws JMSException {
		this._message.setJMSType(type);
	}

	public long getJMSExpiration() throws JMSException {
		return this._message.getJMSExpiration();
	}

	public void setJMSExpiration(long expiration) throws JMSException {
		this._message.setJMSExpiration(expiration);
	}

	public long getJMSDeliveryTime() throws JMSException {
		return this._message.getJMSDeliveryTime();
	}

	public void setJMSDeliveryTime(long deliveryTime) throws JMSException {
		this._message.setJMSDeliveryTime(deliveryTime);
	}

	public int getJMSPriority() throws JMSException {
		return this._message.getJMSPriority();
	}

	public void setJMSPriority(int priority) throws JMSException {
		this._message.setJMSPriority(priority);
	}

	public void clearProperties() throws JMSException {
		this._message.clearProperties();
	}

	public boolean propertyExists(String name) throws JMSException {
		return this._message.propertyExists(name);
	}

	public boolean getBooleanProperty(String name) throws JMSException {
		return this._message.getBooleanProperty(name);
	}

	public byte getByteProperty(String name) throws JMSException {
		return this._message.getByteProperty(name);
	}

	public short getShortProperty(String name) throws JMSException {
		return this._message.getShortProperty(name);
	}

	public int getIntProperty(String name) throws JMSException {
		return this._message.getIntProperty(name);
	}

	public long getLongProperty(String name) throws JMSException {
		return this._message.getLongProperty(name);
	}

	public float getFloatProperty(String name) throws JMSException {
		return this._message.getFloatProperty(name);
	}

	public double getDoubleProperty(String name) throws JMSException {
		return this._message.getDoubleProperty(name);
	}

	public String getStringProperty(String name) throws JMSException {
		return this._message.getStringProperty(name);
	}

	public Object getObjectProperty(String name) throws JMSException {
		return this._message.getObjectProperty(name);
	}

	public Enumeration getPropertyNames() throws JMSException {
		return this._message.getPropertyNames();
	}

	public void setBooleanProperty(String name, boolean value) throws JMSException {
		this._message.setBooleanProperty(name, value);
	}

	public void setByteProperty(String name, byte value) throws JMSException {
		this._message.setByteProperty(name, value);
	}

	public void setShortProperty(String name, short value) throws JMSException {
		this._message.setShortProperty(name, value);
	}

	public void setIntProperty(String name, int value) throws JMSException {
		this._message.setIntProperty(name, value);
	}

	public void setLongProperty(String name, long value) throws JMSException {
		this._message.setLongProperty(name, value);
	}

	public void setFloatProperty(String name, float value) throws JMSException {
		this._message.setFloatProperty(name, value);
	}

	public void setDoubleProperty(String name, double value) throws JMSException {
		this._message.setDoubleProperty(name, value);
	}

	public void setStringProperty(String name, String value) throws JMSException {
		this._message.setStringProperty(name, value);
	}

	public void setObjectProperty(String name, Object value) throws JMSException {
		this._message.setObjectProperty(name, value);
	}

	public void acknowledge() throws JMSException {
		// Acknowledgment is made by the provider message, and so by the provider session that
		// delivered it; under JMS client acknowledgment, that covers every message consumed on
		// that session so far.
		this._message.acknowledge();
	}

	public void clearBody() throws JMSException {
		this._message.clearBody();
	}

	public <T> T getBody(Class<T> c) throws JMSException {
		// The body comes from the provider message, so the class checks and conversions are the
		// provider's.
		return this._message.getBody(c);
	}

	public boolean isBodyAssignableTo(Class c) throws JMSException {
		return this._message.isBodyAssignableTo(c);
	}
}
