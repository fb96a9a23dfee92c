/*
 * Builds failover JMS connections over a list of server URLs. The configured server string is
 * split into URLs, one of which backs a current Tibjms factory, and connection creation moves on
 * to the other URLs when a connect fails. _initializeConnectionFactory must run first, because it
 * fills _failoverUrlStrings and _currentFactory, which the other methods read. _createConnection
 * retries createTibjmsConnection, which lets one thread at a time create through _lock and _state
 * and may replace _currentFactory. The result is wrapped in a UFO connection of the same topic,
 * queue or generic kind as this factory and kept in _ufoConns.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsConnection;
import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

class TibjmsUFOxCF implements Cloneable, Externalizable, TibjmsUFOxConst {
    private static final long serialVersionUID = -6809051395550195015L;
    /**
     * Format number that writeExternal writes first; readExternal accepts this value and 1, and
     * format 1 has no properties block after the client ID.
     */
    private static final int externalUID = 2;

    protected String             _serverUrls = null;
    protected String             _clientID = null;
    /**
     * Caller-supplied properties: _loadProperties reads the retry settings from them, and
     * writeExternal saves them.
     */
    protected HashMap            _properties = new HashMap();
    protected String[]           _failoverUrlStrings = null;
    /**
     * Tibjms factory for the URL now in use; _initializeConnectionFactory creates it and
     * createTibjmsConnection replaces it while failing over.
     */
    protected Object             _currentFactory = null;
    /**
     * Monitor guarding _state, so that only one thread at a time runs the body of
     * createTibjmsConnection.
     */
    protected Object             _lock = new Object();

    /**
     * Changed only through register and unregister, which synchronize on this object rather than
     * on _lock.
     */
    protected LinkedList<TibjmsUFOConnection> _ufoConns = 
        new LinkedList<TibjmsUFOConnection>(); //list of active conns

    // selectMode - indicates it's Random or Ordered
    private int _selectMode = _ORDERED_;
    /**
     * With _RANDOM_ the first URL is picked at random, and a reconnect jumps to a random URL
     * before trying; with _ORDERED_ the first parsed URL is used.
     */
    private static final int _ORDERED_ = 0;
    private static final int _RANDOM_ = 1;

    // state - indicates it's during creating Connection or normal
    private int _state = _NORMAL_;
    /**
     * _CREATING_ while a thread is inside createTibjmsConnection; other threads wait in
     * _setConnectionCreating until _setNormal runs.
     */
    private static final int _CREATING_ = 0;
    private static final int _NORMAL_ = 1;
    
    // connect attemptCount, attemptDelay and attemptTimeout (in msec)
    int _connectAttemptCount = 2;
    /**
     * The connect values drive the retry loop in _createConnection; the recovery timeout is put on
     * the factory while failing over during a reconnect.
     */
    int _connectAttemptDelay = 500;
    int _connectAttemptTimeout = 0;

    // recovery attemptCount, attemptDelay and attemptTimeout (in msec)
    int _recoveryAttemptCount = 4;
    int _recoveryAttemptDelay = 500;
    int _recoveryAttemptTimeout = 0;

    // JMS transport connect attributes
    int _tibConnectAttemptCount = 1;
    /**
     * _loadProperties writes the _tib* values into the Tibjms factory properties, so the
     * underlying factory gets a count of 1 and a delay of 500 and retrying is left to this class.
     */
    int _tibConnectAttemptDelay = 500;
    int _tibConnectAttemptTimeout = 0;

    // JMS transport recovery attributes
    int _tibReconnectAttemptCount = 1;
    int _tibReconnectAttemptDelay = 500;
    int _tibReconnectAttemptTimeout = 0;

    boolean _blockingOnRecovery = true;

   
    /* is failover on */
    private boolean _canFailover() {
	// True only when the URL string contains the separator; otherwise createTibjmsConnection
	// throws the first failure without trying other URLs.
	return _serverUrls != null && _serverUrls.indexOf(_URL_SEPARATOR_) != -1;
    }

    /* returns -1 if specified value is not found */
    private int _findUrlIndex(String url) {
        // Uses exact string equality against the parsed URLs; the result is -1 when the list is
        // null or the URL is absent.
        int index = -1;

        if (_failoverUrlStrings == null) return index;

        for (int i = 0; i < _failoverUrlStrings.length; i++)
            if (_failoverUrlStrings[i].equals(url)) return i;

        return index;
    }

    /* synchronize Connection creation */
    private void _setConnectionCreating()
        throws JMSException {

	synchronized (_lock) {
	    // The loop re-checks _state after each wakeup, so a thread woken by notifyAll keeps
	    // waiting if another thread claimed creation first.
	    while(_state == _CREATING_) { /* in creating mode */
		try {
		    _lock.wait();
		} catch (InterruptedException wie) {
                    JMSException jmse = new JMSException("InterruptedException has occurred ", null);
                    jmse.setLinkedException(wie);
                    throw jmse;
		}
	    }
	    // Claims creation for this thread; createTibjmsConnection releases it with _setNormal in a
	    // finally block, so waiters are freed even when the connect fails.
	    _state = _CREATING_;
	}
    }

    private void _setNormal() {
	synchronized (_lock) {
	    _state = _NORMAL_;
	    // Wakes every waiter; each one re-checks _state in its own loop.
	    _lock.notifyAll();
	}
    }

    protected void _initializeConnectionFactory(String serverUrls, String clientID, Map properties) {

        // _properties keeps the caller's values, while tibProperties gets them plus the forced
        // _tib* settings and goes to the Tibjms factory.
        HashMap tibProperties = new HashMap();
        java.util.Random random = new java.util.Random(System.currentTimeMillis());

	if (serverUrls != null) {
	    _serverUrls = serverUrls;
	} else {
	    // A null URL string falls back to the default broker constant, so _parseUrls is never
	    // given null here.
	    _serverUrls = _DEFAULT_BROKER;
	}

	_clientID = clientID;

        if (properties != null) {
            _properties.putAll(properties);
            tibProperties.putAll(properties);
        }

	// Runs before the factory is built, so tibProperties already holds the overwritten retry keys.
	_loadProperties(_properties, tibProperties);
	
	_failoverUrlStrings = _parseUrls(_serverUrls);

	int index = 0;
	if (_selectMode == _RANDOM_) {
	    // nextInt(Integer.MAX_VALUE) is never negative, so the remainder is a valid index; for
	    // example, 7 with 3 URLs gives index 1.
	    index = random.nextInt(Integer.MAX_VALUE) % _failoverUrlStrings.length;
	}
	else if (_selectMode == _ORDERED_) { /* not important */
	    index = 0;
	}
	else {
	    throw new RuntimeException("Unspecified server selection mode");
	}
	
	// The factory kind follows this object's interface, checking topic before queue, so that
	// _createConnectionByFactoryType can later cast it to the matching type.
	if ( this instanceof TopicConnectionFactory) {
	    _currentFactory = new TibjmsTopicConnectionFactory(_failoverUrlStrings[index],
                                                               clientID,
                                                               tibProperties);
	}
	else if ( this instanceof QueueConnectionFactory) {
	    _currentFactory = new TibjmsQueueConnectionFactory(_failoverUrlStrings[index],
                                                               clientID,
                                                               tibProperties);
	}
	else {
	    _currentFactory = new TibjmsConnectionFactory(_failoverUrlStrings[index],
                                                          clientID,
                                                          tibProperties);
	}
    }

    private void _loadProperties(HashMap properties, HashMap tibProperties) {

        if (properties == null || tibProperties == null)
            return;

	int propertyValue = 0;
        Object value = null;
        boolean cantimeout = false;

	// connect attemptCount
	value = properties.get("com.tibco.tibjms.connect.attemptcount");
	// Only a positive Integer counts; a missing value, another type, or zero or less leaves the
	// default. propertyValue is reset to 0 after each key so that one key's value cannot carry
	// into the next check.
	if (value != null && value instanceof Integer)
	    propertyValue = ((Integer) value).intValue();
	if (propertyValue > 0)
	    _connectAttemptCount = propertyValue;

	propertyValue = 0;

	// connect attemptDelay
	value = properties.get("com.tibco.tibjms.connect.attemptdelay");
	if (value != null && value instanceof Integer)
	    propertyValue = ((Integer) value).intValue();
	if (propertyValue > 0)
	    _connectAttemptDelay = (propertyValue > 250 ? propertyValue : 250);

	propertyValue = 0;
	
	// connect attemptTimeout
	value = properties.get("com.tibco.tibjms.connect.attempttimeout");
	if (value != null && value instanceof Integer)
	    propertyValue = ((Integer) value).intValue();
	// One timeout sets both the UFO layer and the Tibjms factory; cantimeout makes this key win
	// over the dotted alternative below.
	if (propertyValue > 0) {
	    _connectAttemptTimeout = propertyValue;
	    _tibConnectAttemptTimeout = propertyValue;
            cantimeout = true;
        }
	propertyValue = 0;

	// alternative connect attemptTimeout
        if (!cantimeout) {
            // Consulted only when the key above gave no positive Integer; it sets the same two
            // fields.
            value = properties.get("com.tibco.tibjms.connect.attempt.timeout");
            if (value != null && value instanceof Integer)
                propertyValue = ((Integer) value).intValue();
            if (propertyValue > 0) {
                _connectAttemptTimeout = propertyValue;
                _tibConnectAttemptTimeout = propertyValue;
            }
            propertyValue = 0;
        }

	// recovery attemptCount
	value = properties.get("com.tibco.tibjms.reconnect.attemptcount");
	if (value != null && value instanceof Integer)
	    propertyValue = ((Integer) value).intValue();
	if (propertyValue > 0)
	    _recoveryAttemptCount = propertyValue;
	
	propertyValue = 0;

	// recovery attemptDelay
	value = properties.get("com.tibco.tibjms.reconnect.attemptdelay");
	if (value != null && value instanceof Integer)
	    propertyValue = ((Integer) value).intValue();
	// Same 250 ms floor as the connect delay.
	if (propertyValue > 0)
	    _recoveryAttemptDelay = (propertyValue > 250 ? propertyValue : 250);

	propertyValue = 0;

	// recovery attemptTimeout
	value = properties.get("com.tibco.tibjms.reconnect.attempttimeout");
	if (value != null && value instanceof Integer)
	    propertyValue = ((Integer) value).intValue();
	// Sets both the recovery timeout used while failing over and the reconnect timeout passed to
	// the Tibjms factory.
	if (propertyValue > 0) {
	    _recoveryAttemptTimeout = propertyValue;
            _tibReconnectAttemptTimeout = propertyValue;
        }
	propertyValue = 0;

        // load factory defaults
        tibProperties.put("com.tibco.tibjms.connect.attemptcount", new Integer(_tibConnectAttemptCount));
        tibProperties.put("com.tibco.tibjms.connect.attemptdelay", new Integer(_tibConnectAttemptDelay));
        tibProperties.put("com.tibco.tibjms.connect.attempttimeout", new Integer(_tibConnectAttemptTimeout));
        tibProperties.put("com.tibco.tibjms.reconnect.attemptcount", new Integer(_tibReconnectAttemptCount));
        tibProperties.put("com.tibco.tibjms.reconnect.attemptdelay", new Integer(_tibReconnectAttemptDelay));
        tibProperties.put("com.tibco.tibjms.reconnect.attempttimeout", new Integer(_tibReconnectAttemptTimeout));
    }
	
    // parse 'url[+url]*'
    static protected String[] _parseUrls(String serverUrls) {
	Vector urls = new Vector();
	
	// Null input gives null; a string without the separator gives a one-element array.
	if (serverUrls == null) return null;

	if (serverUrls.indexOf(_URL_SEPARATOR_) != -1) {
	    String serverUrl = null;
	    // Each pass takes the text up to the next separator. An empty piece between two separators
	    // becomes an empty entry, but a trailing separator adds none, because the loop stops once
	    // from reaches the end.
	    for (int from = 0; from < serverUrls.length(); ) {
		int to = serverUrls.indexOf(_URL_SEPARATOR_, from);
		if (to == -1) {
		    serverUrl = serverUrls.substring(from);
		} else {
		    serverUrl = serverUrls.substring(from, to);
		}
		urls.add(serverUrl);
		if (to == -1) {
		    break;
		} else {
		    from = to + 1;
		}
	    }
	}
	else {
	    urls.add(serverUrls);
	}

	String[] urlsArray = new String[urls.size()];
	for (int i = 0; i < urls.size(); i++) {
	    urlsArray[i] = (String)urls.elementAt(i);
	}

	return urlsArray;
    }

    /* returns TibjmsConnection based on a specified
     * factoryType (queue,topic) and user credentials
     */
    protected Connection _createConnectionByFactoryType(Object factory,
                                                        String username,
                                                        String password)
        throws JMSException {

	Connection conn = null;
	// The create call is chosen by this object's interface, and factory is cast to match, so it
	// must be of the kind this class built; if no interface matches, null is returned.
	if (this instanceof TopicConnectionFactory)
	    conn = ((TopicConnectionFactory)factory).createTopicConnection(username,
                                                                           password);
	else if (this instanceof QueueConnectionFactory)
	    conn = ((QueueConnectionFactory)factory).createQueueConnection(username,
                                                                           password);
	else if (this instanceof ConnectionFactory)
	    conn = ((ConnectionFactory)factory).createConnection(username,
                                                                 password);
        
	return conn;
    }

    /* returns next server url */
    protected Object _getNextFactory(Object cf, int selectType) {

	Random random = new Random();
	Object currentFactory = cf;
        int index = 0;
        int nextIndex = 0;
	String currentUrl = null;
	String clientID = null;
	Map properties = null;

        Object factory = null;

	//find current url index
        currentUrl = ((TibjmsConnectionFactory)currentFactory).getUrl();
	// A URL not in the list gives -1, which ordered mode turns into index 0. For example, with
	// three URLs and the current one at index 2, ordered mode gives (2+1)%3 = 0.
	nextIndex = index = _findUrlIndex(currentUrl);

	// get next attempt url
	if (selectType == _RANDOM_)
	    nextIndex = (nextIndex + random.nextInt(Integer.MAX_VALUE)) % _failoverUrlStrings.length;
	else // ORDERED
	    nextIndex = (nextIndex + 1) % _failoverUrlStrings.length;

	// if new: build new factory from an existing one
	if (nextIndex != index) {
	    // The new factory copies the client ID and properties from the current one, so the forced
	    // _tib* retry keys carry over to the next URL.
	    clientID = ((TibjmsConnectionFactory)currentFactory).getClientID();
	    properties = ((TibjmsConnectionFactory)currentFactory).getProperties();
	    if (this instanceof QueueConnectionFactory) {
		factory = new TibjmsQueueConnectionFactory(_failoverUrlStrings[nextIndex],
                                                           clientID,
                                                           properties);
            }
	    else if (this instanceof TopicConnectionFactory) {
		factory = new TibjmsTopicConnectionFactory(_failoverUrlStrings[nextIndex],
                                                           clientID,
                                                           properties);
            }
	    else {
		factory = new TibjmsConnectionFactory(_failoverUrlStrings[nextIndex],
                                                      clientID,
                                                      properties);
            }
	} else { // not important
            // A random step can land on the current index; then the same factory object is
            // returned.
            factory = currentFactory;
	}

        return factory;
    }

    protected TibjmsUFOConnection _createConnection(String username,
                                                    String password)
        throws JMSException {
	
	TibjmsUFOConnection conn = null;
	TibjmsConnection tconn = null;

	Random random = null;
        
	// Each attempt calls createTibjmsConnection, which may itself walk every failover URL, so one
	// pass here can try several servers.
	for (int i = 0; i < _connectAttemptCount; i++) {
	    if (i > 0) {
		try {
		    random = new Random();
		    // Waits the connect delay plus up to 100 ms of jitter; with the default 500 the wait
		    // is between 500 and 600 ms.
		    Thread.sleep((long)_connectAttemptDelay +
                                 (long)(random.nextDouble() * 100));
		} catch (InterruptedException ie) {
		    // Sets the interrupt flag again before reporting the interruption as a JMSException
		    // with the cause linked.
		    Thread.currentThread().interrupt();
                    JMSException jmse = new JMSException("InterruptedException has occurred ", null);
                    jmse.setLinkedException(ie);
                    throw jmse;
		}
	    }
	    
	    try {
                // Create a Tibjms connection
                tconn = createTibjmsConnection(username,
                                               password,
                                               false);

		break; // connected
	    } catch (JMSException je) {
		// Failures before the last attempt are dropped, and the last one is rethrown to the
		// caller.
		if (i == (_connectAttemptCount - 1)) {
		    throw je;
		}
	    }
	}

	//create TibjmsUFOConnection
	if (this instanceof TopicConnectionFactory)
	    conn = new TibjmsUFOTopicConnection(this, tconn,
                                                username, password);
	else if (this instanceof QueueConnectionFactory)
	    conn = new TibjmsUFOQueueConnection(this, tconn,
                                                username, password);
	else if (this instanceof ConnectionFactory)
	    conn = new TibjmsUFOConnection(this, tconn,
                                           username, password);
	
    	// Tracked in _ufoConns until unregister removes it; register ignores null.
    	register(conn);

	return conn;
    }
    
    /* create Tibjms connection */
    TibjmsConnection createTibjmsConnection(String username, String password,
					    boolean reconnect)
        throws JMSException {

	TibjmsConnection   conn  = null;
	
        JMSException       error = null;

	// Blocks until no other thread is creating; the matching _setNormal is in the finally below.
	_setConnectionCreating(); /* synchronize Tibjms connection creation */

        try {
            // Only a reconnect in random mode moves to another URL before the first try; a first
            // connect uses the factory chosen at initialization.
            if (reconnect && _selectMode == _RANDOM_) {
                _currentFactory = _getNextFactory(_currentFactory, _RANDOM_);
            }
		
            // Create a Tibjms connection
            conn = (TibjmsConnection)_createConnectionByFactoryType(_currentFactory,
                                                                    username,
                                                                    password);
	    
			
        } catch (JMSException je0) {
	    conn = null;
            error = je0;
	    
            // Without the separator in the URL string, the first failure is thrown unchanged.
            if (_canFailover()) {
                // On reconnect the recovery timeout is set on the factory that just failed, before
                // the loop derives the next factories from it.
                if (reconnect)
                    ((TibjmsConnectionFactory) _currentFactory).setConnAttemptTimeout(_recoveryAttemptTimeout);
		
                // For example, with three URLs and index 0 failing: i=0 tries index 1, and i=1
                // tries index 2. If that also fails, the branch below moves to index 0 and stops
                // with that error.
                for (int i = 0; i < _failoverUrlStrings.length; i++) {
                    _currentFactory = _getNextFactory(_currentFactory, _ORDERED_);
		
                    try {
                        // Create a Tibjms connection
                        conn = (TibjmsConnection)_createConnectionByFactoryType(_currentFactory,
                                                                                username,
                                                                                password);

                        error = null;

                        // The new factory goes back to the ordinary connect timeout once a
                        // reconnect succeeds.
                        if (reconnect) //reset the Tibjms connect attemptTimeout
                            ((TibjmsConnectionFactory) _currentFactory).setConnAttemptTimeout(_connectAttemptTimeout);
                        
                        break; // connected
		    
                    } catch (JMSException je1) {
                        // At the second-to-last pass the factory is advanced once more, and the
                        // loop ends with this failure recorded as the error to throw.
                        if (i == (_failoverUrlStrings.length - 2)) {
                            _currentFactory = _getNextFactory(_currentFactory, _ORDERED_);
                            error = je1;
                            break;
                        }

                    }
                } // for
            }
            
            // error still holds the first failure or a failover failure; it is thrown after the
            // finally has released creation.
            if (error != null) { // failed to recover
                throw error;
            }
        } finally {
            // Always releases creation so that threads waiting in _setConnectionCreating can
            // proceed.
            _setNormal();
        }

        return conn;
    }
	
    /**
     * Synchronized on this object, like register, so the list is never changed by two threads at
     * once.
     */
    synchronized void unregister(TibjmsUFOConnection ufo) {
        if (ufo != null)
            _ufoConns.remove(ufo);
    }

    synchronized void register(TibjmsUFOConnection ufo) {
	if (ufo != null)
	    _ufoConns.add(ufo);
    }

    String getServerUrls() {
	return _serverUrls;
    }

    public Object clone()
        throws CloneNotSupportedException {
        
	// The copy is shallow: _lock, _properties and _currentFactory stay shared with the original.
	TibjmsUFOxCF ufoxCF = (TibjmsUFOxCF)super.clone();
	// The clone gets its own empty list, so connections registered through one factory are not
	// tracked by the other.
	ufoxCF._ufoConns = new LinkedList<TibjmsUFOConnection>();
        
	return ufoxCF;
    }

    public void recoverConnection(Connection conn)
        throws JMSException {
        ((TibjmsUFOConnection)conn).recoverConnection();
    }

    public String toString() {
        return "UFOConnectionFactory" + "[" + "serverUrls=" + _serverUrls + ", factory=" + _currentFactory + "]";
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {

        // The stream must start with the format number; any value other than 1 or 2 is rejected as
        // corrupt.
        int UID = ((Integer)in.readObject()).intValue();
        if (UID != externalUID && UID != 1) { // corrupted input buffer
            throw new IOException("Corrupted input buffer");
        }
            
        _serverUrls = (String)in.readObject();
        _clientID  = (String)in.readObject();
        if (UID > 1) {
            // In format 2 a zero byte means no map follows, and the properties keep their current
            // value.
            byte isTibProps = ((Byte)in.readObject()).byteValue();
            if (isTibProps != 0)
                _properties = (HashMap)in.readObject();
        }
        // Rebuilds _failoverUrlStrings and _currentFactory from the restored values; the retry
        // fields are recomputed from the properties rather than read from the stream.
        _initializeConnectionFactory(_serverUrls, _clientID, _properties);
    }

    public void writeExternal(ObjectOutput out)
        throws IOException {
        out.writeObject(new Integer(externalUID));
        out.writeObject(_serverUrls);
        out.writeObject(_clientID);
        // The byte flag tells readExternal whether a properties map follows.
        if (_properties != null) {
            out.writeObject(new Byte((byte)1));
            out.writeObject(_properties);
        }
        else {
            out.writeObject(new Byte((byte)0));
        }
    }

    public String getCurrentUrl() {
        // Relies on every factory this class builds being a TibjmsConnectionFactory, so that
        // getUrl is available.
        return ((TibjmsConnectionFactory)_currentFactory).getUrl();
    }

}
