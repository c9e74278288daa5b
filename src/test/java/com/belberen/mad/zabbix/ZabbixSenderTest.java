/*
 * Checks ZabbixSender and ZabbixUtilsImpl against a ZabbixServerStandIn that is started before
 * each test and stopped after it, so every test sees a fresh trapper with an empty received list.
 * One test sends a single item and checks both what the trapper recorded and its JSON reply.
 * Another answers from a bare socket with bytes that lack the protocol header and expects them
 * back unchanged. The last checks that nothing is sent for a disabled or null configuration.
 */
package com.belberen.mad.zabbix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zabbix.ZabbixServerStandIn;

public class ZabbixSenderTest {
    
    private ZabbixServerStandIn _zabbix;
    
    @Before
    public void startZabbix() throws Exception {
        // Ports of 0 take free ones. No templates are given and no host is ever created, so every
        // item the trapper gets counts as failed.
        _zabbix = new ZabbixServerStandIn(0, 0, new ArrayList<String>());
    }
    
    @After
    public void stopZabbix() throws Exception {
        _zabbix.stop();
    }
    
    /**
     * Waits for the trapper to have received the given number of items.
     */
    static List<JSONObject> received(ZabbixServerStandIn zabbix, int count) throws InterruptedException {
        // Polls at most 100 times with 50 ms between tries, about five seconds in all. It then
        // returns the list even if it is still short, so the caller's size assertion reports the
        // shortfall.
        for (int i = 0; i < 100 && zabbix.getReceived().size() < count; i++) {
            Thread.sleep(50);
        }
        return zabbix.getReceived();
    }

    @Test
    public void theSenderDeliversItemsAndReturnsTheTrappersReply() throws Exception {
        ZabbixSender sender = new ZabbixSender("localhost", _zabbix.getTrapperPort());
        String reply = sender.send("machine-1", "mad.key", 42, 1700000000123L);
        
        // No wait is needed here: the trapper records items before it builds its reply, and send
        // has already returned that reply.
        JSONObject item = _zabbix.getReceived().get(0);
        assertEquals("machine-1", item.getString("host"));
        assertEquals("mad.key", item.getString("key"));
        assertEquals("42", item.getString("value"));
        // The clock of 1700000000123 ms is expected as 1700000000 seconds, with the 123 ms
        // dropped.
        assertEquals(1700000000, item.getInt("clock"));
        // The protocol header is dropped; an unknown host fails on the trapper.
        JSONObject response = new JSONObject(reply);
        assertEquals("success", response.getString("response"));
        // The trailing space ends the counts; the seconds spent that follow differ from run to
        // run.
        assertTrue(response.getString("info").startsWith("Processed 0 Failed 1 Total 1 "));
    }

    @Test
    public void aReplyWithoutTheProtocolHeaderComesBackAsItIs() throws Exception {
        try (final ServerSocket server = new ServerSocket(0)) {
            Thread answer = new Thread() {
                @Override
                public void run() {
                    try (Socket socket = server.accept()) {
                        OutputStream out = socket.getOutputStream();
                        out.write("not zabbix".getBytes(StandardCharsets.US_ASCII));
                        // Ending the output marks the end of the reply. Reading until the sender
                        // closes keeps the close from resetting the connection before the sender
                        // has read the reply.
                        socket.shutdownOutput();
                        while (socket.getInputStream().read() != -1) {
                        }
                    } catch (Exception e) {
                    }
                }
            };
            answer.start();
            assertEquals("not zabbix",
                new ZabbixSender("localhost", server.getLocalPort(), 2000).send("h", "k", "v"));
        }
    }

    @Test
    public void utilsSubmitUnderTheApplicationHostOnlyWhenEnabled() throws Exception {
        StandInConfiguration disabled = new StandInConfiguration("localhost", _zabbix.getTrapperPort());
        disabled._enabled = false;
        ZabbixUtils off = new ZabbixUtilsImpl(disabled);
        off.submit("mad.off", 1);
        assertNull(off.getHostName());
        new ZabbixUtilsImpl(null).submit("mad.off", 2);
        
        ZabbixUtils utils = new ZabbixUtilsImpl(
            new StandInConfiguration("localhost", _zabbix.getTrapperPort()));
        utils.submit("mad.one", 1);
        utils.submit(Collections.<String, Object>singletonMap("mad.two", "two"));
        
        List<JSONObject> received = received(_zabbix, 2);
        // Exactly two items shows that neither mad.off submission reached the trapper.
        assertEquals(2, received.size());
        assertEquals("application-1", received.get(0).getString("host"));
        assertEquals("mad.one", received.get(0).getString("key"));
        assertEquals("two", received.get(1).getString("value"));
    }
}
