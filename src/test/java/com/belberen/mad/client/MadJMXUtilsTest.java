/*
 * Starts JMX RMI endpoints through MadJMXUtils on free local ports and connects to them as a
 * remote client. It checks that only matching credentials get in and that a supplied authenticator
 * decides instead of a plain comparison. It also checks that attaching to a running registry can
 * rebind an endpoint. Reading the Runtime MBean's VmName attribute proves that a connection works,
 * and each test picks its own port so servers from earlier tests do not collide.
 */
package com.belberen.mad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

public class MadJMXUtilsTest {
    
    private static final String VM_NAME = ManagementFactory.getRuntimeMXBean().getVmName();
    
    private static int freePort() throws IOException {
        // Binding port 0 lets the system choose a free port. The socket is closed again so the JMX
        // server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
    
    private static MBeanServerConnection connect(int port, String endpoint, Object credentials)
            throws IOException {
        Map<String, Object> env = new HashMap<String, Object>();
        // Credentials go in exactly as given, null or a bare string included, so the refusal cases
        // can try malformed ones.
        env.put(JMXConnector.CREDENTIALS, credentials);
        JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(
            MadJMXUtils.JMX_PROTOCOL + "localhost:" + port + "/" + endpoint), env);
        return connector.getMBeanServerConnection();
    }
    
    /**
     * Only a SecurityException counts as a refusal. Any other failure propagates and fails the
     * test.
     */
    private static void assertRefused(int port, String endpoint, Object credentials) throws IOException {
        try {
            connect(port, endpoint, credentials);
            fail("connected with " + credentials);
        } catch (SecurityException expected) {
        }
    }
    
    private static Object vmName(MBeanServerConnection connection) throws Exception {
        return connection.getAttribute(new ObjectName("java.lang:type=Runtime"), "VmName");
    }

    @Test
    public void onlyTheRightPasswordReadsAndNobodyCreatesOrUnregisters() throws Exception {
        int port = freePort();
        MadJMXUtils.startRmiServer("secret", port, "mad");
        
        // The password must equal the one given to startRmiServer.
        MBeanServerConnection connection = connect(port, "mad", new String[] {"ops", "secret"});
        assertEquals(VM_NAME, vmName(connection));
        assertRefused(port, "mad", new String[] {"ops", "wrong"});
        assertRefused(port, "mad", null);
        // A one-element array and a plain string are refused as well, not only a wrong password.
        assertRefused(port, "mad", new String[] {"secret"});
        assertRefused(port, "mad", "secret");
        // Even a logged-in user may not create or unregister an MBean. Both calls must raise
        // SecurityException.
        try {
            connection.createMBean("javax.management.timer.Timer", new ObjectName("mad-test:type=Timer"));
            fail("a remote user created an MBean");
        } catch (SecurityException expected) {
        }
        try {
            connection.unregisterMBean(new ObjectName("java.lang:type=Runtime"));
            fail("a remote user unregistered an MBean");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void anAuthenticatorReplacesThePlainComparison() throws Exception {
        final List<String> seen = new ArrayList<String>();
        int port = freePort();
        // With an authenticator, the configured and the supplied password are passed to it, and
        // its answer decides.
        MadJMXUtils.startRmiServer("configured", port, "auth", new JmxPasswordAuthenticator() {
            @Override
            public boolean validatePassword(String configured, String supplied) {
                seen.add(configured + "/" + supplied);
                return supplied.equals("token-for-" + configured);
            }
        });
        
        assertEquals(VM_NAME, vmName(connect(port, "auth", new String[] {"ops", "token-for-configured"})));
        assertRefused(port, "auth", new String[] {"ops", "configured"});
        // Calls are recorded in order: the accepted login first, then the refused one. So the
        // authenticator is also consulted on failure, and the configured password is always its
        // first argument.
        assertEquals("configured/token-for-configured", seen.get(0));
        assertEquals("configured/configured", seen.get(1));
    }

    @Test
    public void attachingRebindsAnEndpointOfARunningRegistry() throws Exception {
        int port = freePort();
        // The registry is created first, so attachToRmiPort binds into one that is already
        // running.
        LocateRegistry.createRegistry(port);
        MadJMXUtils.attachToRmiPort("first", port, "shared");
        assertEquals(VM_NAME, vmName(connect(port, "shared", new String[] {"ops", "first"})));
        
        // Attaching again under the same endpoint replaces the first binding, so only the new
        // password works.
        MadJMXUtils.attachToRmiPort("second", port, "shared");
        assertEquals(VM_NAME, vmName(connect(port, "shared", new String[] {"ops", "second"})));
        assertRefused(port, "shared", new String[] {"ops", "first"});
    }
}
