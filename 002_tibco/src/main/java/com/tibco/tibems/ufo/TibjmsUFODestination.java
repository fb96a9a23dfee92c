package com.tibco.tibems.ufo;

import javax.jms.Destination;
import javax.jms.JMSException;

/** Special type of Destination that can recover after a server failure. */
public class TibjmsUFODestination implements javax.jms.Destination, java.io.Serializable, Cloneable
{
	/** The version of the class for serialization. */
	private static final long serialVersionUID = 1273203283483008721L;

	/** @serial Real JMS destination delegate for this object */
	protected Destination _destination = null;

	/** Lock object: Synchronizes access to shared fields; not serialized, made anew on reading */
	protected transient Object _lock = new Object();

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// _lock is transient, so deserialization leaves it null and every synchronized block would
		// throw NullPointerException. A fresh lock is made after the default fields are read.
		this._lock = new Object();
	}


	/**
	 * Get the underlying JMS destination delegate for this object.
	 *
	 * @return The underlying JMS destination for this object.
	 */
	protected Destination _getDestination() throws javax.jms.JMSException
	{
		// A null delegate counts as deleted, so this throws where getJMSDestination would return
		// null.
		synchronized (this._lock) {
			if (this._destination == null) {
				throw new javax.jms.JMSException("Destination deleted");
			}
			return this._destination;
		}
	}

	/** Initialize a fault-tolerant destination object. */
	protected void _initializeDestination(String name, String server)
	{
		if (this instanceof javax.jms.Queue){
			this._destination = new com.tibco.tibjms.TibjmsQueue(name, server);
		}else{
			this._destination = new com.tibco.tibjms.TibjmsTopic(name, server);
		}
	}

	/** Allow reset of JMS delegate in connection recover. */
	protected void resetDestination(Destination destination) throws javax.jms.JMSException
	{
		// A null is rejected because _getDestination would then report the destination as deleted.
		if (destination == null) {
			throw new javax.jms.JMSException("null parameter");
		}

		synchronized (this._lock) {
			this._destination = destination;
		}
	}


	// ********************************************************************


	/** Base constructor that allows method deferral to derived class. */
	public TibjmsUFODestination()
	{
		;
	}

	/**
	 * Construct a fault-tolerant destination object with an underlying JMS
	 * destination.
	 *
	 * @param destination
	 *            The underlying JMS destination for this object.
	 */
	public TibjmsUFODestination(Destination destination)
	{
		this._destination = destination;
	}


	/**
	 * Create a new destination from a clone of this one
	 *
	 * @return a clone of this <code>TibjmsUFODestination</code> object.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone is shallow, so the clone shares the delegate and the lock object with this
		// one.
		return super.clone();
	}


	/**
	 * Set the String addresses for this fault-tolerant destination.
	 *
	 * @param address
	 *            The string address representation of the destination.
	 *
	 * @exception JMSException
	 *                Invalid destination address.
	 */
	public void setAddress(String address) throws javax.jms.JMSException
	{
		if (this._destination != null) {
			// The casts assume a TibjmsQueue or TibjmsTopic delegate; with no delegate, the
			// address is silently dropped.
			if (this instanceof javax.jms.Queue){
				((com.tibco.tibjms.TibjmsQueue) this._destination).setAddress(address);
			}else{
				((com.tibco.tibjms.TibjmsTopic) this._destination).setAddress(address);
			}
		}
	}

	/**
	 * Return the string address of this destination.
	 *
	 * @return The string address of the destination.
	 */
	public String getAddress()
	{
		if (this._destination != null) {
			if (this instanceof javax.jms.Queue){
				return ((com.tibco.tibjms.TibjmsQueue) this._destination).getAddress();
			}else{
				return ((com.tibco.tibjms.TibjmsTopic) this._destination).getAddress();
			}
		}
		return null;
	}


	/** Return a string representation of this destination object. */
	public String toString()
	{
		return "UFODestination[destination=" + this._destination + "]";
	}

	/**
	 * Get the underlying JMS destination for this object.
	 *
	 * @return The underlying JMS destination for this object.
	 */
	public Destination getJMSDestination()
	{
		return this._destination;
	}


	/**
	 * Compare two <code>TibjmsUFODestination</code> objects for equality.
	 *
	 * @param other
	 *            A TibjmsUFODestination for comparison.
	 */
	public boolean equals(Object other)
	{
		Destination otherDestination = null;
		Destination thisDestination = null;

		if (other == null) {
			return false;
		}

		if (!(other instanceof TibjmsUFODestination)) {
			return false;
		}

		// Only this object's lock is held, and the other side is read through getJMSDestination
		// without its lock. Two destinations comparing each other therefore never hold both locks
		// and cannot deadlock.
		synchronized (this._lock) {
			thisDestination = this._destination;
		}

		otherDestination = ((TibjmsUFODestination) other).getJMSDestination();

		if (thisDestination == null && otherDestination == null) {
			return true;
		}
		if (thisDestination == null && otherDestination != null) {
			return false;
		}

		return thisDestination.equals(otherDestination);
	}

	/** Return hash code for this destination */
	public int hashCode()
	{
		Destination dest = null;
		synchronized(_lock) {
			dest = _destination;
		}
		// A null delegate hashes to 0, matching equals, which treats two null delegates as equal.
		return dest != null ? dest.hashCode() : 0;
	}
}
