/*
 * Forwards every read, write, reset and clearBody call to the StreamMessage held in the inherited
 * _message field. readObject and writeObject also translate nested messages. Native
 * TibjmsMapMessage and TibjmsStreamMessage values read out are wrapped in the matching UFO type,
 * and UFO map or stream wrappers written in are unwrapped through getJMSMessage. This keeps
 * wrapper objects out of the underlying stream.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsMapMessage;
import com.tibco.tibjms.TibjmsStreamMessage;

import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.StreamMessage;

import java.io.Serializable;

public class TibjmsUFOStreamMessage extends TibjmsUFOMessage
    implements StreamMessage, Serializable, Cloneable
{

    private static final long serialVersionUID = 2598458490637767418L;

    TibjmsUFOStreamMessage(TibjmsUFOConnection connection, StreamMessage message) 
    {
	super(connection, message);
    }

    /**
     * Delegates to the TibjmsUFOMessage clone and exposes it publicly on this type.
     */
    public Object clone()
    {
	return super.clone();
    }

    public boolean readBoolean() throws JMSException
    {
	// Each read takes the next value from the wrapped stream, so position, type conversion and
	// read-only state all follow that StreamMessage.
	return ((StreamMessage)_message).readBoolean();
    }

    public byte readByte() throws JMSException 
    {
	return ((StreamMessage)_message).readByte();
    }

    public short readShort() throws JMSException 
    {
	return ((StreamMessage)_message).readShort();
    }

    public char readChar() throws JMSException 
    {
	return ((StreamMessage)_message).readChar();
    }

    public int readInt() throws JMSException 
    {
	return ((StreamMessage)_message).readInt();
    }

    public long readLong() throws JMSException 
    {
	return ((StreamMessage)_message).readLong();
    }

    public float readFloat() throws JMSException 
    {
	return ((StreamMessage)_message).readFloat();
    }

    public double readDouble() throws JMSException 
    {
	return ((StreamMessage)_message).readDouble();
    }

    public String readString() throws JMSException 
    {
	return ((StreamMessage)_message).readString();
    }

    public int readBytes(byte[] value) throws JMSException 
    {
	// Under the StreamMessage contract, this returns the number of bytes copied into value, or -1
	// once the bytes field is used up.
	return ((StreamMessage)_message).readBytes(value);
    }

    public Object readObject() throws JMSException 
    {
	Object obj = ((StreamMessage)_message).readObject();
	Object newObj = null;
	// A nested map read from the stream gets a new wrapper built with a null connection, so each
	// call returns a fresh object.
	if (obj instanceof TibjmsMapMessage)
	{
	    newObj = new TibjmsUFOMapMessage(null, (MapMessage)obj);
	}
	else if (obj instanceof TibjmsStreamMessage)
	{
	    // A nested stream is wrapped the same way, also with a null connection.
	    newObj = new TibjmsUFOStreamMessage(null, (StreamMessage)obj);
	}
	else
	{
	    // Primitives, strings, byte arrays and any other values pass through unchanged.
	    newObj = obj;
	}
	return newObj;
    }


    public void writeBoolean(boolean value) throws JMSException 
    {
	((StreamMessage)_message).writeBoolean(value);
    }

    public void writeByte(byte value) throws JMSException 
    {
	((StreamMessage)_message).writeByte(value);
    }

    public void writeShort(short value) throws JMSException 
    {
	((StreamMessage)_message).writeShort(value);
    }

    public void writeChar(char value) throws JMSException 
    {
	((StreamMessage)_message).writeChar(value);
    }

    public void writeInt(int value) throws JMSException 
    {
	((StreamMessage)_message).writeInt(value);
    }

    public void writeLong(long value) throws JMSException 
    {
	((StreamMessage)_message).writeLong(value);
    }

    public void writeFloat(float value) throws JMSException 
    {
	((StreamMessage)_message).writeFloat(value);
    }

    public void writeDouble(double value) throws JMSException 
    {
	((StreamMessage)_message).writeDouble(value);
    }

    public void writeString(String value) throws JMSException 
    {
	((StreamMessage)_message).writeString(value);
    }

    public void writeBytes(byte[] value) throws JMSException 
    {
	((StreamMessage)_message).writeBytes(value);
    }

    public void writeBytes(byte[] value, int offset, int length) 
	throws JMSException 
    {
	((StreamMessage)_message).writeBytes(value, offset, length);
    }

    public void writeObject(Object object) throws JMSException 
    {
	Object obj = null;
	// Writing a TibjmsUFOMapMessage m stores m.getJMSMessage(). If that comes back from readObject
	// as a TibjmsMapMessage, the caller gets a new wrapper rather than m itself.
	if (object instanceof TibjmsUFOMapMessage)
	{
	    obj = ((TibjmsUFOMapMessage)object).getJMSMessage();
	}
	else if (object instanceof TibjmsUFOStreamMessage)
	{
	    obj = ((TibjmsUFOStreamMessage)object).getJMSMessage();
	}
	else
	{
	    // Other objects go to the wrapped stream as they are, and it decides whether the type is
	    // accepted.
	    obj = object;
	}
	((StreamMessage)_message).writeObject(obj);
    }

    /**
     * Under JMS, reset puts the wrapped body in read-only mode and rewinds it to the first value.
     * It is needed between writing and reading.
     */
    public void reset() throws JMSException 
    {
	((StreamMessage)_message).reset();
    }

    public void clearBody() throws JMSException
    {
	((StreamMessage)_message).clearBody();
    }

    public String toString() 
    {
	// Shows the wrapped message's string form rather than anything about the wrapper.
	return ((StreamMessage)_message).toString();
    }

}
