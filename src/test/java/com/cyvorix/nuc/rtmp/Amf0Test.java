package com.cyvorix.nuc.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

public class Amf0Test {

    @Test
    public void valuesRoundTrip() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Amf0.writeString(b, "_result");
        Amf0.writeNumber(b, 4);
        Amf0.writeNull(b);
        Amf0.writeBoolean(b, true);
        Amf0.writeObjectStart(b);
        Amf0.writeObjectProperty(b, "code", "NetStream.Publish.Start");
        Amf0.writeObjectProperty(b, "", "");
        Amf0.writeObjectProperty(b, "level", 1.5);
        Amf0.writeObjectEnd(b);
        b.write(Amf0.ECMA_ARRAY);
        Amf0.writeUi32(b, 1);
        Amf0.writeObjectProperty(b, "stereo", false);
        Amf0.writeObjectEnd(b);

        ByteArrayInputStream in = new ByteArrayInputStream(b.toByteArray());
        assertEquals("_result", Amf0.readValue(in));
        assertEquals(4.0, Amf0.readValue(in));
        assertNull(Amf0.readValue(in));
        assertEquals(true, Amf0.readValue(in));
        Map<?, ?> obj = (Map<?, ?>) Amf0.readValue(in);
        assertEquals("NetStream.Publish.Start", obj.get("code"));
        assertEquals("", obj.get(""));
        assertEquals(1.5, obj.get("level"));
        assertEquals(false, ((Map<?, ?>) Amf0.readValue(in)).get("stereo"));
        assertEquals(0, in.available());
    }

    @Test(expected = java.io.EOFException.class)
    public void truncatedStringFails() throws Exception {
        Amf0.readValue(new ByteArrayInputStream(new byte[]{Amf0.STRING, 0, 5, 'a'}));
    }

    @Test
    public void integersAreBigEndianAndStreamIdLittleEndian() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Amf0.writeUi24(b, 0x010203);
        Amf0.writeLeUi32(b, 0x01020304L);
        assertEquals("010203" + "04030201", hex(b.toByteArray()));
    }

    private static String hex(byte[] a) {
        StringBuilder s = new StringBuilder();
        for (byte x : a) s.append(String.format("%02x", x));
        return s.toString();
    }
}
