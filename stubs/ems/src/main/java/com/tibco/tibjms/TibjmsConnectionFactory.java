/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.TibjmsConnectionFactory, which is not
 * served: a thin layer over ActiveMQ Classic, which does the messaging work.
 * Only the members that the project's parts call are written.
 */
package com.tibco.tibjms;

import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;

/**
 * A factory for connections to the server at a URL: "tcp://host:port", or a
 * comma-separated list of them (a fault-tolerant pair), of which the first
 * one reachable is used. Every setting is kept in the properties map, so that
 * a factory built from getUrl(), getClientID() and getProperties() connects
 * the same way.
 */
public class TibjmsConnectionFactory extends ActiveMQConnectionFactory
{
    private static final String _USER_NAME = "com.tibco.tibjms.factory.username";
    private static final String _USER_PASSWORD = "com.tibco.tibjms.factory.password";
    private static final String _CONNECT_TIMEOUT = "com.tibco.tibjms.connect.attempttimeout";
    private static final String _SSL = "com.tibco.tibjms.ssl.";

    public boolean _wasCreatedByUfo = false;

    private String _url;
    private final Properties _properties = new Properties();

    public TibjmsConnectionFactory(String url, String clientID, Map properties)
    {
        _url = (url != null) ? url : "tcp://localhost:7222";
        if (properties != null)
            for (Object name : properties.keySet())
                _set(name, properties.get(name));
        setClientID(clientID);
        // EMS delivers the application's own Serializable classes in ObjectMessages
        setTrustAllPackages(true);
    }

    public String getUrl()
    {
        return _url;
    }

    @Override
    public Properties getProperties()
    {
        return _properties;
    }

    public void setServerUrl(String url)
    {
        _url = url;
    }

    private void _set(Object name, Object value)
    {
        if (value != null)
            _properties.put(name, value);
        else
            _properties.remove(name);
    }

    /**
     * Each of these setters only records its value in the properties map, and
     * createActiveMQConnection reads back just the user name, password and connect attempt
     * timeout, so the metric, reconnect, multicast and SSL settings have no effect on the
     * connection, whereas the EMS factory applies them.
     */
    public void setMetric(int metric) { _set("com.tibco.tibjms.factory.metric", metric); }
    public void setUserName(String userName) { _set(_USER_NAME, userName); }
    public void setUserPassword(String password) { _set(_USER_PASSWORD, password); }
    public void setConnAttemptTimeout(int timeout) { _set(_CONNECT_TIMEOUT, timeout); }
    public void setReconnAttemptTimeout(int timeout) { _set("com.tibco.tibjms.reconnect.attempttimeout", timeout); }
    public void setMulticastEnabled(boolean enabled) { _set("com.tibco.tibjms.multicast.enabled", enabled); }
    public void setMulticastDaemon(String daemon) throws JMSException { _set("com.tibco.tibjms.multicast.daemon", daemon); }

    public void setSSLVendor(String vendor) { _set(_SSL + "vendor", vendor); }
    public void setSSLTrace(Boolean trace) { _set(_SSL + "trace", trace); }
    public void setSSLDebugTrace(Boolean trace) { _set(_SSL + "debug_trace", trace); }
    public void setSSLEnableVerifyHost(Boolean enable) { _set(_SSL + "enable_verify_host", enable); }
    public void setSSLEnableVerifyHostName(Boolean enable) { _set(_SSL + "enable_verify_hostname", enable); }
    public void setSSLExpectedHostName(String hostName) { _set(_SSL + "expected_hostname", hostName); }
    public void setSSLAuthOnly(Boolean authOnly) { _set(_SSL + "auth_only", authOnly); }
    public void setSSLTrustedCertificate(String certificate) { _set(_SSL + "trusted_certs", certificate); }
    public void setSSLTrustedCertificate(String certificate, String password) { setSSLTrustedCertificate(certificate); _set(_SSL + "trusted_certs_password", password); }
    public void setSSLTrustedCertificate(byte[] certificate, String password) { _set(_SSL + "trusted_certs", certificate); _set(_SSL + "trusted_certs_password", password); }
    public void setSSLIssuerCertificate(String certificate) { _set(_SSL + "issuer_certs", certificate); }
    public void setSSLIssuerCertificate(String certificate, String password) { setSSLIssuerCertificate(certificate); _set(_SSL + "issuer_certs_password", password); }
    public void setSSLIssuerCertificate(byte[] certificate, String password) { _set(_SSL + "issuer_certs", certificate); _set(_SSL + "issuer_certs_password", password); }
    public void setSSLIdentity(String identity) { _set(_SSL + "identity", identity); }
    public void setSSLIdentity(byte[] identity) { _set(_SSL + "identity", identity); }
    public void setSSLIdentityEncoding(String encoding) { _set(_SSL + "identity_encoding", encoding); }
    public void setSSLPrivateKey(String privateKey) { _set(_SSL + "private_key", privateKey); }
    public void setSSLPrivateKey(byte[] privateKey) { _set(_SSL + "private_key", privateKey); }
    public void setSSLPrivateKeyEncoding(String encoding) { _set(_SSL + "private_key_encoding", encoding); }
    public void setSSLPassword(String password) { _set(_SSL + "password", password); }
    public void setSSLCipherSuites(String cipherSuites) { _set(_SSL + "cipher_suites", cipherSuites); }
    public void setSSLProxy(String host, int port) throws JMSException { _set(_SSL + "proxy_host", host); _set(_SSL + "proxy_port", port); }
    public void setSSLProxyAuth(String user, String password) throws JMSException { _set(_SSL + "proxy_user", user); _set(_SSL + "proxy_password", password); }
    public String getSSLProxyHost() { return (String)_properties.get(_SSL + "proxy_host"); }
    public int getSSLProxyPort() { Object port = _properties.get(_SSL + "proxy_port"); return (port != null) ? (Integer)port : 0; }
    public String getSSLProxyUser() { return (String)_properties.get(_SSL + "proxy_user"); }
    public String getSSLProxyPassword() { return (String)_properties.get(_SSL + "proxy_password"); }

    /** Connects to the first server of the URL list that can be reached. */
    @Override
    protected synchronized ActiveMQConnection createActiveMQConnection(String userName, String password)
        throws JMSException
    {
        if (userName == null)
        {
            userName = (String)_properties.get(_USER_NAME);
            password = (String)_properties.get(_USER_PASSWORD);
        }
        Object timeout = _properties.get(_CONNECT_TIMEOUT);
        String options = (timeout instanceof Integer && (Integer)timeout > 0) ? "?connectionTimeout=" + timeout : "";
        JMSException error = null;
        for (String url : _url.split(","))
        {
            setBrokerURL(url.trim() + options);
            try
            {
                return super.createActiveMQConnection(userName, password);
            }
            catch (JMSException e)
            {
                error = e;
            }
        }
        throw error;
    }

    @Override
    protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats) throws Exception
    {
        return new TibjmsConnection(transport, getClientIdGenerator(), getConnectionIdGenerator(), stats);
    }

    @Override
    public String toString()
    {
        return "TibjmsConnectionFactory[url=" + _url + ", clientID=" + getClientID() + "]";
    }
}
