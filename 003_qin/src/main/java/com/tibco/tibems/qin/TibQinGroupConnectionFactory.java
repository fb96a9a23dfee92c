package com.tibco.tibems.qin;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * The factory of TIBQIN Group Connections
 * 
 * @see TibQinGroupConfigurer
 * 
 */
public class TibQinGroupConnectionFactory {
	private static Hashtable<String,Vector<TibQinGroupConnection>> _connectionGroups = new Hashtable<String,Vector<TibQinGroupConnection>>();

	/**
	 * Not a public API
	 * Remove the connection from the group that it registered with
	 */
	static void
	unregister(String groupName, TibQinGroupConnection connection) {
		synchronized(_connectionGroups) {
			if( groupName == null || connection == null ) return;

			Vector<TibQinGroupConnection> conns = null;
			conns = _connectionGroups.get(groupName);
			if( conns != null ) {
				conns.remove(connection);
				if( conns.isEmpty() ) {
					_connectionGroups.remove(groupName);
				}
			}
		}
	}

	/** 
	 * Creates a TibQin group connection
	 * 
	 * @see TibQinGroupConfigurer
	 * 
	 * @param cc QinGroup configuration
	 * @throws TibQinException can happen for different exceptions
	 */
	public static
	TibQinGroupConnection
	createGroupConnection( TibQinGroupConfigurer cc ) throws TibQinException {
		TibQinGroupConnectionImpl connection = null;

		if(cc==null)	throw new IllegalArgumentException("Null GroupConfigurer");

		connection = new TibQinGroupConnectionImpl();
		try {
			connection.initialize(cc);
		} catch (TibQinException ex) {
			throw ex;
		}

		String groupName = cc.getGroupName();
		synchronized(_connectionGroups) {
			Vector<TibQinGroupConnection> conns = null;
			conns = _connectionGroups.get(groupName);
			if( conns == null ) {
				conns = new Vector<TibQinGroupConnection>();
				_connectionGroups.put(groupName, conns);
			}
			conns.add(connection);
		}

		return connection;
	}
	
	/**
	 * Returns the complete list of pooled connections
	 * @return a collection of connections
	 */
	public static
	Collection<TibQinGroupConnection>
	getAllConnections() {
		Vector<TibQinGroupConnection> connections = new Vector<TibQinGroupConnection>();
		synchronized(_connectionGroups) {
			if( _connectionGroups.isEmpty() == false ) {
				Set<String> keys = _connectionGroups.keySet();
				Iterator<String> keyIter = keys.iterator();
				while(keyIter.hasNext()) {
					String group = keyIter.next();
					Vector<TibQinGroupConnection> conns = _connectionGroups.get(group);
					if( conns != null ) {
						connections.addAll(conns);
					}
				}
			}
		}
		return connections;
	}
}
