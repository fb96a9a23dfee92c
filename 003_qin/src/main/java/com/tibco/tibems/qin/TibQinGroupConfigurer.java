package com.tibco.tibems.qin;

import java.util.Properties;

/**
 * Used when creating Qin group connections, which can be used to represent
 * multi-process applications that need to work together with a defined Leader
 * and various underlying multicast and unicast messaging channels.
 * 
 * Note that channels are limited to messaging only between the members of its
 * own group
 * 
 * @see TibQinGroupConnection
 * @see TibQinGroupConnectionFactory
 * @see TibQinGroupConnectionFactory#createGroupConnection
 * 
 */
public interface TibQinGroupConfigurer {
	
	/**
	 * Type of member maintained by the group
	 */
	public enum MemberType {
		/**
		 *  a member that participates heavily in group activities
		 */
		PARTICIPANT,

		/**
		 *  a member that observes more than it does
		 */
		OBSERVER
	};

	/**
	 * Returns the configured group name
	 */
	public
	String getGroupName();

	/**
	 * Returns the configured member name
	 */
	public
	String getMemberName();

	/**
	 * Returns the configured member type
	 */
	public
	MemberType getMemberType();

	/**
	 * Returns the configured provider-specific transport properties
	 */
	public
	Properties getTransportProperties();
}
