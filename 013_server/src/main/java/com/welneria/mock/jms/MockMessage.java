package com.welneria.mock.jms;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;

/**
 * A message without a body and without a broker, handed directly to a listener. It keeps its
 * properties; the headers are fixed at creation.
 */
public class MockMessage implements Message
{
    private final String messageId = "ID:" + UUID.randomUUID();
    private final long timestamp = System.currentTimeMillis();
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public String getJMSMessageID()
    {
        return messageId;
    }

    public void setJMSMessageID(String id)
    {
    }

    public long getJMSTimestamp()
    {
        return timestamp;
    }

    public void setJMSTimestamp(long timestamp)
    {
    }

    public byte[] getJMSCorrelationIDAsBytes()
    {
        return null;
    }

    public void setJMSCorrelationIDAsBytes(byte[] correlationId)
    {
    }

    public void setJMSCorrelationID(String correlationId)
    {
    }

    public String getJMSCorrelationID()
    {
        return null;
    }

    public Destination getJMSReplyTo()
    {
        return null;
    }

    public void setJMSReplyTo(Destination replyTo)
    {
    }

    public Destination getJMSDestination()
    {
        return null;
    }

    public void setJMSDestination(Destination destination)
    {
    }

    public int getJMSDeliveryMode()
    {
        return DeliveryMode.NON_PERSISTENT;
    }

    public void setJMSDeliveryMode(int deliveryMode)
    {
    }

    public boolean getJMSRedelivered()
    {
        return false;
    }

    public void setJMSRedelivered(boolean redelivered)
    {
    }

    public String getJMSType()
    {
        return null;
    }

    public void setJMSType(String type)
    {
    }

    public long getJMSExpiration()
    {
        return 0;
    }

    public void setJMSExpiration(long expiration)
    {
    }

    public long getJMSDeliveryTime()
    {
        return timestamp;
    }

    public void setJMSDeliveryTime(long deliveryTime)
    {
    }

    public int getJMSPriority()
    {
        return Message.DEFAULT_PRIORITY;
    }

    public void setJMSPriority(int priority)
    {
    }

    public void clearProperties()
    {
        properties.clear();
    }

    public boolean propertyExists(String name)
    {
        return properties.containsKey(name);
    }

    public boolean getBooleanProperty(String name)
    {
        return Boolean.valueOf(String.valueOf(properties.get(name)));
    }

    public byte getByteProperty(String name)
    {
        return Byte.parseByte(String.valueOf(properties.get(name)));
    }

    public short getShortProperty(String name)
    {
        return Short.parseShort(String.valueOf(properties.get(name)));
    }

    public int getIntProperty(String name)
    {
        return Integer.parseInt(String.valueOf(properties.get(name)));
    }

    public long getLongProperty(String name)
    {
        return Long.parseLong(String.valueOf(properties.get(name)));
    }

    public float getFloatProperty(String name)
    {
        return Float.parseFloat(String.valueOf(properties.get(name)));
    }

    public double getDoubleProperty(String name)
    {
        return Double.parseDouble(String.valueOf(properties.get(name)));
    }

    public String getStringProperty(String name)
    {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    public Object getObjectProperty(String name)
    {
        return properties.get(name);
    }

    @SuppressWarnings("rawtypes")
    public Enumeration getPropertyNames()
    {
        return Collections.enumeration(properties.keySet());
    }

    public void setBooleanProperty(String name, boolean value)
    {
        properties.put(name, value);
    }

    public void setByteProperty(String name, byte value)
    {
        properties.put(name, value);
    }

    public void setShortProperty(String name, short value)
    {
        properties.put(name, value);
    }

    public void setIntProperty(String name, int value)
    {
        properties.put(name, value);
    }

    public void setLongProperty(String name, long value)
    {
        properties.put(name, value);
    }

    public void setFloatProperty(String name, float value)
    {
        properties.put(name, value);
    }

    public void setDoubleProperty(String name, double value)
    {
        properties.put(name, value);
    }

    public void setStringProperty(String name, String value)
    {
        properties.put(name, value);
    }

    public void setObjectProperty(String name, Object value)
    {
        properties.put(name, value);
    }

    public void acknowledge()
    {
    }

    public void clearBody()
    {
    }

    public <T> T getBody(Class<T> type)
    {
        return null;
    }

    @SuppressWarnings("rawtypes")
    public boolean isBodyAssignableTo(Class type)
    {
        return true;
    }
}
