package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Implementation of the {@link MadMessageAssembler} and {@link MadMessageVisitor}. 
 * Allows you to assemble messages for the metrics agent, which makes it possible to 
 * write 'agents' that run remote systems that can collect metrics for any type of system
 * and send them across the wire to a live metrics agent.
 *
 */
public class MadMessageAssemblerImpl implements MadMessageAssembler, MadMessageVisitor<byte[]> {

    public MadMessageAssemblerImpl(CustomHandler handler) {
        this._handler = handler;
    }
    
    @Override
    public byte[] assembleRawMessage(MadMessage message) throws IOException {
        final ByteArrayOutputStream rawMessage = new ByteArrayOutputStream();
        final DataOutputStream rawStream = new DataOutputStream(rawMessage);
        final byte[] body = message.accept(this);
        rawStream.writeInt(MAD_MESSAGE_PREFIX);
        rawStream.writeInt(message.getType().ordinal());
        rawStream.writeInt(body.length);
        rawStream.write(body, 0, body.length);
        
        return rawMessage.toByteArray();
    }
    
    private byte[] assembleMetricName(MadMessage msg) {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            assembleMetricName(msg, stream);
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }
    
    private void assembleMetricName(MadMessage message, DataOutputStream stream) throws IOException {
        final MetricName metricName = message.getMetricName();
        stream.writeUTF(metricName.getGroup() != null ?  metricName.getGroup() : "");
        stream.writeUTF(metricName.getType() != null ?  metricName.getType() : "");
        stream.writeUTF(metricName.getName() != null ? metricName.getName() : "");
        stream.writeUTF(metricName.getScope() !=  null ? metricName.getScope() : "");
    }
    
    @Override
    public byte[] visit(MadMessageBooleanGauge msg) {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            assembleMetricName(msg, stream);
            stream.writeInt( msg.getValue() ? 1 : 0 );
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }

    @Override
    public byte[] visit(MadMessageCounterDec msg) {        
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            assembleMetricName(msg, stream);
            stream.writeInt(msg.getValue());
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }

    @Override
    public byte[] visit(MadMessageCounterInc msg) {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            assembleMetricName(msg, stream);
            stream.writeInt(msg.getValue());
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }

    @Override
    public byte[] visit(MadMessageDelete msg) {
        return assembleMetricName(msg);
    }

    @Override
    public byte[] visit(MadMessageDeleteTree msg) {
        return assembleMetricName(msg);
    }

    @Override
    public byte[] visit(MadMessageDisconnect msg) {
        return new byte[0];
    }

    @Override
    public byte[] visit(MadMessageFloatGauge msg) {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            assembleMetricName(msg, stream);
            stream.writeFloat( msg.getValue() );
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }

    @Override
    public byte[] visit(MadMessageGauge msg) {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            assembleMetricName(msg, stream);
            // No JMX URL goes as "", which the server cannot connect to and ignores.
            stream.writeUTF(msg.getJmxUrl() != null ? msg.getJmxUrl() : "");
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }

    @Override
    public byte[] visit(MadMessageHistogram msg) {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            assembleMetricName(msg, stream);
            stream.writeInt(msg.getBiased() ? 1 : 0);
            stream.writeInt(msg.getValue());
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }  

    @Override
    public byte[] visit(MadMessageHistogramContext msg) {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            byte[] histogram = visit((MadMessageHistogram) msg);
            stream.write(histogram, 0, histogram.length);
            stream.writeUTF(msg.getContext());
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }

    @Override
    public byte[] visit(MadMessageIntegerGauge msg) {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            assembleMetricName(msg, stream);
            stream.writeInt( msg.getValue() );
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }

    @Override
    public byte[] visit(MadMessageMeter msg) {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            assembleMetricName(msg, stream);
            stream.writeInt( msg.getRateUnit() );
            stream.writeInt( msg.getValue() );
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }

    @Override
    public byte[] visit(MadMessageNotify msg) {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            stream.writeUTF(msg.getKey());
            stream.writeUTF(msg.getValue());
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }

    @Override
    public byte[] visit(MadMessageStringGauge msg) {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            assembleMetricName(msg, stream);
            stream.writeUTF( msg.getValue() );
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }

    @Override
    public byte[] visit(MadMessageTimer msg) {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            assembleMetricName(msg, stream);
            stream.writeInt(msg.getRateUnit());
            stream.writeInt(msg.getDurationUnit());
            stream.writeInt(msg.getSeconds());
            stream.writeInt(msg.getNanoseconds());
            
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }

    @Override
    public byte[] visit(MadMessageTimerContext msg) {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(message);
        try {
            byte[] timer = visit((MadMessageTimer) msg);
            stream.write(timer, 0, timer.length);
            stream.writeUTF(msg.getContext());
        } catch (IOException io) {
            // we really should not get here when writing to a byte array.
            // just throw as an io will be wrapped again.
            throw new InvalidMessageException(io);
        }
        return message.toByteArray();
    }

    @Override
    public byte[] visit(MadMessageUndefined msg) {
        return new byte[0];
    }
    
    @Override
    public byte[] visit(MadMessageHistogramClear msg) {
        return assembleMetricName(msg);
    }

    @Override
    public byte[] visit(MadMessageHistogramContextClear msg) {
        return assembleMetricName(msg);
    }
    
    @Override
    public byte[] visit(MadMessageTimerClear msg) {
        return assembleMetricName(msg);
    }

    @Override
    public byte[] visit(MadMessageTimerContextClear msg) {
        return assembleMetricName(msg);
    }

    @Override
    public byte[] visit(MadMessageCustom msg) {
        try {
            return _handler.assemble(msg);
        } catch (IOException io) {
            throw new InvalidMessageException(io);
        }
    }
    
    // The prefix for all messages.
    public static final int MAD_MESSAGE_PREFIX = (('M' << 24) | ('a' << 16) | ('C' << 8));
    
    private CustomHandler _handler;

}
