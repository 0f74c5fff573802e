/*
 * Tests V1Session's framing of command packets and its parsing of incoming bytes. It uses a Robot
 * stub whose transport does nothing and whose three handlers record what they get in heard. The
 * order of entries in heard shows how responses, async messages and leftover text were routed.
 */
package com.valvitra.common.internal.session;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valvitra.async.AsyncMessage;
import com.valvitra.command.ByteCommand;
import com.valvitra.common.Robot;
import com.valvitra.response.DeviceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class V1SessionTest {
    private final List<String> heard = new ArrayList<>();
    /**
     * Connecting, writing and disconnecting do nothing, so only packetFor and handleBytes are
     * exercised.
     */
    private final V1Session session = new V1Session(new Robot(null, "id", "name") {
        protected void connect() {
        }

        protected void write(byte[] packet) {
        }

        public void disconnect() {
        }

        public void handleResponse(DeviceResponse response, ByteCommand command) {
            heard.add("response " + response.getResponseCode() + " to " + response.getCommandId());
        }

        public void handleStringResponse(String response) {
            heard.add("string " + response);
        }

        public void handleAsyncMessage(AsyncMessage message) {
            heard.add("async " + message.getCommandId() + " " + Arrays.toString(message.getData()));
        }
    });

    private byte[] command(boolean requestsResponse, int commandId) {
        // Every command goes to device 2 with the payload {1, 2}. Only the response flag and the
        // command id vary.
        return session.packetFor(new ByteCommand(requestsResponse, (byte) 2, (byte) commandId, new byte[] {1, 2}));
    }

    @Test
    public void commandsAreFramedWithAChecksumAndSequenceNumbersThatWrap() {
        // With a maximum of 2, sequence numbers run 0, 1, 2 and then wrap to 0.
        V1Session.setMaxSequenceNumber(2);
        byte[] first = command(true, 5);
        assertArrayEquals(new byte[] {(byte) 0xF7, 1, 2, 5, 0, 1, 2, 1, 2, 6}, first);
        // Index 4 holds the sequence number. The first command got 0, so the next three get 1, 2
        // and then 0 again.
        assertEquals(asList(1, 2, 0), asList((int) command(false, 6)[4], (int) command(false, 6)[4],
                (int) command(false, 6)[4]));
        assertEquals(first.length, V1Session.packetLength(first));
        // Changing a payload byte after framing makes packetLength return 0, so a packet whose
        // checksum no longer matches is rejected.
        first[8] = 3;
        assertEquals(0, V1Session.packetLength(first));
    }

    @Test
    public void responsesMatchTheirCommandsBySequenceNumberAndTheRestIsAStringResponse() {
        command(true, 5);
        command(true, 7);
        byte[] response = V1Session.packet(V1Session.RESPONSE, (byte) 0, (byte) 0, (byte) 1, (byte) 3, new byte[0]);
        byte[] async = V1Session.packet(V1Session.ASYNC, (byte) 2, (byte) 9, (byte) 0, (byte) 0, new byte[] {4});
        // A response and an async packet arrive in one buffer and must both be split out and
        // handled.
        session.handleBytes(ByteBuffer.allocate(response.length + async.length).put(response).put(async).array());
        // Replaying the same response adds nothing to heard, because its sequence number was
        // already matched.
        session.handleBytes(response);
        // Bytes that do not form a packet reach handleStringResponse as text.
        session.handleBytes("hello".getBytes());
        assertEquals(asList("response 3 to 7", "async 9 [4]", "string hello"), heard);
    }
}
