/*
 * Wraps a JMS BytesMessage for the UFO layer. Every BytesMessage read, write, reset and clearBody
 * call casts the _message field inherited from TibjmsUFOMessage to BytesMessage and forwards the
 * call to it, so the wrapped message keeps the body and the read/write position. The constructor
 * passes the connection and the message to the superclass, and no method here adds state or checks
 * of its own.
 */
package com.tibco.tibems.ufo;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public class TibjmsUFOBytesMessage extends TibjmsUFOMessage implements BytesMessage, Serializable, Cloneable
{
  private static final long serialVersionUID = -3484454283261654351L;

  /**
   * Package-private, so only this package creates the wrapper. Each method below casts _message to
   * BytesMessage, so the wrapper works only when the superclass holds a BytesMessage there.
   */
  TibjmsUFOBytesMessage(TibjmsUFOConnection connection, BytesMessage message)
  {
    super(connection, message);
  }

  public Object clone()
  {
    // Relies entirely on the superclass clone, because this class has no instance fields of its
    // own to copy.
    return super.clone();
  }

  public long getBodyLength()
    throws JMSException
  {
    // The length comes from the wrapped message, which under JMS reports it only in read-only mode
    // and throws MessageNotReadableException while the body is still being written.
    return ((BytesMessage)_message).getBodyLength();
  }

  public boolean readBoolean()
    throws JMSException
  {
    return ((BytesMessage)_message).readBoolean();
  }

  public byte readByte()
    throws JMSException
  {
    return ((BytesMessage)_message).readByte();
  }

  public int readUnsignedByte()
    throws JMSException
  {
    return ((BytesMessage)_message).readUnsignedByte();
  }

  public short readShort()
    throws JMSException
  {
    return ((BytesMessage)_message).readShort();
  }

  public int readUnsignedShort()
    throws JMSException
  {
    return ((BytesMessage)_message).readUnsignedShort();
  }

  public char readChar()
    throws JMSException
  {
    return ((BytesMessage)_message).readChar();
  }

  public int readInt()
    throws JMSException
  {
    return ((BytesMessage)_message).readInt();
  }

  public long readLong()
    throws JMSException
  {
    return ((BytesMessage)_message).readLong();
  }

  public float readFloat()
    throws JMSException
  {
    return ((BytesMessage)_message).readFloat();
  }

  public double readDouble()
    throws JMSException
  {
    return ((BytesMessage)_message).readDouble();
  }

  public String readUTF()
    throws JMSException
  {
    return ((BytesMessage)_message).readUTF();
  }

  public int readBytes(byte[] value)
    throws JMSException
  {
    // Returns the wrapped message's count of bytes read, which is -1 once the end of the body has
    // been reached.
    return ((BytesMessage)_message).readBytes(value);
  }

  public int readBytes(byte[] value, int length)
    throws JMSException
  {
    return ((BytesMessage)_message).readBytes(value, length);
  }

  public void writeBoolean(boolean value)
    throws JMSException
  {
    ((BytesMessage)_message).writeBoolean(value);
  }

  public void writeByte(byte value)
    throws JMSException
  {
    ((BytesMessage)_message).writeByte(value);
  }

  public void writeShort(short value)
    throws JMSException
  {
    ((BytesMessage)_message).writeShort(value);
  }

  public void writeChar(char value)
    throws JMSException
  {
    ((BytesMessage)_message).writeChar(value);
  }

  public void writeInt(int value)
    throws JMSException
  {
    ((BytesMessage)_message).writeInt(value);
  }

  public void writeLong(long value)
    throws JMSException
  {
    ((BytesMessage)_message).writeLong(value);
  }

  public void writeFloat(float value)
    throws JMSException
  {
    ((BytesMessage)_message).writeFloat(value);
  }

  public void writeDouble(double value)
    throws JMSException
  {
    ((BytesMessage)_message).writeDouble(value);
  }

  public void writeUTF(String value)
    throws JMSException
  {
    ((BytesMessage)_message).writeUTF(value);
  }

  public void writeBytes(byte[] value)
    throws JMSException
  {
    ((BytesMessage)_message).writeBytes(value);
  }

  public void writeBytes(byte[] value, int offset, int length)
    throws JMSException
  {
    ((BytesMessage)_message).writeBytes(value, offset, length);
  }

  /**
   * The wrapped message accepts only primitive wrappers, String and byte[] here, and throws
   * MessageFormatException for any other type.
   */
  public void writeObject(Object value)
    throws JMSException
  {
    ((BytesMessage)_message).writeObject(value);
  }

  /**
   * The delegated reset makes the wrapped body read-only and rewinds it, so callers need it
   * between writing and reading through this wrapper.
   */
  public void reset()
    throws JMSException
  {
    ((BytesMessage)_message).reset();
  }

  public void clearBody() throws JMSException
  {
    ((BytesMessage)_message).clearBody();
  }

  public String toString() 
  {
    // Returns the wrapped message's text, so the output shows nothing of this wrapper.
    return ((BytesMessage)_message).toString();
  }
}
