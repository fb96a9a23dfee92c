package com.tibco.tibems.qin;

import java.util.Collection;
import java.util.Map;

/**
 * A connection to a multicast group.
 * 
 * Created by a {@link TibQinGroupConnectionFactory}
 * 
 * @see TibQinGroupConnectionFactory
 * 
 */
public interface TibQinGroupConnection {
	/**
	 * Retrieves the member name currently associated with this group
	 * 
	 * @return the specified member name
	 */
	public
	String getMemberName();

	/**
	 * Start the group connection once the Listeners are set
	 * 
	 * @see TibQinGroupConnection#registerListener
	 * @throws TibQinException can happen for different exceptions
	 */
	public
	void start() throws TibQinException;

	/**
	 * Stop the group connection from participating in group activities
	 * 
	 * @throws TibQinException can happen for different exceptions
	 */
	public
	void stop() throws TibQinException;

	/**
	 * Retrieves the current leader of the group if one is available
	 * 
	 * @return current Leader, or null, if none
	 * @throws TibQinException can happen for different exceptions
	 */
	public
	String getLeader() throws TibQinException;

	/**
	 * Retrieves a set of currently known members of the group, excluding this member
	 * 
	 * @return the current members of the group
	 * @throws TibQinException can happen for different exceptions
	 */
	public
	Collection<String> getMembers() throws TibQinException;

	/**
	 * Check if this member is the group Leader
	 * 
	 * @return true, if we are elected group Leader
	 * @throws TibQinException can happen for different exceptions
	 */
	public
	boolean isLeader() throws TibQinException;

	/**
	 * Sends a multicast message to all group members optionally replying to the
	 * messages that the user listens to if a unique ReplyTo was provided by the
	 * originating sender
	 * 
	 * @param messageType caller-specified type
	 * @param fields caller-specific data
	 * @throws TibQinException can happen for different exceptions
	 */
	public
	void sendMessage(String messageType, Map<String, String> fields) throws TibQinException;

	/**
	 * Add a TibQinGroupListener message handler
	 * 
	 * @param l the listener to add
	 * @throws TibQinException can happen for different exceptions
	 */
	public
	void registerListener(TibQinGroupListener l) throws TibQinException;

	/**
	 * Remove a TibQinGroupListener message handler
	 * 
	 * @param l the listener to remove
	 * @throws TibQinException can happen for different exceptions
	 */
	public
	void unregisterListener(TibQinGroupListener l) throws TibQinException;

	/**
	 * Closes the group connection.
	 * This resets the TibQinGroupListener message handlers.
	 * Once the connection is closed all operations on the
	 * connection are illegal and throw a IllegalStateException.
	 * 
	 * @see TibQinGroupConnection#registerListener
	 */
	public
	void close();
}
