/*
 * Stand-in for the phone's SMS service, which can't be had here. MicroEmulator opens an "sms://"
 * address through this class; this one takes the number from the address and delivers a sent
 * message by printing the number and the payload text to standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        // "sms://" + number, optionally followed by ":" and a port.
        String address = name.substring(name.indexOf("://") + 3);
        if (address.indexOf(':') >= 0) {
            address = address.substring(0, address.indexOf(':'));
        }
        if (address.length() == 0) {
            throw new IllegalArgumentException("no phone number in " + name);
        }
        number = address;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, "sms://" + number);
    }

    public Message newMessage(String type, String address) {
        // Only binary messages are built; under JSR 120 a MessageConnection also makes text
        // messages for TEXT_MESSAGE, which this stub rejects.
        if (!BINARY_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type " + type);
        }
        final Binary message = new Binary();
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message message) {
        throw new UnsupportedOperationException("numberOfSegments");
    }

    public Message receive() throws IOException {
        throw new IOException("this connection receives no messages");
    }

    public void send(Message message) throws IOException {
        final byte[] payload = ((BinaryMessage) message).getPayloadData();
        System.out.println("SMS to " + message.getAddress().substring(6) + ": "
                + new String(payload, "ISO-8859-1"));
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("this connection receives no messages");
    }

    public void close() throws IOException {
    }

    private static final class Binary implements BinaryMessage {
        private String address;
        private byte[] payload;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public byte[] getPayloadData() {
            return payload;
        }

        public void setPayloadData(byte[] data) {
            payload = data;
        }
    }
}
