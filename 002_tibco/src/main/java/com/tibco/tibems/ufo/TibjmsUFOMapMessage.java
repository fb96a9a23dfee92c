package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsMapMessage;
import com.tibco.tibjms.TibjmsStreamMessage;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.StreamMessage;

/**
 * This class is a wrapper for a <code>MapMessage</code> that delegates all
 * body access to the underlying JMS message.
 * <p>
 * A <code>TibjmsUFOMapMessage</code> contains a certain set of properties
 * that a <code>MapMessage</code> contains, in addition to the properties
 * created for recovery purposes.
 */
public class TibjmsUFOMapMessage extends TibjmsUFOMessage implements javax.jms.MapMessage, java.io.Serializable,
		Cloneable {

	/** The version of the class for serialization. */
	private static final long serialVersionUID = 8795585569450140040L;

	/** Internal constructor for messages received or being sent. */
	TibjmsUFOMapMessage(TibjmsUFOConnection ufoConnection, MapMessage mapMessage) {
		// ufoConnection may be null; getObject builds nested wrappers this way.
		super(ufoConnection, mapMessage);
	}


	/**
	 * Create a new <code>TibjmsUFOMapMessage</code> from a clone of
	 * this one
	 *
	 * @return a clone of this <code>TibjmsUFOMapMessage</code> object.
	 */
	public Object clone() {
		// Cloning is left to TibjmsUFOMessage; this override declares no
		// CloneNotSupportedException, so callers need no try block.
		return super.clone();
	}


	// ********************************************************************
	// JMS MapMessage methods
	// ********************************************************************

	/**
	 * Return a boolean value with the given name.
	 *
	 * @param name
	 *            Name of the boolean.
	 *
	 * @return Boolean value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public boolean getBoolean(String name) throws javax.jms.JMSException {
		// Every body accessor casts _message to MapMessage. The constructor accepts only a
		// MapMessage, so the cast holds for the message passed in, and format errors such as an
		// unconvertible type come from the delegate.
		return ((javax.jms.MapMessage) this._message).getBoolean(name);
	}

	/**
	 * Return a byte value with the given name.
	 *
	 * @param name
	 *            Name of the byte.
	 *
	 * @return byte value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public byte getByte(String name) throws javax.jms.JMSException {
		return ((javax.jms.MapMessage) this._message).getByte(name);
	}

	/**
	 * Return a short value with the given name.
	 *
	 * @param name
	 *            Name of the short.
	 *
	 * @return short value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public short getShort(String name) throws javax.jms.JMSException {
		return ((javax.jms.MapMessage) this._message).getShort(name);
	}

	/**
	 * Return a char value with the given name.
	 *
	 * @param name
	 *            Name of the char.
	 *
	 * @return char value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public char getChar(String name) throws javax.jms.JMSException {
		return ((javax.jms.MapMessage) this._message).getChar(name);
	}

	/**
	 * Return a int value with the given name.
	 *
	 * @param name
	 *            Name of the int.
	 *
	 * @return int value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public int getInt(String name) throws javax.jms.JMSException {
		return ((javax.jms.MapMessage) this._message).getInt(name);
	}

	/**
	 * Return a long value with the given name.
	 *
	 * @param name
	 *            Name of the long.
	 *
	 * @return long value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public long getLong(String name) throws javax.jms.JMSException {
		return ((javax.jms.MapMessage) this._message).getLong(name);
	}

	/**
	 * Return a float value with the given name.
	 *
	 * @param name
	 *            Name of the float.
	 *
	 * @return float value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public float getFloat(String name) throws javax.jms.JMSException {
		return ((javax.jms.MapMessage) this._message).getFloat(name);
	}

	/**
	 * Return a double value with the given name.
	 *
	 * @param name
	 *            Name of the double.
	 *
	 * @return double value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public double getDouble(String name) throws javax.jms.JMSException {
		return ((javax.jms.MapMessage) this._message).getDouble(name);
	}

	/**
	 * Return a String value with the given name.
	 *
	 * @param name
	 *            Name of the String.
	 *
	 * @return String value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public String getString(String name) throws javax.jms.JMSException {
		return ((javax.jms.MapMessage) this._message).getString(name);
	}

	/**
	 * Return a byte array with the given name.
	 *
	 * @param name
	 *            Name of the byte array.
	 *
	 * @return byte array with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public byte[] getBytes(String name) throws javax.jms.JMSException {
		return ((javax.jms.MapMessage) this._message).getBytes(name);
	}

	/**
	 * Return an Object with the given name. Nested map and stream messages
	 * are returned wrapped in their fault-tolerant counterparts.
	 *
	 * @param name
	 *            Name of the object.
	 *
	 * @return Object with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public Object getObject(String name) throws javax.jms.JMSException {
		// Nested messages are recognised by the concrete Tibjms classes, so only TibjmsMapMessage
		// and TibjmsStreamMessage values are wrapped; other MapMessage implementations and every
		// other type come back unchanged. A null from the delegate fails both instanceof tests and
		// is returned as null.
		Object value = ((javax.jms.MapMessage) this._message).getObject(name);
		Object message = null;

		if (value instanceof TibjmsMapMessage) {
			// The wrapper gets no connection, and a new one is built on every call, so two reads
			// of the same name give distinct wrapper objects around the same nested message.
			message = new TibjmsUFOMapMessage(null, (MapMessage) value);
		} else if (value instanceof TibjmsStreamMessage) {
			message = new TibjmsUFOStreamMessage(null, (StreamMessage) value);
		} else {
			message = value;
		}

		return message;
	}

	/**
	 * Return an enumeration all of the names in the MapMessage.
	 *
	 * @return an Enumeration of all the names in this MapMessage.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public Enumeration getMapNames() throws javax.jms.JMSException {
		return ((javax.jms.MapMessage) this._message).getMapNames();
	}

	/**
	 * Set a <code>boolean</code> value with the given name.
	 *
	 * @param name
	 *            Name of the <code>boolean</code>.
	 * @param value
	 *            <code>boolean</code> value with the given
	 *            <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public void setBoolean(String name, boolean value) throws javax.jms.JMSException {
		((javax.jms.MapMessage) this._message).setBoolean(name, value);
	}

	/**
	 * Set a <code>byte</code> value with the given name.
	 *
	 * @param name
	 *            Name of the <code>byte</code>.
	 * @param value
	 *            <code>byte</code> value with the given <code>name</code>
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public void setByte(String name, byte value) throws javax.jms.JMSException {
		((javax.jms.MapMessage) this._message).setByte(name, value);
	}

	/**
	 * Set a <code>short</code> value with the given name.
	 *
	 * @param name
	 *            Name of the <code>short</code>.
	 * @param value
	 *            <code>short</code> value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public void setShort(String name, short value) throws javax.jms.JMSException {
		((javax.jms.MapMessage) this._message).setShort(name, value);
	}

	/**
	 * Set a <code>char</code> value with the given name.
	 *
	 * @param name
	 *            Name of the <code>char</code>.
	 * @param value
	 *            <code>char</code> value with the given
	 *            <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public void setChar(String name, char value) throws javax.jms.JMSException {
		((javax.jms.MapMessage) this._message).setChar(name, value);
	}

	/**
	 * Set a <code>int</code> value with the given name.
	 *
	 * @param name
	 *            Name of the <code>int</code>.
	 * @param value
	 *            <code>int</code> value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public void setInt(String name, int value) throws javax.jms.JMSException {
		((javax.jms.MapMessage) this._message).setInt(name, value);
	}

	/**
	 * Set a <code>long</code> value with the given name.
	 *
	 * @param name
	 *            Name of the <code>long</code>.
	 * @param value
	 *            <code>long</code> value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public void setLong(String name, long value) throws javax.jms.JMSException {
		((javax.jms.MapMessage) this._message).setLong(name, value);
	}

	/**
	 * Set a <code>float</code> value with the given name.
	 *
	 * @param name
	 *            Name of the <code>float</code>.
	 * @param value
	 *            <code>float</code> value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public void setFloat(String name, float value) throws javax.jms.JMSException {
		((javax.jms.MapMessage) this._message).setFloat(name, value);
	}

	/**
	 * Set a <code>double</code> value with the given name.
	 *
	 * @param name
	 *            Name of the <code>double</code>.
	 * @param value
	 *            <code>double</code> value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public void setDouble(String name, double value) throws javax.jms.JMSException {
		((javax.jms.MapMessage) this._message).setDouble(name, value);
	}

	/**
	 * Set a <code>String</code> value with the given name.
	 *
	 * @param name
	 *            Name of the <code>String</code>.
	 * @param value
	 *            <code>String</code> value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public void setString(String name, String value) throws javax.jms.JMSException {
		((javax.jms.MapMessage) this._message).setString(name, value);
	}

	/**
	 * Set a <code>byte array</code> value with the given name.
	 *
	 * @param name
	 *            Name of the <code>byte array</code>.
	 * @param value
	 *            <code>byte array</code> value with the given
	 *            <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public void setBytes(String name, byte[] value) throws javax.jms.JMSException {
		((javax.jms.MapMessage) this._message).setBytes(name, value);
	}

	/**
	 * Set a <code>byte array</code> value with the given name.
	 *
	 * @param name
	 *            Name of the <code>byte array</code>.
	 * @param value
	 *            <code>byte array</code> value with the given
	 *            <code>name</code>.
	 * @param offset
	 *            initial offset in the byte array.
	 * @param length
	 *            length of the byte array to be set.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public void setBytes(String name, byte[] value, int offset, int length) throws javax.jms.JMSException {
		((javax.jms.MapMessage) this._message).setBytes(name, value, offset, length);
	}

	/**
	 * Set an <code>object</code> value with the given name. Fault-tolerant map
	 * and stream messages are stored as their underlying JMS messages.
	 *
	 * @param name
	 *            Name of the <code>object</code>.
	 * @param value
	 *            <code>object</code> value with the given <code>name</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public void setObject(String name, Object value) throws javax.jms.JMSException {
		Object message = null;

		// This is the reverse of getObject: fault-tolerant map and stream wrappers are unwrapped
		// to their underlying JMS message, so this method never stores a TibjmsUFO wrapper in the
		// delegate map.
		if (value instanceof TibjmsUFOMapMessage) {
			message = ((TibjmsUFOMapMessage) value).getJMSMessage();
		} else if (value instanceof TibjmsUFOStreamMessage) {
			message = ((TibjmsUFOStreamMessage) value).getJMSMessage();
		} else {
			// Null and all other values go to the delegate as given; whether they are accepted is
			// up to the underlying setObject.
			message = value;
		}

		((javax.jms.MapMessage) this._message).setObject(name, message);
	}

	/**
	 * Indicate if an item exists in this <code>MapMessage</code> object.
	 *
	 * @param name
	 *            Name of the item to test.
	 *
	 * @return Returns <code>true</code> if the item does exist.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: message
	 *                format error.
	 */
	public boolean itemExists(String name) throws javax.jms.JMSException {
		return ((javax.jms.MapMessage) this._message).itemExists(name);
	}

	// ********************************************************************
	// JMS Message methods
	// ********************************************************************

	/**
	 * Clear out the body of this <code>TibjmsUFOMapMessage</code>.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: generic
	 *                exception.
	 */
	public void clearBody() throws javax.jms.JMSException {
		((javax.jms.MapMessage) this._message).clearBody();
	}

	/**
	 * Return a string representation of the message.
	 */
	public String toString() {
		// The text is the delegate's own toString, with no marker that the message is wrapped.
		return ((javax.jms.MapMessage) this._message).toString();
	}
}
