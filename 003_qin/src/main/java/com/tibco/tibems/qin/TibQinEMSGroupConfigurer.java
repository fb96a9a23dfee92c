package com.tibco.tibems.qin;

import java.util.Map;
import java.util.Properties;

/**
 * Used when creating a TIBEMS group connections, which can be used to represent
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
public class TibQinEMSGroupConfigurer implements TibQinGroupConfigurer {
	private MemberType _memberType = null;
	private String _groupName = null;
	private String _memberName = null;
	private Properties _properties = null;
	private Map<Object,Object> _sslParams = null;
	   

	private
	void _checkGroupConfiguration() {
		String qinPrefix = null;
		if( _groupName==null) 
			throw new IllegalArgumentException("Missing GroupName in TibQinGroupConfigurer");
		if( _memberName==null) 
			throw new IllegalArgumentException("Missing MemberName in TibQinGroupConfigurer");
		if( _memberType==null) 
			throw new IllegalArgumentException("Missing MemberType in TibQinGroupConfigurer");
		if( _properties==null) 
			throw new IllegalArgumentException("Missing Transport properties in TibQinGroupConfigurer");

		qinPrefix = _properties.getProperty(TibQin.PREFIX_PROP);
		if( qinPrefix != null && qinPrefix.length() > 16 ) {
			throw new IllegalArgumentException("Prefix is set too long in Transport properties");
		}
	}
	
	/**
	 * Create an EMS Group Configurer that can be used to configure an EMS
	 * group connection
	 * @param groupName the global name of the group that we are part of
	 * @param memberName this member's name: must be distinct within group
	 * @param memberType the type of member
	 * @param properties the transport properties
	 * @throws IllegalArgumentException missing or wrong configuration data
	 */
	public
	TibQinEMSGroupConfigurer(String groupName, String memberName, MemberType memberType,
							 Properties properties) {
		this(groupName,memberName,memberType,properties,null);
	}
	
	/**
	 * Create an EMS Group Configurer that can be used to configure an EMS
	 * group connection
	 * @param groupName the global name of the group that we are part of
	 * @param memberName this member's name: must be distinct within group
	 * @param memberType the type of member
	 * @param properties the transport properties
	 * @param sslParams SSL properties in named pairs of paramName and value
	 * @throws IllegalArgumentException missing or wrong configuration data
	 */
	public
	TibQinEMSGroupConfigurer(String groupName, String memberName, MemberType memberType,
							 Properties properties, Map<Object,Object> sslParams) {
		_memberType = memberType;
		_groupName = groupName;
		_memberName = memberName;
		_properties = properties;
		_sslParams = sslParams;

		_checkGroupConfiguration();
	}

	/**
	 * Returns the configured group name
	 */
	@Override
	public
	String getGroupName() {
		return _groupName;
	}

	/**
	 * Returns the configured member name
	 */
	@Override
	public
	String getMemberName() {
		return _memberName;
	}

	/**
	 * Returns the configured member type
	 */
	@Override
	public
	MemberType getMemberType() {
		return _memberType;
	}

	/**
	 * Returns the configured provider-specific transport properties
	 */
	@Override
	public Properties getTransportProperties() {
		return _properties;
	}

	/**
	 * Returns the configured SSL parameters
	 */
	public
	Map<Object,Object> getSSLParameters() {
		return _sslParams;
	}
}
