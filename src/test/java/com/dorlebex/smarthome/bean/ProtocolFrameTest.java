/*
 * Builds one frame with ProtocolPackage from a header and two objects, checks the start of its hex
 * text, then parses it with ProtocolParse and checks each header field and object. The round trip
 * fixes the header layout that RemoteScreensTest relies on when it edits a frame's hex text by
 * character position.
 */
package com.dorlebex.smarthome.bean;

import static com.dorlebex.smarthome.TestSupport.object;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlebex.smarthome.util.ByteDeal;

import java.util.ArrayList;

import org.junit.Test;

public class ProtocolFrameTest {


    @Test
    public void aTypeFrameIsReadBackAsADeviceReplyWouldBe() {
        ProtocolHeadInfo head = new ProtocolHeadInfo();
        // The UID is stored reversed, so the frame carries 0C0B...01 and the parser gives back the
        // order passed to byteStringInvert.
        head.setMasterUid(ByteDeal.byteStringInvert("0102030405060708090A0B0C"));
        head.setDeviceNum((byte) 0xA1);
        head.setCommandNum((byte) 3);
        head.setCommFlag((short) 0x1234);
        head.setReplyFlag((byte) 0xFF);
        // 4 + 15 = 19, the sum of the first arguments to object() below, and it is written as
        // 1300, that is 0x13 low byte first.
        head.setbodyLength((short) (4 + 15));
        ArrayList<ProtocolBodyInfo> objects = new ArrayList<ProtocolBodyInfo>();
        objects.add(object(4, ParamObject.SocketSwitch, "01"));
        objects.add(object(15, ParamObject.MasterUID, "0C0B0A090807060504030201"));

        String hex = new ProtocolPackage(head, objects, true).getPackageInfo();
        // The prefix reads 7E, the 12 UID bytes, A1 device, 03 command, 3412 for 0x1234 low byte
        // first, FF reply flag and 1300 for length 19.
        assertTrue(hex.startsWith("7E0C0B0A090807060504030201A1033412FF1300"));

        ProtocolParse parse = new ProtocolParse(ByteDeal.byteStringTobyte(hex));
        assertTrue(parse.getParseRes());
        assertEquals("0102030405060708090A0B0C", parse.getMasterUid());
        assertEquals(0xA1, parse.getDeviceFlag());
        assertEquals(3, parse.getCommandFlag());
        assertEquals(0x1234, parse.getCommFlag());
        assertEquals(0xFF, parse.getReplyFlag());
        // The end flag 0x7F was never set in the header, yet it is read back from the built frame.
        assertEquals(0x7F, parse.getEndFlag());
        ArrayList<ProtocolBodyInfo> read = parse.getObjectList(true);
        assertEquals(2, read.size());
        assertArrayEquals(ParamObject.SocketSwitch, read.get(0).getObjectId());
        assertEquals("01", read.get(0).getObjectContent());
        // MasterUID content is byte-reversed on the wire and read back in order
        assertEquals("0102030405060708090A0B0C", read.get(1).getObjectContent());
    }
}
