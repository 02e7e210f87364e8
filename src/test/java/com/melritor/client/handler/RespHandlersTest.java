/*
 * Feeds a packet to the P2P and group response handlers and captures what they print to
 * System.out. The JSON that follows the printed label is then parsed to check that every field
 * came through. A packet with no body is checked separately.
 */
package com.melritor.client.handler;

import static org.junit.Assert.assertEquals;

import com.melritor.common.ShowcasePacket;
import com.melritor.common.Type;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class RespHandlersTest {

	/** What the handler prints for a packet of the type with the body. */
	private static String printed(com.melritor.common.intf.ShowcaseBsHandlerIntf handler, byte type, String body)
			throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8 buffer and restored in finally, so a throwing handler
		// cannot leave the output redirected.
		System.setOut(new PrintStream(printed, true, "utf-8"));
		try {
			// A null body is passed as null bytes, and the handler gets null as its second
			// argument.
			handler.handler(new ShowcasePacket(type, body == null ? null : body.getBytes(StandardCharsets.UTF_8)), null);
		} finally {
			System.setOut(out);
		}
		// Trimming drops the line end that println adds.
		return printed.toString("utf-8").trim();
	}

	@Test
	public void bodiesAreDecodedIntoTheirClassAndPrinted() throws Exception {
		String p2p = printed(new P2PRespHandler(), Type.P2P_RESP,
				"{\"id\":\"m1\",\"fromUserid\":\"2002\",\"text\":\"hi\",\"imType\":3,\"time\":5}");
		// The output starts with a label, so the JSON is taken from the first '{'.
		JSONObject body = new JSONObject(p2p.substring(p2p.indexOf('{')));
		assertEquals("m1", body.getString("id"));
		assertEquals("2002", body.getString("fromUserid"));
		assertEquals("hi", body.getString("text"));
		assertEquals(3, body.getInt("imType"));
		assertEquals(5, body.getLong("time"));

		String group = printed(new GroupMsgRespHandler(), Type.GROUP_MSG_RESP,
				"{\"fromUserid\":\"2002\",\"toGroup\":\"g1\",\"text\":\"all\"}");
		assertEquals("g1", new JSONObject(group.substring(group.indexOf('{'))).getString("toGroup"));
	}

	@Test
	public void aPacketWithoutBodyReachesTheHandlerAsNull() throws Exception {
		// The exact line shows the label followed by the text "null".
		assertEquals("收到P2P响应消息:null", printed(new P2PRespHandler(), Type.P2P_RESP, null));
	}
}
