package com.tibco.tibems.ufo;

import com.tibco.tibjms.Tibjms;
import com.tibco.tibjms.TibjmsConnection;
import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;
import com.tibco.tibjms.Tibjmsx;
import com.tibco.tibjms.TibjmsxTrace;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.QueueConnectionFactory;
import jakarta.jms.TopicConnectionFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Common code for fault tolerant behavior of different
 * types of connection factories
 */
class TibjmsUFOxCF implements Cloneable, Externalizable, TibjmsUFOxConst
{
	private static final long serialVersionUID = -6809051395550195015L;

	/**
	 * externalUID version identifier for serialization
	 */
    private static final int externalUID = 2;
    
	/**
	 * The server url string passed in from the user
	 * This string may have one or more URL strings separated by _URL_SEPARATOR_
	 */
	protected String _serverUrls = null;
	
	/**
	 * clientID
	 */
	protected String _clientID = null;
	
	/**
	 * properties
	 */
	protected HashMap _properties = new HashMap();

	
	/**
	 * An array of each of the server URL string that are contained in
	 * serverUrls.
	 * 
	 */
	protected String[] _failoverUrlStrings = null;
	

	/**
	 * The index of the current factory in the fail over sequence.
	 */
	private int _curFailoverIndex = 0;
	

	
	/**
	 * The factory that will be used for the next attempt to connect
	 */
	protected Object _currentFactory = null;

    
	/**
   	 * Lock used to signal the end of connection creation
   	 */
	protected Object _lock = new Object();
    protected LinkedList<TibjmsUFOConnection> _ufoConns = new LinkedList<TibjmsUFOConnection>();
  	private int _state = _NORMAL_;

    private static final int _CREATING_ = 0;
    private static final int _NORMAL_ = 1;


	//attributes
    int _connectAttemptCount = 2;
    int _connectAttemptDelay = 500;
    int _connectAttemptTimeout = 0;
    int _recoveryAttemptCount = 4;
    int _recoveryAttemptDelay = 500;
    int _recoveryAttemptTimeout = 0;

    // passing special attributes down to underlying layer; default values are here

    int _tibConnectAttemptCount = 1;
    int _tibConnectAttemptDelay = 500;
    int _tibConnectAttemptTimeout = 0;
    int _tibReconnectAttemptCount = 1;
    int _tibReconnectAttemptDelay = 500;
    int _tibReconnectAttemptTimeout = 0;

    boolean _blockingOnRecovery = true;

	/**
   	 * State used to determine if we can failover
   	 */
	private boolean _canFailover() 
	{
		// Failover is possible only when the URL string lists more than one URL; otherwise the
		// first failure is rethrown.
		return
			( _serverUrls!=null && 
			  _serverUrls.indexOf(TibjmsUFOxConst._URL_SEPARATOR_)!=-1);
	}
	

    private void _setConnectionCreating() 
    throws JMSException
    {
      synchronized(_lock)
      {
        // A loop rather than a single wait, so a woken thread rechecks the state. After notifyAll
        // only one waiter takes the _CREATING_ state and the rest wait again.
        while(_state == _CREATING_)
        {
          try	
          { 
            // If interrupted while waiting, this thread gives up with a JMSException carrying the
            // InterruptedException and leaves the state as another thread set it.
            _lock.wait();  
          }
          catch(InterruptedException e)	
          {
            JMSException jmsex = new JMSException("InterruptedException has occurred ",null);
            jmsex.setLinkedException(e);
            throw jmsex; 
          }    
        }
        _state = _CREATING_;
       }
    }


  	/**
  	 * set state to normal and wake up the waiting threads.
  	 * the connection creation is complete
  	 */
    private void _setNormal() 
    {     
    	synchronized(_lock)
    	{
    		_state = _NORMAL_;
    		_lock.notifyAll ();
    	}
    }
    
	/**
	 * Create the failover Url strings from the server url string parameter
	 * Create a generic, queue or topic specific version of the factory based on
	 * whether this factory implements
	 * <code>QueueConnectionFactory</code> or
	 * <code>TopicConnectionFactory</code>.
	 * 
	 */
	protected void _initializeConnectionFactory(
	        String serverUrls, String clientID, Map properties)
	{
		HashMap props = new HashMap();
	 
        if (serverUrls != null) {
            _serverUrls = serverUrls;
        } else {
            // A null URL falls back to _DEFAULT_BROKER, so _failoverUrlStrings always has at least
            // one element below.
            _serverUrls = _DEFAULT_BROKER;
        }
		
		_clientID = clientID;
		
		if (properties != null) {
		    _properties.putAll(properties);
		    props.putAll(properties);
		}
	        // _properties must already hold the user map here, because _loadProperties reads from
	        // it and writes only into props.
	        _loadProperties(_properties, props);
		   // create the failover string object
		   _failoverUrlStrings = _parseUrls(_serverUrls);

		// create the factory
		if (this instanceof TopicConnectionFactory) {
		    // This type test must agree with _createConnectionByFactoryType and _getNextFactory,
		    // which cast _currentFactory to the matching Tibjms factory class.
		    _currentFactory = new TibjmsTopicConnectionFactory(
		            _failoverUrlStrings[0], clientID, props);
		} 
		else if (this instanceof QueueConnectionFactory) {
			_currentFactory = new TibjmsQueueConnectionFactory(
			        _failoverUrlStrings[0], clientID, props);
		} 
		else {
		    _currentFactory = new TibjmsConnectionFactory(
		            _failoverUrlStrings[0], clientID, props);
		}

	}
	
	private void _loadProperties(HashMap properties, HashMap secondaryProperties)
	{
	    Object value = null;
	    int i = 0;
	    // The first map is the retained one and the second is the copy for the underlying factory.
	    // Only positive Integer values count; other types and non-positive values leave the
	    // defaults.
	    if(properties == null || secondaryProperties ==null)
	        return;
	    value = properties.get("com.tibco.tibjms.connect.attemptcount");
	    if(value != null && value instanceof Integer)
	        i = ((Integer)value).intValue();
	    if(i > 0)
	        _connectAttemptCount = i;   
	        
	    i = 0;
	    value = properties.get("com.tibco.tibjms.connect.attemptdelay");
	    if(value != null && value instanceof Integer)
	        i = ((Integer)value).intValue();
	    // Delays under 250 ms are raised to 250; e.g. 100 becomes 250 and 800 stays 800.
	    if(i > 0)
	        _connectAttemptDelay = (i > 250) ? i : 250;
	        
	    i = 0;
	    value = properties.get("com.tibco.tibjms.connect.attempttimeout");
	    if(value != null && value instanceof Integer)
	        i = ((Integer)value).intValue();
	    boolean setAttemptTimeout = false;
	    if(i > 0 )
	    {
	        _connectAttemptTimeout = i;
	        _tibConnectAttemptTimeout = i; 

	        setAttemptTimeout = true;
	    }
	    i = 0;
	    // "attempttimeout" wins; "attempt.timeout" is read only when the first is absent or not
	    // positive.
	    if(!setAttemptTimeout)
	    {
	    	value = properties.get("com.tibco.tibjms.connect.attempt.timeout");
	    	if(value != null && value instanceof Integer)
	    		i = ((Integer)value).intValue();
	    	if(i > 0 )
	    	{
	    		_connectAttemptTimeout = i;
	    		_tibConnectAttemptTimeout = i;
	    	}
	    }
	    
	    i = 0;
	    value = properties.get("com.tibco.tibjms.reconnect.attemptcount");
	    if(value != null && value instanceof Integer)
	        i = ((Integer)value).intValue();
	    if(i > 0)
	        _recoveryAttemptCount = i;
	        
	    i=0;
	    value = properties.get("com.tibco.tibjms.reconnect.attemptdelay");
	    if(value != null && value instanceof Integer)
	        i = ((Integer)value).intValue();	    	
	    if(i > 0)
	        _recoveryAttemptDelay = (i > 250) ? i : 250;
	        
	    i=0;
	    value = properties.get("com.tibco.tibjms.reconnect.attempttimeout");
	    if(value != null && value instanceof Integer)
	        i = ((Integer)value).intValue();
	    if(i > 0)
	    {
	        _recoveryAttemptTimeout = i;				
	        _tibReconnectAttemptTimeout = i;
	    }  
	    
//	     passing special attributes down to underlying layer; default values are here
	    secondaryProperties.put("com.tibco.tibjms.connect.attemptcount",
	    		new Integer(_tibConnectAttemptCount));
	    
	    // Together with the put above, these replace any user count and delay in the copy handed
	    // to the underlying factory. By default it makes one attempt per URL and the retry loops
	    // in this class supply the rest; only the timeouts follow the user's settings.
	    secondaryProperties.put("com.tibco.tibjms.connect.attemptdelay",
	    		new Integer(_tibConnectAttemptDelay));
	    
	    secondaryProperties.put("com.tibco.tibjms.connect.attempttimeout",
	    		new Integer(_tibConnectAttemptTimeout));
	    
	    secondaryProperties.put("com.tibco.tibjms.reconnect.attemptcount",
	    		new Integer(_tibReconnectAttemptCount));
	    
	    secondaryProperties.put("com.tibco.tibjms.reconnect.attemptdelay",
	    		new Integer(_tibReconnectAttemptDelay));
	    
	    secondaryProperties.put("com.tibco.tibjms.reconnect.attempttimeout",
	    		new Integer(_tibReconnectAttemptTimeout));	    
	    
		
	}

	/**
	 * Parse the individual url strings from a composite url string.
	 */
	protected static String[] _parseUrls(String urlStr) {
		// break this up into its component urls
		Vector urls = new Vector();
		int lastFound = 0;
		int foundIndex = 0;

		// Null in gives null out; a string without a separator, even an empty one, gives a
		// one-element array.
		if (urlStr == null) {
			return null;
		}
		
		int lastIndex = urlStr.length();
		
		if (urlStr.indexOf(TibjmsUFOxConst._URL_SEPARATOR_) == -1) {
			urls.add(urlStr);
		} else {
			while (lastFound < lastIndex) {
				// Parsing resumes one character past each separator, so the separator is taken as
				// one character long. Adjacent or leading separators yield empty strings. A
				// trailing separator adds no empty element, because the loop ends when lastFound
				// reaches the length.
				foundIndex = urlStr.indexOf(TibjmsUFOxConst._URL_SEPARATOR_, lastFound);
				String aUrl;
				
				if (foundIndex == -1) {
					aUrl = urlStr.substring(lastFound);
				} else {
					aUrl = urlStr.substring(lastFound, foundIndex);
				}
				urls.add(aUrl);
				
				if (foundIndex == -1) {
					break;
				}
				
				lastFound = foundIndex + 1;
			}
		}
		
		String[] _aUrls = new String[urls.size()];
		for (int i = 0; i < urls.size(); i++) {
			_aUrls[i] = (String) urls.elementAt(i);
		}
		return _aUrls;
	}
    
	protected Connection _createConnectionByFactoryType(
		Object factory,	String username, String password
	)
	throws JMSException
	{
		Connection tibCon = null;
		
		if (this instanceof TopicConnectionFactory) {
			TopicConnectionFactory tibjmsCF = (TopicConnectionFactory) factory;
            ((TibjmsTopicConnectionFactory)tibjmsCF)._wasCreatedByUfo = true;
			tibCon = tibjmsCF.createTopicConnection(username,password);
		} else if (this instanceof QueueConnectionFactory) {
			QueueConnectionFactory tibjmsCF = (QueueConnectionFactory) factory;
			((TibjmsQueueConnectionFactory)tibjmsCF)._wasCreatedByUfo = true;
			tibCon = tibjmsCF.createQueueConnection(username,password);
		} else if (this instanceof ConnectionFactory){
			ConnectionFactory tibjmsCF = (ConnectionFactory) factory;
			((TibjmsConnectionFactory)tibjmsCF)._wasCreatedByUfo = true;
			tibCon = tibjmsCF.createConnection(username,password);
		}
		
		return tibCon;
	}


	/**
	 * Get the factory to use for the next attempt
	 * at connecting on fail over.  Increment the index of the current
	 * position in the sequence.  Switch to the next factory in the sequence
	 * and return it.
     * @return 
     * Object factory
     */
	protected Object _getNextFactory() {
		Object tibjmsCF = null;
		// increment to the next position
		// do check for max index (mod)
		_curFailoverIndex = (_curFailoverIndex +1) % _failoverUrlStrings.length;
		// The replacement takes clientID and properties from the current factory, so the settings
		// of the first factory follow every failover.
		String clientID = ((TibjmsConnectionFactory)_currentFactory).getClientID();
		Map propTable = ((TibjmsConnectionFactory)_currentFactory).getProperties();
		
		// switch to the next factory in the sequence with the same properties as the original one
		if (this instanceof QueueConnectionFactory) {
			tibjmsCF = new TibjmsQueueConnectionFactory(
					_failoverUrlStrings[_curFailoverIndex],
					clientID, propTable);
		} else if (this instanceof TopicConnectionFactory) {
			tibjmsCF = new TibjmsTopicConnectionFactory(
				_failoverUrlStrings[_curFailoverIndex],
				clientID, propTable);
		} else {
			tibjmsCF = new TibjmsConnectionFactory(
				_failoverUrlStrings[_curFailoverIndex],
				clientID, propTable);
		}
		return tibjmsCF;
	}
	
	private void _setConnectAttemptParms()
	{
		// When set, none of the global overrides or floors below apply.
		if (Tibjmsx.restore830ConnectBehavior)
			return;

	    StringTokenizer st;
	    String token;
	    // Global settings from Tibjms override this factory's properties and are also written into
	    // _properties, so they show in toString and in serialized form.
	    String attemptParms = Tibjms.getConnectAttempts();
	    if(attemptParms != null)
	    {
	    	int delay = 0;
	    	int count = 0;
	        // The setting has the form "count,delay"; e.g. "5,1000" gives five attempts 1000 ms
	        // apart. A missing or unparsable token becomes 0 and leaves the current value.
	        st = new StringTokenizer(attemptParms, ",");
	        // first token is the attempt count, second one the attempt delay
	        if(st.hasMoreTokens())
	        {
	            token = st.nextToken();
	            try {
	                count = Integer.parseInt(token);
	            }
	            catch(NumberFormatException nfe) {
	                count = 0;
	            }
	        }
	        if(st.hasMoreTokens())
	        {
	            token = st.nextToken();
	            try {
	                delay = Integer.parseInt(token);
	            }
	            catch(NumberFormatException nfe) {
	                delay = 0;
	            }
	        }
	        if(count > 0)
	        {
	            _connectAttemptCount = count;
	            _properties.put("com.tibco.tibjms.connect.attemptcount", new Integer(_connectAttemptCount));
	        }
	        if(delay > 0)
	        {
	            _connectAttemptDelay = delay;
	            _properties.put("com.tibco.tibjms.connect.attemptdelay", new Integer(_connectAttemptDelay));
	        }

	    }
	    
	    if( Tibjms.getConnectAttemptTimeout() > 0)
	    {
	    	_connectAttemptTimeout = Tibjms.getConnectAttemptTimeout();
	    	_properties.put("com.tibco.tibjms.connect.attempttimeout", new Integer(_connectAttemptTimeout));
	    }
	    
	    attemptParms = Tibjms.getReconnectAttempts();
	    if(attemptParms != null)
	    {
	    	int delay = 0;
	    	int count = 0;
	        st = new StringTokenizer(attemptParms, ",");
	        if(st.hasMoreTokens())
	        {
	            token = st.nextToken();
	            try {
	                count = Integer.parseInt(token);
	            }
	            catch(NumberFormatException nfe) {
	                count = 0;
	            }
	        }
	        if(st.hasMoreTokens())
	        {
	            token = st.nextToken();
	            try {
	                delay = Integer.parseInt(token);
	            }
	            catch(NumberFormatException nfe) {
	                delay = 0;
	            }
	        }
	        if(count > 0)
	        {
	            _recoveryAttemptCount = count;
	            _properties.put("com.tibco.tibjms.reconnect.attemptcount", new Integer(_recoveryAttemptCount));
	        }
	        if(delay > 0)
	        {
	            _recoveryAttemptDelay = delay;
	            _properties.put("com.tibco.tibjms.reconnect.attemptdelay", new Integer(_recoveryAttemptDelay));
	        }

	    }
	    
	    if( Tibjms.getReconnectAttemptTimeout() > 0)
	    {
	    	_recoveryAttemptTimeout = Tibjms.getReconnectAttemptTimeout();
	    	_properties.put("com.tibco.tibjms.reconnect.attempttimeout", new Integer(_recoveryAttemptTimeout));
	    }
	    
        // These floors apply to per-factory and global values alike: delays under 250 ms become
        // 250 and timeouts under 100 ms become 100. For example, a global "3,100" ends as delay
        // 250.
        if(( _connectAttemptDelay > 0) && (_connectAttemptDelay < 250 ))
        {
        	_connectAttemptDelay = 250;
        	_properties.put("com.tibco.tibjms.connect.attemptdelay", new Integer(250));
        }
        if(( _connectAttemptTimeout > 0) && (_connectAttemptTimeout < 100) )
        {
        	_connectAttemptTimeout = 100;
        	_properties.put("com.tibco.tibjms.connect.attempttimeout", new Integer(100));
        }
        if(( _recoveryAttemptDelay > 0) && (_recoveryAttemptDelay < 250 ))
        {
        	_recoveryAttemptDelay = 250;
        	_properties.put("com.tibco.tibjms.reconnect.attemptdelay", new Integer(250));
        }
        if(( _recoveryAttemptTimeout > 0) && (_recoveryAttemptTimeout < 100 ))
        {
        	_recoveryAttemptTimeout = 100;
        	_properties.put("com.tibco.tibjms.reconnect.attempttimeout", new Integer(100));
        }

	}

	/**
    * Create a UFO Connection.      
	* Attempt to create a tib connection. 
	* Set all the attributes and create the type specific UFO connection
	* register with the CF
	* trace
	*@param username
	* @param  password
	* @return connection
	 * @throws JMSException 
	 */
	protected TibjmsUFOConnection _createConnection(String username, String password)
	throws JMSException 
	{
		TibjmsUFOConnection connection = null;
		TibjmsConnection tibCon = null;
		// Rereads the global settings on every call, so changes made through Tibjms between
		// connections take effect.
		_setConnectAttemptParms();
		    // The count is always at least 1 (default 2, and only positive values are assigned),
		    // and the last failure is rethrown, so tibCon is non-null after the loop.
		    for(int i = 0; i < _connectAttemptCount; i++)
		    {
			  if(i > 0)
		    	{
		      	   try
                   {
		              // delay random time plus connectAttemptDelay
                      Random r = new Random();                      
                      // There is no sleep before the first attempt. Later attempts wait the delay
                      // plus 0 to 99 ms of jitter, e.g. 500 to 599 ms at the default.
                      Thread.sleep((long)_connectAttemptDelay+(long)(r.nextDouble()*100)); 
                   }
                   catch(InterruptedException ie)
                   {
                      // Restores the interrupt flag, which Thread.sleep clears when it throws,
                      // before reporting the interruption.
                      Thread.currentThread().interrupt();
                      JMSException jmsex = new JMSException("InterruptedException has occurred ",null);
                      jmsex.setLinkedException(ie);
                      throw jmsex;
                   }
		    	}

		    	try
		    	{
		    		// Each attempt may itself fail over across all URLs before this loop sleeps
		    		// and retries.
		    		tibCon = createTibjmsConnection(username, password,false);
		    		break;
		    	}
		    	catch(JMSException e)
		    	{
		    		if(i == _connectAttemptCount - 1)
		    			throw e;
		    	}
		    }

		if (this instanceof TopicConnectionFactory) {
			connection = new TibjmsUFOTopicConnection(this, tibCon, username, password);		
		} else if (this instanceof QueueConnectionFactory) {
			connection = new TibjmsUFOQueueConnection(this, tibCon, username, password);
		} else if (this instanceof ConnectionFactory){
			connection = new TibjmsUFOConnection(this, tibCon, username, password);
		}

		//register
		register(connection);

		if (tibCon.getTraceTarget() != 0) {
			TibjmsxTrace.write(tibCon.getTraceTarget(), this.toString(), null);
		}
		
		return connection;
		
	}

	TibjmsConnection createTibjmsConnection(String username, String password, boolean isRecovery) throws JMSException
	{
		JMSException jmse = null;
		TibjmsConnection tibCon = null;
		
		// Only one thread creates or fails over at a time. Others block here until the finally
		// block calls _setNormal, so this method never advances _currentFactory and
		// _curFailoverIndex from two threads at once.
		_setConnectionCreating();
		
		try {
		try{
		     tibCon = (TibjmsConnection)_createConnectionByFactoryType(_currentFactory, username, password);
		     return tibCon;
		}catch(JMSException jmsEx) {
		    jmse = jmsEx;		    
		}

		if (!_canFailover()) {
			throw jmse;
		}

		// use the recovery timeout while failing over during recovery
	    if(isRecovery)
	    	((TibjmsConnectionFactory)_currentFactory).setConnAttemptTimeout(_recoveryAttemptTimeout);
	    
		/**
		 * Try each failover factory in turn until we run out of
		 * failover factories
		 */
		for (int i = 0; i < _failoverUrlStrings.length; ++i) {
			_currentFactory = _getNextFactory();

			try{
				tibCon =  (TibjmsConnection)_createConnectionByFactoryType(_currentFactory, username, password);
				// reset connect timeout
				if(isRecovery)
					 ((TibjmsConnectionFactory)_currentFactory).setConnAttemptTimeout(_connectAttemptTimeout);
				return tibCon;
			}
			catch(JMSException jmsException) {
				jmse = jmsException;
                // With two URLs, length-2 is 0, so once the primary and the one alternate have
                // both failed, the factory is moved back to the primary and the error thrown. In
                // general this leaves _currentFactory one step past the last factory tried, and
                // the next call starts from there.
                if (i == _failoverUrlStrings.length-2) 
                {     
                   _currentFactory = _getNextFactory();
						throw jmse;
				}
			}
		
		}
		
		return tibCon;
		} finally {
			// Runs on every exit, including the rethrow and return paths, so waiting threads are
			// always released.
			_setNormal();
		}
	}
	
	
	/**
	 * unregister the tibjmsUfoConnection from the CF
	 * @param connection
	 */
    synchronized void unregister(TibjmsUFOConnection connection)
    {
    	if(connection != null)
    		_ufoConns.remove(connection);
    }
    
    /**
     * Guarded by this object's monitor, which is separate from _lock used during connection
     * creation.
     */
    synchronized void register(TibjmsUFOConnection connection)
    {
    	if(connection != null)
    		_ufoConns.add(connection);
    }
	
	/**
     * Return URL(s) string for this connection factory
     * @return String the URL string
     */
    String getServerUrls() 
    {
        return _serverUrls;
    }
	
	/**The clone method
	 * @return TibjmsUFOxCF cloned object
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException  {		
		TibjmsUFOxCF cf = (TibjmsUFOxCF) super.clone();
		// The clone gets its own empty connection list, so connections registered with the
		// original are not tracked by the copy. Other reference fields are shared with the
		// original.
		cf._ufoConns = new LinkedList<TibjmsUFOConnection>();
		return cf;
	}
	
	public void recoverConnection(Connection conn)
	        throws JMSException
	{
		((TibjmsUFOConnection)conn).recoverConnection();
	}
	/**The toString method
	 * @return String representation of the connection factory
	 */	
	public String toString() {		
		String s = "";

        s += "UFOConnectionFactory[" + TibjmsUFOxConst._CONN_URL_PREFIX + _serverUrls;

		if (_properties != null) {
			s += ";Properties="+_properties;
		}
        s += TibjmsUFOxConst._CONN_URL_SUFFIX;
		return s;
	}
	/**
	 * Externalizable API
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Version 1 streams carry only URLs and client ID. Version 2 adds a flag byte, followed by
		// the property map when the flag is nonzero. Any other version is rejected.
		int version = ((Integer) in.readObject()).intValue();
		if (version == 1 || version == externalUID) {
            _serverUrls = (String) in.readObject();
            _clientID = (String) in.readObject();
            if (version > 1) {
                if (((Byte)in.readObject()).byteValue() != 0) {
                    _properties = (HashMap) in.readObject();
                }
            }
        } else {
            throw new IOException("Corrupted input buffer");
        }
        // Rebuilds the URL list and underlying factory from the restored fields, since neither is
        // written to the stream.
        _initializeConnectionFactory(_serverUrls, _clientID, _properties);
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
	    // Always writes version 2, so the flag byte is present even when properties are null.
	    out.writeObject(new Integer(externalUID));
	    out.writeObject(_serverUrls);
	    out.writeObject(_clientID);
	    if (_properties != null) {
		    out.writeObject(new Byte((byte)1));
	        out.writeObject(_properties);
	    } else {
		    out.writeObject(new Byte((byte)0));
	    }
	}
	
    /**
     * Return the current URL this connection factory is using.
     * @return String the URL string
     */
    public String getCurrentUrl() {
		return ((TibjmsConnectionFactory)_currentFactory).getUrl();
	}
}
