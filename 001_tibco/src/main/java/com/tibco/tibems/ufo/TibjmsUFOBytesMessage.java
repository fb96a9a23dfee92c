package com.tibco.tibems.ufo;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;

import java.io.Serializable;

/**
 * 
 * This class extends {@link TibjmsUFOMessage} and implements 
 * a wrapper for Bytes Message which works with UFO Facility.
 *
 */
public class TibjmsUFOBytesMessage extends TibjmsUFOMessage implements BytesMessage, 
	Serializable, Cloneable
{
	/**
	 * The serialized form of this class is tied to this value. Changing it stops instances
	 * serialized with the old value from deserializing.
	 */
	private static final long serialVersionUID = -3484454283261654351L;

	/**
	 * Wraps a bytes message, which contains a stream of uninterpreted bytes.
	 * All calls are delegated to the wrapped message.
	 * @param connection <code>TibjmsUFOConnection</code> this message is associated with
	 * @param message <code>BytesMessage</code> from client
	 */
	TibjmsUFOBytesMessage(TibjmsUFOConnection connection, BytesMessage message)
	{
		// The constructor is package-private, so only classes in this package can create wrappers.
		super(connection, message);
	}
	
	/**
	 *
	 * Clone the message
	 * @return the cloned copy
	 */
	public Object clone() 
	{
		// This is public so callers can clone the wrapper. The result is whatever the superclass
		// clone produces.
		return super.clone();
	}


	/**
	 * Get the number of bytes contained in the message
	 * @return the number of bytes in the message
	 * @throws JMSException
	 */
	public long getBodyLength() throws JMSException
	{
		// Every method here casts _message to BytesMessage. The only constructor accepts a
		// BytesMessage, so the cast holds for wrappers made through it.
		return ((BytesMessage)_message).getBodyLength();
	}

	/**
	 * Read a boolean from the bytes message
	 * @return the boolean value read from the bytes message
	 * @throws JMSException
	 */
	public boolean readBoolean() throws JMSException
	{
		return ((BytesMessage)_message).readBoolean();
	}

	/**
	 * Read a byte value from the bytes message
	 * @return the next byte from the bytes message as a 8-bit byte
	 * @throws JMSException
	 */
	public byte readByte() throws JMSException
	{
		return ((BytesMessage)_message).readByte();
	}

	/**
	 * Read a byte value from the bytes message
	 * @return the next byte from the bytes message, interpreted as an unsigned 8-bit number
	 * @throws JMSException
	 */
	public int readUnsignedByte() throws JMSException
	{
		// The range is 0 to 255. A stored byte 0xFF reads as 255 here but as -1 through readByte.
		return ((BytesMessage)_message).readUnsignedByte();
	}

	/**
	 * Read a signed 16-bit number from the bytes message
	 * @return a signed 16-bit number from the bytes message
	 * @throws JMSException
	 */
	public short readShort() throws JMSException
	{
		return ((BytesMessage)_message).readShort();
	}

	/**
	 * Read an unsigned 16-bit number from the bytes message
	 * @return an unsigned 16-bit number from the bytes message
	 * @throws JMSException
	 */
	public int readUnsignedShort() throws JMSException
	{
		// The range is 0 to 65535. The two bytes 0xFF 0xFF read as 65535 here but as -1 through
		// readShort.
		return ((BytesMessage)_message).readUnsignedShort();
	}

	/**
	 * Read a Unicode character value from the bytes message
	 * @return a Unicode character from the bytes message
	 * @throws JMSException
	 */
	public char readChar() throws JMSException
	{
		return ((BytesMessage)_message).readChar();
	}

	/**
	 * Read a signed 32-bit integer from the bytes message
	 * @return a signed 32-bit integer value from the bytes message
	 * @throws JMSException
	 */
	public int readInt() throws JMSException
	{
		return ((BytesMessage)_message).readInt();
	}

	/**
	 * Read a signed 64-bit integer from the bytes message
	 * @return a signed 64-bit integer value from the bytes message
	 * @throws JMSException
	 */
	public long readLong() throws JMSException
	{
		return ((BytesMessage)_message).readLong();
	}

	/**
	 * Read a float from the bytes message
	 * @return a float value from the bytes message
	 * @throws JMSException
	 */
	public float readFloat() throws JMSException
	{
		return ((BytesMessage)_message).readFloat();
	}

	/**
	 * Read a double from the bytes message
	 * @return a double value from the bytes message
	 * @throws JMSException
	 */
	public double readDouble() throws JMSException
	{
		return ((BytesMessage)_message).readDouble();
	}

	/**
	 * Read in a String that as been encoded using a modified UTF-8 format
	 * @return a Unicode string from the bytes message
	 * @throws JMSException
	 */
	public String readUTF() throws JMSException
	{
		// This reads the DataInput modified UTF-8 form: a two-byte length followed by the encoded
		// characters.
		return ((BytesMessage)_message).readUTF();
	}

	/**
	 * Read a byte array from the bytes message
	 * @param buffer the buffer into which the data is read
	 * @return the total number of bytes actually read into the buffer (-1 = end of stream)
	 * @throws JMSException
	 */
	public int readBytes(byte[] buffer) throws JMSException
	{
		// At most buffer.length bytes are read. A return of -1 means nothing was left to read, and
		// the buffer is not written.
		return ((BytesMessage)_message).readBytes(buffer);
	}

	/**
	 * Read a byte array from the bytes message
	 * @param buffer the buffer into which the data is read
	 * @param maxLength the maximum number of bytes to read
	 * @return the total number of bytes actually read into the buffer (-1 = end of stream)
	 * @throws JMSException
	 */
	public int readBytes(byte[] buffer, int maxLength) throws JMSException
	{
		// Per JMS, a maxLength larger than buffer.length throws IndexOutOfBoundsException. For
		// example, with a 10-byte buffer, maxLength 10 and 4 bytes left, the first call returns 4
		// and the next returns -1.
		return ((BytesMessage)_message).readBytes(buffer, maxLength);
	}

	/**
	 * Write a boolean to the bytes message
	 * @param value the boolean value to be written
	 * @throws JMSException
	 */
	public void writeBoolean(boolean value) throws JMSException
	{
		((BytesMessage)_message).writeBoolean(value);
	}

	/**
	 * Write a byte to the bytes message
	 * @param value the byte value to be written
	 * @throws JMSException
	 */
	public void writeByte(byte value) throws JMSException
	{
		((BytesMessage)_message).writeByte(value);
	}

	/**
	 * Write a short to the bytes message
	 * @param value the short value to be written
	 * @throws JMSException
	 */
	public void writeShort(short value) throws JMSException
	{
		((BytesMessage)_message).writeShort(value);
	}

	/**
	 * Write a char to the bytes message
	 * @param value the char value to be written
	 * @throws JMSException
	 */
	public void writeChar(char value) throws JMSException
	{
		((BytesMessage)_message).writeChar(value);
	}

	/**
	 * Write an int to the bytes message
	 * @param value the int value to be written
	 * @throws JMSException
	 */
	public void writeInt(int value) throws JMSException
	{
		((BytesMessage)_message).writeInt(value);
	}

	/**
	 * Write a long to the bytes message
	 * @param value the long value to be written
	 * @throws JMSException
	 */
	public void writeLong(long value) throws JMSException
	{
		((BytesMessage)_message).writeLong(value);
	}

	/**
	 * Write a float to the bytes message
	 * @param value the float value to be written
	 * @throws JMSException
	 */
	public void writeFloat(float value) throws JMSException
	{
		((BytesMessage)_message).writeFloat(value);
	}

	/**
	 * Write a double to the bytes message
	 * @param value the double value to be written
	 * @throws JMSException
	 */
	public void writeDouble(double value) throws JMSException
	{
		((BytesMessage)_message).writeDouble(value);
	}

	/**
	 * Write a string to the bytes message using UTF-8 encoding
	 * @param value the String value to be written
	 * @throws JMSException
	 */
	public void writeUTF(String value) throws JMSException
	{
		((BytesMessage)_message).writeUTF(value);
	}

	/**
	 * Write a byte array to the bytes message
	 * @param value the byte array to be written
	 * @throws JMSException
	 */
	public void writeBytes(byte[] value) throws JMSException
	{
		((BytesMessage)_message).writeBytes(value);
	}

	/**
	 * Write a portion of a byte array to the bytes message
	 * @param value the byte array value to be written
	 * @param offset the initial offset within the byte array
	 * @param length the number of bytes to use
	 * @throws JMSException
	 */
	public void writeBytes(byte[] value, int offset, int length) throws JMSException
	{
		((BytesMessage)_message).writeBytes(value, offset, length);
	}

	/**
	 * Write a Java object to the bytes message
	 * @param value the object in the Java programming language format to be written
	 * @throws JMSException
	 */
	public void writeObject(Object value) throws JMSException
	{
		((BytesMessage)_message).writeObject(value);
	}

	/**
	 * Put the message body in read only mode and repositioning the stream of bytes 
	 * to begin.
	 * @throws JMSException
	 */
	public void reset() throws JMSException
	{
		((BytesMessage)_message).reset();
	}
	
	/**
	 * Clears the message body of a message. It does not clear the message
	 * header or message properties. If the message body was read-only,
	 * it resets it to write-only.
	 * @throws JMSException
	 */
	public void clearBody() throws JMSException
	{
		((BytesMessage)_message).clearBody();
	}
		
	/**
	 * Get the string form of the message
	 * @return the string form of the message
	 */
	@Override
	public String toString()
	{
		// The text comes from the wrapped message, so nothing in it shows the UFO wrapper.
		return ((BytesMessage)_message).toString();
	}
}
