/*
 * Forwards metric messages to a server on a local TCP port through a background thread. The
 * constructor connects to the local host, starts a MessageSender on the socket output and sets the
 * shared enabled flag. sendMessage only enqueues; the sender takes each message, has the assembler
 * turn it into bytes and writes them through a buffer. The queue and the enabled flag are shared
 * by callers and the sender thread. When the connection cannot be made, or once a write fails or
 * the thread is interrupted, the flag is false and sendMessage drops every message. destroy is the
 * last call, draining the queue and closing the connection.
 */
package com.belberen.mad.client;

import com.belberen.mad.protocol.MadMessage;
import com.belberen.mad.protocol.MadMessageAssembler;
import com.belberen.mad.protocol.MadMessageDisconnect;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class MadClient {
    /**
     * Arguments are checked before any connection is tried, so a null queue or assembler throws
     * IllegalArgumentException without opening a socket. An unresolvable local host is rethrown as
     * RuntimeException, while a failed connection is only logged and leaves the client disabled
     * with a null socket and sender.
     */
    public MadClient(int port, 
                     BlockingQueue<MadMessage> queue,
                     MadMessageAssembler messageAssembler) {
        if (queue == null) {
            throw new IllegalArgumentException("The Blocking Queue cannot be null");
        }
        _queue = queue;
        
        if (messageAssembler == null) {
            throw new IllegalArgumentException("The Message Assembler cannot be null");
        }
        _messageAssembler = messageAssembler;
        
        try {
            _socket = new Socket(InetAddress.getLocalHost(), port);
            _sender = new MessageSender(_socket.getOutputStream());
            _sender.start();
            // Enabled only once the socket is open and the sender is running; until then
            // sendMessage discards messages.
            _enabled.set(true);
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            _logger.error("M&D disabled.  Cannot connect to M&D server: " + e.toString());
            _socket = null;
            _sender = null;
        }
    }
    
    /**
     * The caller never writes to the socket: the message is only added to the queue, and the write
     * happens later on the sender thread. With a bounded queue that is full, add throws
     * IllegalStateException.
     */
    public void sendMessage(MadMessage msg) {
        if (_enabled.get()) {
            _queue.add(msg);
        }
    }
    
    /**
     * Shutdown order: queue a disconnect message, wait until the sender has taken everything, stop
     * the sender, then block on a one-byte read from the server before shutting down and closing.
     * IO errors here are ignored, and the buffer and socket are still closed.
     */
    public void destroy() {
        // Never connected, nothing to shut down
        if (_socket == null || _sender == null) {
            return;
        }
        try {
            MadMessage msg = new MadMessageDisconnect();
            sendMessage(msg);
            // Spins until the sender has taken every queued message, the disconnect message
            // included.
            while (!_queue.isEmpty()) {}
            // Interrupting ends the sender loop, either at the next loop check or by waking it
            // from take on the now empty queue.
            _sender.interrupt();
            // Waits for one byte or end of stream from the server before the socket is shut down.
            _socket.getInputStream().read();
            _socket.shutdownInput();
            _socket.shutdownOutput();
            // Closing the buffer flushes it and closes the socket stream under it; errors there
            // are logged, not thrown.
            _sender.close();
            _socket.close();
        } catch (IOException e) {
            _sender.close();
            try {
                _socket.close();
            } catch (IOException closeError) {
            }
        }
    }
    
    /**
     * Consumer thread that owns the buffered socket stream and runs until interrupted.
     */
    private class MessageSender extends Thread {
        private final BufferedOutputStream _buffer;
        
        public MessageSender(OutputStream out) {
            _buffer = new BufferedOutputStream(out);
        }
        
        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    MadMessage message = _queue.take();
                    
                    // Messages taken while disabled are still removed from the queue, just not
                    // written.
                    if (_enabled.get()) {
                        byte[] rawMessage = 
                            MadClient.this._messageAssembler
                                .assembleRawMessage(message);
                        
                        // Flushing only when the queue is empty groups a burst into fewer socket
                        // writes; with three messages queued, the first two stay in the buffer and
                        // one flush follows the third write.
                        _buffer.write(rawMessage, 0, rawMessage.length);
                        if (_queue.isEmpty()) {
                            _buffer.flush();
                        }
                    }
                } catch (IOException e) {
                    _logger.trace("Error writing to M&D server: " + e.toString());
                    // A failed write disables the client for good, yet the loop keeps taking and
                    // discarding messages, so the queue still drains for destroy.
                    _enabled.set(false);
                } catch (InterruptedException e) {
                    _logger.trace("Interrupted writing to M&D server: " + e.toString());
                    _enabled.set(false);
                    // Catching the exception cleared the interrupt, which ends the loop.
                    interrupt();
                }
            }
        }
        
        /**
         * Called from destroy on the caller's thread, after the sender has been interrupted.
         */
        public void close() {
            try {
                _buffer.close();
            } catch (IOException e) {
                _logger.trace("Error closing M&D server: " + e.toString());
            }
        }
    }
    
    /**
     * Shared by callers, the sender thread and destroy; atomic so a change made by one thread is
     * seen by the others.
     */
    private final AtomicBoolean _enabled = new AtomicBoolean(false);
    /**
     * Stays null when the connection failed, which makes destroy return at once.
     */
    private Socket _socket = null;
    private final BlockingQueue<MadMessage> _queue;
    private final MadMessageAssembler _messageAssembler;
    private MessageSender _sender;
    
    private static final Logger _logger =
        Logger.getLogger(MadClient.class);
}
