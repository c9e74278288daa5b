package com.belberen.mad.client;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.MBeanServerForwarder;
import javax.security.auth.Subject;

import org.apache.log4j.Logger;

/**
 * Starts a password-checked RMI connector server for the platform MBean server, either with a new
 * registry or attached to an existing one.
 */
public class MadJMXUtils {

    private static final Logger _log = Logger.getLogger(MadJMXUtils.class);
    
    /**
     * Prefix of the JMX service URL used for the RMI connector server.
     */
    public static final String JMX_PROTOCOL =
            "service:jmx:rmi:///jndi/rmi://";
    
    /**
     * Attach to an existing jmx server that is running under the given rmi
     * port with the given endpoint.
     * <p>
     * Calling this method will call
     * {@link #attachToRmiPort(String, int, String, JmxPasswordAuthenticator)}
     * with a null value for the authenticator.
     * @param password The password that is required into the server.  Note a
     * blank string will require a blank password to get into the server.
     * @param rmiPort The rmi port where the server is running
     * @param endpoint The endpoint String of the rmi server
     * @throws IOException if we fail to start the server
     */
    public static void attachToRmiPort(
            String password,
            final int rmiPort, 
            final String endpoint) throws IOException {
        attachToRmiPort(password, rmiPort, endpoint, null);
    }
    
    /**
     * Attach to an existing jmx server that is running under the given rmi
     * port with the given endpoint.
     * @param password The password that is required into the server.  Note a
     * blank string will require a blank password to get into the server.
     * @param rmiPort The rmi port where the server is running
     * @param endpoint The endpoint String of the rmi server
     * @param authenticator The object that determines if we should allow
     * authentication or not
     * @throws IOException if we fail to start the server
     */
    public static void attachToRmiPort(
            String password,
            final int rmiPort, 
            final String endpoint, 
            JmxPasswordAuthenticator authenticator) 
                    throws IOException {
        try {
            // getRegistry does not contact the registry, so an unreachable port shows up as a
            // RemoteException from the lookup below.
            Registry reg = LocateRegistry.getRegistry(rmiPort);
            try {
                // A successful lookup means the endpoint is already bound; it is unbound so the
                // new connector server can bind the same name.
                reg.lookup(endpoint);
                _log.debug(String.format(
                        "The endpoint [%s] was already in use, unbinding and " +
                        "rebinding this MBean Server",
                        endpoint));
                
                reg.unbind(endpoint);
            } catch (NotBoundException ignore) {
                // This is fine just connect the endpoint
            }
        } catch (RemoteException e) {
            _log.error(
                    "An issue occurred connecting to the RMI port " +
                    "on port [" + rmiPort + "]: " + e);
            // Rethrown after logging, so no connector server is started when the registry cannot
            // be reached.
            throw e;
        }
        
        JMXConnectorServer connServer = connectMBeanServer(
                password, rmiPort, endpoint, authenticator);

        // Only this attach path registers a hook; at JVM exit it stops the connector and unbinds
        // the endpoint so no stale binding remains.
        Runtime.getRuntime().addShutdownHook(
                new JmxShutdown(connServer, rmiPort, endpoint));
    }
    
    /**
     * Start the rmi server on this port
     * <p>
     * Calling this method will call
     * {@link #startRmiServer(String, int, String, JmxPasswordAuthenticator)}
     * with a null value for the authenticator.
     * @param password The password that is required into the server.  Note a
     * blank string will require a blank password to get into the server.
     * @param rmiPort The rmi port where the server is running
     * @param endpoint The endpoint String of the rmi server
     * @throws IOException if we fail to start the server
     */
    public static void startRmiServer(
            String password,
            final int rmiPort, 
            final String endpoint) throws IOException {
        startRmiServer(password, rmiPort, endpoint, null);
    }
    
    /**
     * Start the rmi server on this port, if the server is already running this
     * call will fail.
     * @param password The password that is required into the server.  Note a
     * blank string will require a blank password to get into the server.
     * @param rmiPort The rmi port where the server is running
     * @param endpoint The endpoint String of the rmi server
     * @param authenticator The object that determines if we should allow
     * authentication or not
     * @throws IOException if we fail to start the server
     */
    public static void startRmiServer(
            String password,
            final int rmiPort, 
            final String endpoint, 
            JmxPasswordAuthenticator authenticator) 
                    throws IOException {
        try {
            // createRegistry throws if the port is already taken, which is why a second call on
            // the same port fails.
            LocateRegistry.createRegistry(rmiPort);
        } catch (RemoteException e) {
            _log.error(
                    "Unable to start RMI on port [" + rmiPort + "]: " + e);
            throw e;
        }
        
        // The returned server is discarded here and no shutdown hook is registered on this path.
        connectMBeanServer(
                password, rmiPort, endpoint, authenticator);
    }
    
    private static JMXConnectorServer connectMBeanServer(
            String password, int rmiPort, String endpoint, 
            JmxPasswordAuthenticator authenticator) 
                    throws IOException {
        try {
            String serviceUrl = JMX_PROTOCOL +
                    "localhost" +
                    ':' +
                    rmiPort + '/' + endpoint;
            
            JMXServiceURL url = new JMXServiceURL(serviceUrl);
            
            
            Map<String, Object> env = new HashMap<String, Object>();

            // Provide the authenticator used by the connector server to
            // perform user authentication.
            env.put(JMXConnectorServer.AUTHENTICATOR, 
                    new MadJMXAuthenticator(password, authenticator));
            
            // Create an RMI connector server.
            //
            
            JMXConnectorServer connectorServer =
                        JMXConnectorServerFactory.newJMXConnectorServer(url, 
                                env, ManagementFactory.getPlatformMBeanServer());
            // Must be set before start so every remote request passes through
            // MBSFInvocationHandler's access checks.
            connectorServer.setMBeanServerForwarder(
                    MBSFInvocationHandler.newProxyInstance());
            // Starting binds the connector stub under endpoint in the registry on rmiPort named by
            // the URL.
            connectorServer.start();
            
            _log.info("JMX server started with service URL: " + 
                    serviceUrl);
            
            return connectorServer;
        } catch (MalformedURLException e) {
            // MalformedURLException is an IOException; both branches log and rethrow the same
            // exception unchanged.
            _log.warn("Server failed to start (JMX Error)", e);
            throw e;
        } catch (IOException e) {
            _log.warn("Server failed to start (JMX Error)", e);
            throw e;
        }
    }
    
    /**
     * Shutdown hook thread; it holds only what is needed to stop the server and remove its
     * registry binding.
     */
    private static class JmxShutdown extends Thread {
        
        private JMXConnectorServer _server;
        private int _rmiPort;
        private String _endpoint;
        
        public JmxShutdown(JMXConnectorServer server, int rmiPort, 
                String endpoint) {
            _server = server;
            _rmiPort = rmiPort;
            _endpoint = endpoint;
        }
        
        @Override
        public void run() {
            try {
                // If stop throws, the unbind is skipped; every failure is only logged because a
                // shutdown hook has no caller to report to.
                _server.stop();
                LocateRegistry.getRegistry(_rmiPort).unbind(_endpoint);
            } catch (RemoteException ex) {
                _log.error("Issue unbinding RMI port endpoint: ", ex);
            } catch (NotBoundException ex) {
                _log.error("Issue unbinding RMI port endpoint: ", ex);
            } catch (IOException ex) {
                _log.error("Issue unbinding RMI port endpoint: ", ex);
            }
        }
    }

    /**
     * Accepts credentials only as a String array of exactly two elements, username then password.
     */
    private static class MadJMXAuthenticator implements JMXAuthenticator {
        /** Creates a new instance of MadJMXAuthenticator. */
        public MadJMXAuthenticator(String password, 
                JmxPasswordAuthenticator authenticator) {
            _password = password;
            _passAuthenticator = authenticator;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public Subject authenticate(Object credentials) {
            // Verify that credentials is of type String[].
            if (!(credentials instanceof String[])) {
                // Special case for null so we get a more informative message
                if (credentials == null) {
                    // Null gets its own message so a client that sent no credentials sees why it
                    // was refused.
                    throw new SecurityException("Credentials required");
                }
                
                throw new SecurityException(
                        "Credentials should be String[]");
            }
            
            // Verify that the array contains two elements
            final String[] aCredentials = (String[]) credentials;
            // Any length other than two is rejected before either element is read.
            if (aCredentials.length != 2) { 
                throw new SecurityException(
                        "Credentials should have 2 elements");
            }
            
            // Verify that provided password matches configured password.
            final String username = aCredentials[0];
            final String password = aCredentials[1];
            
            // A null password is refused here, so neither the custom authenticator nor equals
            // below ever receives a null supplied password.
            if (password == null) {
                throw new SecurityException(
                        "There was no password provided");
            }
            
            // A custom authenticator, when given, replaces the plain comparison; it receives the
            // configured password first and the supplied one second.
            if (_passAuthenticator != null) {
                if (!_passAuthenticator.validatePassword(_password, password)) {
                    throw new SecurityException("Invalid credentials");
                }
            }
            else if (!_password.equals(password)) {
                throw new SecurityException("Invalid credentials");
            }
            
            // Upon successful authentication, we return the given user, or
            // the default admin user when no user name was provided
            return new Subject(true, 
                    Collections.singleton(
                            new JMXPrincipal(
                                    username != null ? username : "ADMIN")),
                                            Collections.EMPTY_SET,
                                            Collections.EMPTY_SET);
        }
        
        private final String _password;
        private final JmxPasswordAuthenticator _passAuthenticator;
    }
    
    /**
     * Holds a name that can never be null; passing null throws NullPointerException.
     */
    static final class Authenticated implements Serializable {
        private static final long serialVersionUID = -7338606633427886008L;

        public Authenticated(String name) {
            if (name == null) {
                throw new NullPointerException();
            }
            _name = name;
        }
        
        private final String _name;
    }
    
    /**
     * Backs a dynamic proxy that implements MBeanServerForwarder and passes each call to the
     * wrapped MBean server after access checks.
     */
    private static class MBSFInvocationHandler implements InvocationHandler {

        private MBeanServer mbs;

        public static MBeanServerForwarder newProxyInstance() {
            final InvocationHandler handler = new MBSFInvocationHandler();

            final Class<?>[] interfaces = new Class[] {
                MBeanServerForwarder.class};

            Object proxy =
            Proxy.newProxyInstance(MBeanServerForwarder.class.getClassLoader(),
                                   interfaces,
                                   handler);
            return MBeanServerForwarder.class.cast(proxy);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                 throws Throwable {
            final String methodName = method.getName();

            // Allow getMBeanServer() to return null
            if (methodName.equals("getMBeanServer")) {
                // Returns null until setMBeanServer has been called.
                return mbs;
            } 

            // Check that setMBeanServer() is only called once
            if (methodName.equals("setMBeanServer")) {
                // The wrapped server may be set exactly once and never to null; a second call
                // throws.
                if (args[0] == null) {
                    throw new IllegalArgumentException("Null MBeanServer");
                }
                if (mbs != null) {
                    throw new IllegalArgumentException(
                            "MBeanServer object already initialized");
                }
                mbs = (MBeanServer) args[0];
                return null;
            }

            // Retrieve Subject from current AccessControlContext
            AccessControlContext acc = AccessController.getContext();
            // Requests from remote clients run with the Subject built by the authenticator; calls
            // made by the connector server itself carry none.
            Subject subject = Subject.getSubject(acc);

            // Allow operations performed locally on behalf of the connector server itself
            if (subject == null) {
                try {
                    return method.invoke(mbs, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping makes callers see the MBean server's own exception instead of the
                    // reflection wrapper.
                    throw e.getCause();
                }
            }

            // Restrict access to "createMBean" and "unregisterMBean" to any user
            if (methodName.equals("createMBean") ||
                methodName.equals("unregisterMBean")) {
                // Creating or unregistering MBeans is refused to every remote user, whatever the
                // principal name.
                throw new SecurityException("Access denied");
            }

            // Retrieve JMXPrincipal's set from the Subject
            Set<JMXPrincipal> principals = subject.getPrincipals(JMXPrincipal.class);
            // A remote Subject without a JMXPrincipal is refused outright.
            if (principals.isEmpty()) {
                throw new SecurityException("Access denied");
            }
            // Only the first principal is checked; any non-null name gets every remaining
            // operation.
            Principal principal = principals.iterator().next();

            final String identity = principal.getName();
            if (identity != null) {
                try {
                    return method.invoke(mbs, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            throw new SecurityException("Access denied");
        }
    }
}
