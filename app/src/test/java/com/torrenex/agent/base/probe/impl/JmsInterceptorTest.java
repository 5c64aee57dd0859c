package com.torrenex.agent.base.probe.impl;

import com.torrenex.agent.base.callee.context.JmsLoaderContextImpl;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.probe2.ProbeRig;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import javax.jms.Message;
import javax.jms.Queue;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The JMS probe's handlers as a producer's send and a consumer's receive or listener call them, the message's
 * destination read through the javax accessor: one synchronous and one asynchronous message event, a nested
 * send inside the outer one counted once; a session's element of the probe that switches synchronous messages off.
 */
class JmsInterceptorTest {
    private static Message message(String queueName) {
        Queue queue = (Queue) Proxy.newProxyInstance(Queue.class.getClassLoader(), new Class<?>[] {Queue.class},
                (proxy, method, args) -> method.getName().equals("toString") ? "queue://" + queueName : null);
        return (Message) Proxy.newProxyInstance(Message.class.getClassLoader(), new Class<?>[] {Message.class},
                (proxy, method, args) -> method.getName().equals("getJMSDestination") ? queue : null);
    }

    @Test
    void sendAndReceiveAreDescribedByTheirDestination() {
        JmsInterceptor probe = new JmsInterceptor();
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "JMS");

        // MessageProducer.send's entry and exit, with a nested send of the provider inside
        probe.onSendStart();
        probe.onSendStart();
        probe.onSend(message("orders"), JmsLoaderContextImpl.INSTANCE);
        probe.onSend(message("orders"), JmsLoaderContextImpl.INSTANCE);
        // a send that throws: its span is dropped
        probe.onSendStart();
        probe.onSendEnd();
        // MessageListener.onMessage's entry with the message, and its exit
        probe.onReceive(JmsLoaderContextImpl.INSTANCE, message("invoices"));
        probe.onReceiveStart();

        List<String> events = new ArrayList<>();
        for (RecordEvent event : recorder.events) {
            events.add(event.getType() + " " + ProbeRig.Recorder.nameOf(event.getDescriptor()));
        }
        assertEquals(List.of("10 Destination: queue://orders", "11 Destination: queue://invoices"), events);
        assertEquals(2, recorder.nodes.size());
    }

    private static List<String> sendAndReceive(String element) throws IOException {
        JmsInterceptor probe = (JmsInterceptor) ProbeRig.configure("builtin.JmsProbe", element);
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "JMS");
        probe.onSendStart();
        probe.onSend(message("orders"), JmsLoaderContextImpl.INSTANCE);
        probe.onReceive(JmsLoaderContextImpl.INSTANCE, message("invoices"));
        probe.onReceiveStart();
        List<String> events = new ArrayList<>();
        for (RecordEvent event : recorder.events) {
            events.add(ProbeRig.Recorder.nameOf(event.getDescriptor()));
        }
        return events;
    }

    @Test
    void sessionElementSwitchesSynchronousMessagesOff() throws Exception {
        // a session without the probe's element: the settings' defaults, both kinds recorded
        assertEquals(List.of("Destination: queue://orders", "Destination: queue://invoices"), sendAndReceive(null));
        assertEquals(List.of("Destination: queue://invoices"),
                sendAndReceive("<probe name='builtin.JmsProbe' recordSynchronous='false'/>"));
    }
}
