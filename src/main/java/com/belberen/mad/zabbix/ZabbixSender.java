package com.belberen.mad.zabbix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple class to abstract out all of the socket communication needed for sending data to a
 * Zabbix trapper item.
 * 
 *
 */
public class ZabbixSender {

    /**
     * Creates a new instance of ZabbixSender class.
     * @param zabbixServerIp The ip address of the destination Zabbix server.
     * @param zabbixTrapperPort The port of the Zabbix trapper in decimal form.
     */
    public ZabbixSender(String zabbixServerIp, int zabbixTrapperPort) {
        _serverIP = zabbixServerIp;
        _serverPort = zabbixTrapperPort;
        // The default read timeout is 5000 ms per blocking read.
        _socketTimeout = ZabbixConstants.ZABBIX_DEFAULT_SOCKET_TIMEOUT;
    }
    
    /**
     * Creates a new instance of ZabbixSender class.
     * @param zabbixServerIp The ip address of the destination Zabbix server.
     * @param zabbixTrapperPort The port of the Zabbix trapper in decimal form.
     * @param sendTimeout The number of milliseconds attempting to send data before timing out.
     */
    public ZabbixSender(String zabbixServerIp, int zabbixTrapperPort, int sendTimeout) {
        this(zabbixServerIp, zabbixTrapperPort);
        // A value of 0 means reads never time out, as with Socket.setSoTimeout.
        _socketTimeout = sendTimeout;
    }
    /**
     * Sends a single item and metric value to Zabbix.
     * @param host the name of the Zabbix host.
     * @param itemKey the key for the Zabbix item.
     * @param value the value of the item.
     * @throws JSONException
     * @throws IOException
     */
    public String send(String host, String itemKey, Object value) throws JSONException, IOException {
        return send(host, itemKey, value, null);
    }
    
    /**
     * Sends a single item and metric value to Zabbix.
     * @param host the name of the Zabbix host.
     * @param itemKey the key for the Zabbix item.
     * @param value the value of the item.
     * @param timestamp the time when these metrics were gathered in Java epoch time.
     * @throws JSONException
     * @throws IOException
     */
    public String send(String host, String itemKey, Object value, Long timestamp) throws JSONException, IOException {
        Map<String, Object> data = new HashMap<String, Object>(1);
        data.put(itemKey, value);
        return this.send(host, data, timestamp);
    }
    
    /**
     * Sends a map of items or counters to Zabbix.
     * @param host the name of the Zabbix host.
     * @param zabbixItems a map describing the items to be sent
     * @throws JSONException
     * @throws IOException
     */
    public String send(String host, Map<String, Object> zabbixItems) throws JSONException, IOException {
        return this.send(host, zabbixItems, null);
    }
    
    /**
     * Sends a map of items or counters to Zabbix.
     * @param host the name of the Zabbix host.
     * @param zabbixItems a map describing the items to be sent
     * @param timestamp the time when these metrics were gathered in Java epoch time.
     * @throws JSONException
     * @throws IOException
     */
    public String send(String host, Map<String, Object> zabbixItems, Long timestamp) throws JSONException, IOException {
        String message = buildJsonString(host, zabbixItems, timestamp);
        return sendInternal(message);
    }
    
    /**
     * Generic, low-level method of sending data over a Zabbix socket.
     * @param jsonMessage the json document describing what data should be collected
     * @return the Zabbix response
     * @throws IOException
     * @throws JSONException
     */
    private String sendInternal(String jsonMessage) throws IOException, JSONException {
        Socket zabbix = null;
        OutputStream out = null;
        InputStream in = null;
        BufferedReader rd = null;
        long start = System.currentTimeMillis();
        try {
            // Each send opens a new connection. The timeout set below covers reads only; it does
            // not bound the connect in this constructor.
            zabbix = new Socket(_serverIP, _serverPort);
            zabbix.setSoTimeout(_socketTimeout);
            _log.debug("Writing: " + jsonMessage);
            out = zabbix.getOutputStream();
            // The message goes out as UTF-8. The header length counts these bytes, not
            // characters, so the same array must be measured and written.
            writeMessage(out, jsonMessage.getBytes(StandardCharsets.UTF_8));
            out.flush();
            
            String part = "";
            StringBuilder builder = new StringBuilder();
            in = zabbix.getInputStream();
            rd = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            
            // Reads until the server closes the connection. A server that keeps it open ends this
            // loop with a SocketTimeoutException after the read timeout.
            while ((part = rd.readLine()) != null) {
                builder.append(part);
            }
            
            String response = builder.toString();
            // Without the protocol header, the raw reply is returned as is and no counts are
            // checked.
            if (!response.startsWith("ZBXD")) {
                _log.warn("Unexpected response format: " + response);
                return response;
            }
            // Drops the header and length bytes that precede the JSON object.
            response = response.substring(response.indexOf('{'));
            JSONObject responseJSON = new JSONObject(response);
            
            //Character.digit() only reads a single digit of each count.
            int total = Character.digit(response.charAt(
                    response.indexOf(RESPONSE_TOTAL) + RESPONSE_TOTAL.length() + 1), 10);
            
            // As with total, one character after the label is skipped, so "Failed 0" gives 0.
            int failed = Character.digit(response.charAt(
                    response.indexOf(RESPONSE_FAILED) + RESPONSE_FAILED.length() + 1), 10);
            
            // A total of 0 means the server accepted none of the items.
            if (total == 0) {
                _log.warn("Request was not processed. You may be missing a required field: " + response);
            } else if (failed > 0) {
                _log.warn("Request failed to process: " + response);
            }
            
            if (!responseJSON.get("response").equals("success")) {
                _log.warn("Did not receive success response: " + response);
            }
            _log.debug("Response: " + response);
            return response;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (zabbix != null){
                zabbix.close();
            }
            if (rd != null){
                rd.close();
            }
            _log.debug("send() " + (System.currentTimeMillis() - start) + " ms");
        }
    }
    
    /**
     * Converts a map of items to pass to Zabbix into a structured JSON request,
     * appropriate for passing to the server.
     */
    private String buildJsonString(String host, Map<String, Object> items, Long timestamp) throws JSONException {
        JSONObject zabbixData = getNewZabbixJsonRequest();
        JSONArray zabbixItems = new JSONArray();
        // Items go out in map iteration order. An empty map sends an empty data array.
        for (Map.Entry<String, Object> entry : items.entrySet()) {
            JSONObject newItem = buildZabbixItem(host, entry.getKey(), entry.getValue(), timestamp);
            zabbixItems.put(newItem);
        }
        zabbixData.put("data", zabbixItems);
        return zabbixData.toString();
    }

    private JSONObject buildZabbixItem(String host, String itemKey, Object value, Long timestamp) throws JSONException {
        JSONObject zabbixItem = new JSONObject();
        zabbixItem.put("host", host);
        zabbixItem.put("key", itemKey);
        // Every value is sent as its string form. A null value makes toString throw
        // NullPointerException before anything is sent.
        zabbixItem.put("value", value.toString());
        if (timestamp != null) {
            // Milliseconds become whole seconds, e.g. 1700000000123 gives 1700000000.
            zabbixItem.put("clock", (int)(timestamp / 1000));
        } else {
            // Without a timestamp, the clock is the time the message is built, not when the value
            // was measured.
            zabbixItem.put("clock", (int)(System.currentTimeMillis()/1000));
        }
        return zabbixItem;
    }

    private JSONObject getNewZabbixJsonRequest() throws JSONException {
        JSONObject zabbixRequest = new JSONObject();
        zabbixRequest.put("request", "sender data");
        return zabbixRequest;
    }

    private void writeMessage(OutputStream out, byte[] data) throws IOException {
        // The header goes first, then the payload, then a newline that is not counted in the
        // header length.
        out.write(getZabbixProtocolHeader(data));
        out.write(data);
        out.write('\n');
    }
    
    private byte[] getZabbixProtocolHeader(byte[] data) {
        // Zabbix Trapper protocol data:
        // 1:        'Z'
        // 1:        'B'
        // 1:        'X'
        // 1:        'D'
        // 1:        ZBXD spec version, now 1
        // 8:        length of transferred packet, little-endian

        byte[] values = convertToUnsignedBytes(data.length, 3);
        // Only the low three bytes of the length are used, written least significant first,
        // followed by five zero bytes. For 300 bytes of data this gives 0x2C, 0x01, 0x00, then
        // zeros.
        values = new byte[] {
                0x5a,0x42,0x58,0x44,
                0x01, // ZBXD spec version, now 1
                values[2], values[1], values[0], 0x00, 0x00, 0x00, 0x00, 0x00, // length of transferred packet, little-endian
                };
        return values;
    }
    
    private byte[] convertToUnsignedBytes(long value, int byteLimit) {
        byte[] bytes = new byte[byteLimit];
        for (int i = 0; i < byteLimit; i++) {
            // Bytes are big-endian, so bytes[0] is the most significant. For value 300 and
            // byteLimit 3 the result is {0x00, 0x01, 0x2C}; any bytes above byteLimit are dropped.
            bytes[i] = (byte)(value >> (8 * (byteLimit - 1 - i)));
        }
        return bytes;
    }
    
    private String _serverIP;
    private int _serverPort;
    private int _socketTimeout;
    private static final Logger _log = Logger.getLogger(ZabbixSender.class);
    private static final String RESPONSE_TOTAL = "Total";
    private static final String RESPONSE_FAILED = "Failed";
}
