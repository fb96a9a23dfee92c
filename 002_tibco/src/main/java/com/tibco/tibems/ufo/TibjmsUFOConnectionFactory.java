package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsConnectionFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;

/**
 * This wrapper for the TibjmsConnectionFactory enables recovery of connections,
 * sessions, and durables after the failure of an external JMS provider server.
 * <p>
 * A new, special type of <code>Connection</code> is created by this factory,
 * the <code>TibjmsUFOConnection</code>. This has all functions of the
 * <code>Connection</code> interface. However, the creation of
 * <code>Session</code> objects from a wrapped connection will return a
 * <code>TibjmsUFOSession</code>, which in turn has all the features of the
 * normal <code>Session</code> in addition to recovery capabilities.
 */
public class TibjmsUFOConnectionFactory extends TibjmsUFOxCF implements ConnectionFactory, Externalizable, TibjmsUFOxConst {

	/** The version of the class for serialization. */
	private static final long serialVersionUID = 8341915923997921807L;

	/**
	 * Construct a fault-tolerant connection factory with default connection
	 * parameters.
	 */
	public TibjmsUFOConnectionFactory() {
		// All three settings are passed as null; what a null URL, client ID or property map turns
		// into is decided by _initializeConnectionFactory.
		super._initializeConnectionFactory(null, null, null);
	}

	/**
	 * Construct a fault-tolerant connection factory with a pre-set server URL
	 * or URL list.
	 *
	 * @param url
	 *            The server URL for this <code>TibjmsUFOxCF</code>.
	 */
	public TibjmsUFOConnectionFactory(String url) {

		super._initializeConnectionFactory(url, null, null);
	}

	/**
	 * Construct a fault-tolerant connection factory with a pre-set server URL
	 * or URL list, and a default client ID.
	 *
	 * @param url
	 *            The server URL for this <code>TibjmsUFOxCF</code>.
	 * @param clientId
	 *            The clientId for this <code>TibjmsUFOxCF</code>.
	 */
	public TibjmsUFOConnectionFactory(String url, String clientId) {

		super._initializeConnectionFactory(url, clientId, null);
	}

	/**
	 * Construct a fault-tolerant connection factory with specified connection
	 * parameters (url, clientId and properties).
	 *
	 * @param url
	 *            The server URL for this <code>TibjmsUFOxCF</code>.
	 * @param clientId
	 *            The clientId for this <code>TibjmsUFOxCF</code>.
	 * @param properties
	 *            Connection properties for this <code>TibjmsUFOxCF</code>.
	 */
	public TibjmsUFOConnectionFactory(String url, String clientId, Map properties) {
		// properties may be null; the one- and two-argument constructors pass null for it.
		super._initializeConnectionFactory(url, clientId, properties);
	}

	/**
	 * Construct a fault-tolerant connection factory with an underlying JMS
	 * connection factory.
	 *
	 * @param factory
	 *            The underlying JMS connection factory for this object.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: the
	 *                parameter is null.
	 */
	public TibjmsUFOConnectionFactory(TibjmsConnectionFactory factory) throws javax.jms.JMSException {

		// The null check runs before any getter is called, so a null argument gives a JMSException
		// instead of a NullPointerException, and the base is never initialized.
		if (factory == null) {
			throw new JMSException("null parameter");
		}

		// Only the URL, client ID and properties are read from factory; the factory object itself
		// is not passed on to the base initializer.
		super._initializeConnectionFactory(factory.getUrl(), factory.getClientID(), factory.getProperties());
	}

	/**
	 * Create a fault-tolerant connection with default user identity, just as
	 * for the method call createConnection(null, null).
	 *
	 * @return A <code>TibjmsUFOConnection</code> object.
	 */
	public Connection createConnection() throws javax.jms.JMSException {

		// This behaves the same as createConnection(null, null); what null credentials mean is
		// left to _createConnection.
		return super._createConnection(null, null);
	}

	/**
	 * Create a fault-tolerant connection with specified user identity.
	 *
	 * @param userName
	 *            The caller's user name
	 * @param userPassword
	 *            The caller's password
	 *
	 * @exception javax.jms.JMSException
	 *                Conditions under which this exception is thrown: the
	 *                connection cannot be instantiated.
	 */
	@Override
	public Connection createConnection(String userName, String userPassword) throws javax.jms.JMSException {

		return super._createConnection(userName, userPassword);
	}

	/**
	 * Create a new connection factory from a clone of this one
	 *
	 * @return a clone of this <code>TibjmsUFOConnectionFactory</code> object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {

		// Cloning is done by the base class; whether the clone shares the delegate factory and
		// _properties depends on that implementation.
		return super.clone();
	}

	// ********************************************************************
	// Methods added in JMS 2.0
	// ********************************************************************

	/**
	 * JMS 2.0 createContext() method. Not supported; it always throws
	 * {@code JMSRuntimeException}.
	 *
	 * @see javax.jms.ConnectionFactory#createContext()
	 */
	public JMSContext createContext() {
		// All four createContext overloads throw unconditionally, so callers of the JMS 2.0
		// simplified API must use createConnection instead. Nothing is created or opened before
		// the throw.
		throw new JMSRuntimeException("createContext is not supported");
	}

	/**
	 * JMS 2.0 createContext() method. Not supported; it always throws
	 * {@code JMSRuntimeException}.
	 *
	 * @see javax.jms.ConnectionFactory#createContext(int)
	 */
	public JMSContext createContext(int sessionMode) {
		throw new JMSRuntimeException("createContext is not supported");
	}

	/**
	 * JMS 2.0 createContext() method. Not supported; it always throws
	 * {@code JMSRuntimeException}.
	 *
	 * @see javax.jms.ConnectionFactory#createContext(String, String, int)
	 */
	public JMSContext createContext(String userName, String userPassword, int sessionMode) {
		throw new JMSRuntimeException("createContext is not supported");
	}

	/**
	 * JMS 2.0 createContext() method. Not supported; it always throws
	 * {@code JMSRuntimeException}.
	 *
	 * @see javax.jms.ConnectionFactory#createContext(String, String)
	 */
	public JMSContext createContext(String userName, String userPassword) {
		throw new JMSRuntimeException("createContext is not supported");
	}

	// ********************************************************************
	// delegated functions
	// ********************************************************************

	/**
	 * Set the server URL for this fault-tolerant connection factory.
	 *
	 * @param url
	 *            The new URL for the server, or a list of server URLs.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: URL format
	 *                is illegal.
	 */
	public void setServerUrl(String url) throws javax.jms.JMSException {

		String serverUrls;
		String[] urls;

		// A null URL falls back to _DEFAULT_BROKER, so passing null resets the factory to that
		// value rather than clearing it.
		serverUrls = (url != null) ? url : _DEFAULT_BROKER;

		// Parsing runs before anything is assigned, so an illegal URL list throws here and leaves
		// the delegate, _serverUrls and _failoverUrlStrings as they were.
		urls = this._parseUrls(serverUrls);

		((TibjmsConnectionFactory) this._currentFactory).setServerUrl(urls[0]);

		// Only the first parsed URL is given to the current delegate factory; the whole list is
		// kept here for failover. These fields are written only after the delegate accepted
		// urls[0], so a URL the delegate rejects leaves the previous list in force. If _parseUrls
		// returned an empty array, urls[0] would throw ArrayIndexOutOfBoundsException before
		// either field changed.
		this._serverUrls = serverUrls;
		this._failoverUrlStrings = urls;

	}

	/**
	 * Set the client ID for the next connections to be created by this
	 * <code>TibjmsUFOxCF</code> object.
	 * <p>
	 * Specify whenever initializing a connection to a server that would use
	 * this client ID for durable subscriptions.
	 *
	 * @param clientId
	 *            The client ID for the <code>TibjmsUFOxCF</code> object
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: client ID
	 *                is illegal.
	 */
	public void setClientID(String clientId) throws javax.jms.JMSException {

		((TibjmsConnectionFactory) this._currentFactory).setClientID(clientId);

	}

	/**
	 * Set the server-selection metric for future connections created from this
	 * <code>TibjmsUFOxCF</code> object.
	 *
	 * @param metric
	 *            The metric to be used for the connection factory.
	 *
	 */
	public void setMetric(int metric) throws javax.jms.JMSException {
		((TibjmsConnectionFactory) this._currentFactory).setMetric(metric);
	}

	/**
	 * Set the number of attempts to use when establishing new connections.
	 * Values that are not positive are ignored.
	 *
	 * @param count
	 *            The number of retries.
	 *
	 * @see #setConnAttemptDelay(int delay)
	 * @see #setConnAttemptTimeout(int timeout)
	 * @see #setReconnAttemptCount(int count)
	 * @see #setReconnAttemptDelay(int delay)
	 * @see #setReconnAttemptTimeout(int timeout)
	 */
	public void setConnAttemptCount(int count)
	{
		// Zero and negative counts are dropped silently, keeping the previous count. Unlike the
		// timeout setters, this never calls _currentFactory; the count is kept only in the field
		// and in _properties.
		if (count > 0){
			this._connectAttemptCount = count;
			// The field and the property entry are updated together inside the positive check, so
			// this setter cannot leave them disagreeing.
			this._properties.put("com.tibco.tibjms.connect.attemptcount", new Integer(this._connectAttemptCount));
		}
	}

	/**
	 * Set the delay between repeated connection attempts. Values that are not
	 * positive are ignored; values below 250 are raised to 250.
	 *
	 * @param delay
	 *            The delay.
	 *
	 * @see #setConnAttemptCount(int count)
	 * @see #setConnAttemptTimeout(int timeout)
	 * @see #setReconnAttemptCount(int count)
	 * @see #setReconnAttemptDelay(int delay)
	 * @see #setReconnAttemptTimeout(int timeout)
	 */
	public void setConnAttemptDelay(int delay)
	{
		if (delay > 0){
			this._connectAttemptDelay = delay;
			// The floor applies only after the positive check. For example, 100 becomes 250, 500
			// stays 500, and 0 or -5 is ignored so the earlier delay stays. The clamped value, not
			// the argument, is what is stored in the field and in _properties.
			if (this._connectAttemptDelay < 250) {
				this._connectAttemptDelay = 250;
			}
			this._properties.put("com.tibco.tibjms.connect.attemptdelay", new Integer(this._connectAttemptDelay));
		}
	}

	/**
	 * Set the number of reconnection attempts to make. Values that are not
	 * positive are ignored.
	 *
	 * @param count
	 *            The number of repeated attempts to reconnect.
	 *
	 * @see #setConnAttemptCount(int count)
	 * @see #setConnAttemptDelay(int delay)
	 * @see #setConnAttemptTimeout(int timeout)
	 * @see #setReconnAttemptDelay(int delay)
	 * @see #setReconnAttemptTimeout(int timeout)
	 */
	public void setReconnAttemptCount(int count)
	{
		// This follows the same rule as setConnAttemptCount: non-positive values are ignored and
		// the previous count is kept. The value is stored in the field and _properties, not on
		// _currentFactory.
		if (count > 0){
			this._recoveryAttemptCount = count;
			this._properties.put("com.tibco.tibjms.reconnect.attemptcount", new Integer(this._recoveryAttemptCount));
		}
	}

	/**
	 * Set the delay between repeated reconnection attempts. Values that are not
	 * positive are ignored; values below 250 are raised to 250.
	 *
	 * @param delay
	 *            The delay.
	 *
	 * @see #setConnAttemptCount(int count)
	 * @see #setConnAttemptDelay(int delay)
	 * @see #setConnAttemptTimeout(int timeout)
	 * @see #setReconnAttemptCount(int count)
	 * @see #setReconnAttemptTimeout(int timeout)
	 */
	public void setReconnAttemptDelay(int delay)
	{
		if (delay > 0){
			this._recoveryAttemptDelay = delay;
			// This uses the same floor as the connect delay: 1 to 249 become 250, larger values
			// pass through, and non-positive values change nothing.
			if (this._recoveryAttemptDelay < 250) {
				this._recoveryAttemptDelay = 250;
			}
			this._properties.put("com.tibco.tibjms.reconnect.attemptdelay", new Integer(this._recoveryAttemptDelay));
		}
	}

	/**
	 * Set the user name that will be used if no user name is specified
	 * explicitly when creating a connection.
	 *
	 * @param userName
	 *            The name of the user, or <code>null</code>.
	 */
	public void setUserName(String userName) {
		((TibjmsConnectionFactory) this._currentFactory).setUserName(userName);
	}

	/**
	 * Set the user password that will be used if no user name is specified
	 * explicitly when creating a connection.
	 *
	 * @param userPassword
	 *            The password of the user, or <code>null</code>.
	 */
	public void setUserPassword(String userPassword) {
		((TibjmsConnectionFactory) this._currentFactory).setUserPassword(userPassword);
	}

	/**
	 * Set the SSL vendor, for SSL connections.
	 *
	 * @param vendor
	 *            The SSL software vendor.
	 *
	 * @see #setSSLTrace(Boolean trace)
	 */
	public void setSSLVendor(String vendor) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLVendor(vendor);
	}

	/**
	 * Enable or disable tracing of SSL software initialization.
	 *
	 * @param trace
	 *            To enable, set <code>Boolean.TRUE</code>.
	 *
	 * @see #setSSLVendor(String vendor)
	 */
	public void setSSLTrace(Boolean trace) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLTrace(trace);
	}

	/**
	 * Enable or disable advanced tracing of SSL software.
	 *
	 * @param debugTrace
	 *            To enable, set <code>Boolean.TRUE</code>.
	 *
	 * @see #setSSLVendor(String vendor)
	 */
	public void setSSLDebugTrace(Boolean debugTrace) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLDebugTrace(debugTrace);
	}

	/**
	 * Set whether the client should verify the server's SSL certificates with
	 * the TIBCO EMS server's certificates.
	 *
	 * @param enable
	 *            To enable certificate verification, set
	 *            <code>Boolean.TRUE</code>.
	 *
	 * @see #setSSLEnableVerifyHostName(Boolean)
	 * @see #setSSLExpectedHostName(String)
	 */
	public void setSSLEnableVerifyHost(Boolean enable) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLEnableVerifyHost(enable);
	}

	/**
	 * Set whether the client should verify the server's SSL certificates with
	 * the host name of the TIBCO EMS server.
	 *
	 * @param enable
	 *            To enable detailed verification, set Boolean.TRUE.
	 *
	 * @see #setSSLEnableVerifyHost(Boolean)
	 * @see #setSSLExpectedHostName(String)
	 */
	public void setSSLEnableVerifyHostName(Boolean enable) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLEnableVerifyHostName(enable);
	}

	/**
	 * Set the host name that the client expects to match the TIBCO EMS server's
	 * certificates.
	 *
	 * @param hostName
	 *            The expected host name.
	 *
	 * @see #setSSLEnableVerifyHost(Boolean)
	 * @see #setSSLEnableVerifyHostName(Boolean)
	 */
	public void setSSLExpectedHostName(String hostName) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLExpectedHostName(hostName);
	}

	/**
	 * Set whether the client should authenticate the server.
	 *
	 * @param authOnly
	 *            set to <code>Boolean.TRUE</code> if client should only
	 *            authenticate server and not provide identity.
	 */
	public void setSSLAuthOnly(Boolean authOnly) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLAuthOnly(authOnly);
	}

	/**
	 * Set the trusted certificate file for certificate authentication.
	 *
	 * @param certificate
	 *            File name.
	 */
	public void setSSLTrustedCertificate(String certificate) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLTrustedCertificate(certificate);
	}

	/**
	 * Set the trusted certificate file for certificate authentication.
	 *
	 * @param certificate
	 *            File name.
	 * @param password
	 *            The password, or <code>null</code>.
	 */
	public void setSSLTrustedCertificate(String certificate, String password) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLTrustedCertificate(certificate, password);
	}

	/**
	 * Set the trusted certificate for certificate authentication.
	 *
	 * @param certificate
	 *            An array containing the certificate.
	 * @param password
	 *            The {@code password} parameter, or {@code null}.
	 */
	public void setSSLTrustedCertificate(byte[] certificate, String password) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLTrustedCertificate(certificate, password);
	}

	/**
	 * Set the issuer certificate file for certificate authentication.
	 *
	 * @param certificate
	 *            File name.
	 */
	public void setSSLIssuerCertificate(String certificate) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLIssuerCertificate(certificate);
	}

	/**
	 * Set the issuer certificate file for certificate authentication.
	 *
	 * @param certificate
	 *            File name.
	 * @param password
	 *            The password, or <code>null</code>.
	 */
	public void setSSLIssuerCertificate(String certificate, String password) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLIssuerCertificate(certificate, password);
	}

	/**
	 * Set the issuer certificate for certificate authentication.
	 *
	 * @param certificate
	 *            An array containing the certificate.
	 * @param password
	 *            The {@code password} parameter, or {@code null}.
	 */
	public void setSSLIssuerCertificate(byte[] certificate, String password) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLIssuerCertificate(certificate, password);
	}

	/**
	 * Set the identity certificate file for certificate authentication.
	 *
	 * @param identity
	 *            File name.
	 */
	public void setSSLIdentity(String identity) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLIdentity(identity);
	}

	/**
	 * Set the identity certificate for certificate authentication.
	 *
	 * @param identity
	 *            An array containing the identity certificate.
	 */
	public void setSSLIdentity(byte[] identity) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLIdentity(identity);
	}

	/**
	 * Set the encoding format for the Identity File.
	 *
	 * @param encoding
	 *            The encoding format.
	 */
	public void setSSLIdentityEncoding(String encoding) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLIdentityEncoding(encoding);
	}

	/**
	 * Set the private key file for certificate authentication.
	 *
	 * @param privateKey
	 *            File name.
	 */
	public void setSSLPrivateKey(String privateKey) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLPrivateKey(privateKey);
	}

	/**
	 * Set the private key for certificate authentication.
	 *
	 * @param privateKey
	 *            An array containing the private key file.
	 */
	public void setSSLPrivateKey(byte[] privateKey) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLPrivateKey(privateKey);
	}

	/**
	 * Set the encoding format for the private key file.
	 *
	 * @param encoding
	 *            The encoding format.
	 */
	public void setSSLPrivateKeyEncoding(String encoding) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLPrivateKeyEncoding(encoding);
	}

	/**
	 * Set the password for the private key file.
	 *
	 * @param password
	 *            The password.
	 */
	public void setSSLPassword(String password) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLPassword(password);
	}

	/**
	 * Set the preferred cipher, or a comma separated list of ciphers for the
	 * SSL connection.
	 *
	 * @param cipherSuites
	 *            Cipher name(s).
	 */
	public void setSSLCipherSuites(String cipherSuites) {
		((TibjmsConnectionFactory) this._currentFactory).setSSLCipherSuites(cipherSuites);
	}

	/**
	 * Set the Internet Proxy host name and port for this connection factory.
	 *
	 * @param proxyHost
	 *            Name of the Internet Proxy host.
	 * @param proxyPort
	 *            Port number of the Internet Proxy host.
	 *
	 * @exception JMSException
	 *                Unable to make changes to factory.
	 */
	public void setSSLProxy(String proxyHost, int proxyPort) throws javax.jms.JMSException {
		((TibjmsConnectionFactory) this._currentFactory).setSSLProxy(proxyHost, proxyPort);

	}

	/**
	 * Set the Internet Proxy user name and password for this connection
	 * factory.
	 *
	 * @param proxyUser
	 *            Name of the Internet Proxy user.
	 * @param proxyPassword
	 *            Password of the Internet Proxy user.
	 *
	 * @exception JMSException
	 *                Unable to make changes to factory.
	 */
	public void setSSLProxyAuth(String proxyUser, String proxyPassword) throws javax.jms.JMSException {
		((TibjmsConnectionFactory) this._currentFactory).setSSLProxyAuth(proxyUser, proxyPassword);
	}

	// ********************************************************************
	// delegated Getters
	// ********************************************************************

	/**
	 * Get the Internet Proxy host name used by this connection factory.
	 *
	 * @return The name of the Internet Proxy host.
	 *
	 * @exception JMSException
	 *                Unable to get current factory.
	 */
	public String getSSLProxyHost() throws javax.jms.JMSException {
		// These getters read from _currentFactory, so they report the settings of whichever
		// delegate factory is current at the time of the call.
		return ((TibjmsConnectionFactory) this._currentFactory).getSSLProxyHost();
	}

	/**
	 * Get the Internet Proxy port number used by this connection factory.
	 *
	 * @return The port number of the Internet Proxy host.
	 *
	 * @exception JMSException
	 *                Unable to get current factory.
	 */
	public int getSSLProxyPort() throws javax.jms.JMSException {
		return ((TibjmsConnectionFactory) this._currentFactory).getSSLProxyPort();
	}

	/**
	 * Get the Internet Proxy user name used by this connection factory.
	 *
	 * @return The name of the Internet Proxy user.
	 *
	 * @exception JMSException
	 *                Unable to get current factory.
	 */
	public String getSSLProxyUser() throws javax.jms.JMSException {
		return ((TibjmsConnectionFactory) this._currentFactory).getSSLProxyUser();
	}

	/**
	 * Get the Internet Proxy password used by this connection factory.
	 *
	 * @return The password of the Internet Proxy user.
	 *
	 * @exception JMSException
	 *                Unable to get current factory.
	 */
	public String getSSLProxyPassword() throws javax.jms.JMSException {
		return ((TibjmsConnectionFactory) this._currentFactory).getSSLProxyPassword();
	}

	/**
	 * Set the length of time that this connection attempts to try to complete a
	 * connection with the server.
	 *
	 * @param timeout
	 *            The length of the timeout interval.
	 */
	public void setConnAttemptTimeout(int timeout) {
		((TibjmsConnectionFactory) this._currentFactory).setConnAttemptTimeout(timeout);
		// The delegate is set first, so if it throws, the field and _properties keep their old
		// value. There is no range check here: zero or negative timeouts go straight to the
		// delegate and are recorded as given, unlike the count and delay setters.
		this._connectAttemptTimeout = timeout;
		this._properties.put("com.tibco.tibjms.connect.attempttimeout", new Integer(this._connectAttemptTimeout));
	}

	/**
	 * Set the length of time that this connection attempts to try to
	 * reestablish itself.
	 *
	 * @param timeout
	 *            The length of the timeout interval.
	 *
	 * @see #setConnAttemptCount(int count)
	 * @see #setConnAttemptDelay(int delay)
	 * @see #setConnAttemptTimeout(int timeout)
	 * @see #setReconnAttemptCount(int count)
	 * @see #setReconnAttemptDelay(int delay)
	 */
	public void setReconnAttemptTimeout(int timeout) {
		((TibjmsConnectionFactory) this._currentFactory).setReconnAttemptTimeout(timeout);
		// This follows the same order and has the same lack of range check as
		// setConnAttemptTimeout: the delegate is set first, then the field and the reconnect
		// timeout entry in _properties.
		this._recoveryAttemptTimeout = timeout;
		this._properties.put("com.tibco.tibjms.reconnect.attempttimeout", new Integer(this._recoveryAttemptTimeout));
	}

	/**
	 * Enable or disable the use of multicast for automatic discovery of servers
	 * on the LAN.
	 *
	 * @param enabled
	 *            Indicates that multicast is in use.
	 *
	 * @see #setMulticastDaemon(String)
	 */
	public void setMulticastEnabled(boolean enabled) {
		((TibjmsConnectionFactory) this._currentFactory).setMulticastEnabled(enabled);
	}

	/**
	 * Set a list of multicast daemons and ports, in priority order.
	 *
	 * @param daemon
	 *            daemon list.
	 *
	 * @exception JMSException
	 *                Conditions under which this exception is thrown: invalid
	 *                daemon format.
	 */
	public void setMulticastDaemon(String daemon) throws javax.jms.JMSException {
		((TibjmsConnectionFactory) this._currentFactory).setMulticastDaemon(daemon);

	}

	// ********************************************************************
	// internal functions
	// ********************************************************************

	/** Recover a connection. */
	@Override
	public void recoverConnection(Connection connection) throws javax.jms.JMSException {

		// This override adds nothing; recovery is done wholly by the base implementation.
		super.recoverConnection(connection);
	}

	/** Serialize this factory; delegates to the base factory. */
	@Override
	public void writeExternal(ObjectOutput oos) throws IOException {

		// Serialization is left entirely to the base class; this method writes nothing of its own.
		super.writeExternal(oos);
	}

	/** De-serialize this factory; delegates to the base factory. */
	@Override
	public void readExternal(ObjectInput ois) throws IOException, ClassNotFoundException {

		// This must stay symmetric with writeExternal; both delegate, so the stream format is the
		// base class's.
		super.readExternal(ois);
	}

	/**
	 * Set whether delegate connections created from this connection factory
	 * block until failover recovery completes.
	 * <p>
	 * Setting this to false could cause some messages to be processed during
	 * failover.
	 */
	public void setBlockingOnRecovery(boolean block) {
		// Only the field is written; no call is made on the delegate factory.
		this._blockingOnRecovery = block;
	}
}
