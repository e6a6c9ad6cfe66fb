/*
 * Sends the same values through three transcoders: SerializingTranscoderEx for spymemcached,
 * XSerializingTranscoderEx for xmemcached, and the Protostuff-based XSerializingTranscoderPf. Each
 * value must decode equal to what was encoded. The tests also check flags for compression, Java
 * serialization and Protostuff, the size counters, primitiveAsString mode and compression when the
 * reflective stream-buffer field is absent.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class TranscoderTest {

	/**
	 * 20000 characters is large enough that every transcoder compresses it.
	 */
	private static final String BIG = new String(new char[20000]).replace('\0', 'x');
	/**
	 * The values cover a string, boxed int and long, a date, a serializable bean, a list of beans
	 * and the big string.
	 */
	private static final Object[] VALUES = { "text", 42, 7L, new Date(1234567890L), new Item(1, "pen"),
			new ArrayList<Object>(Arrays.asList(new Item(2, "ink"))), BIG };

	@Test
	public void spymemcachedTranscoderRoundTripsAndCountsSizes() {
		SerializingTranscoderEx transcoder = new SerializingTranscoderEx();
		// Statistics must be turned on for the counters read below to change.
		transcoder.setStatistic(true);
		for (Object value : VALUES) {
			assertEquals(value, transcoder.decode(transcoder.encode(value)));
		}
		// Masking with COMPRESSED checks only that bit, whatever other flags are set.
		assertEquals(SerializingTranscoderEx.COMPRESSED, transcoder.encode(BIG).getFlags() & SerializingTranscoderEx.COMPRESSED);
		// The array is Java-serialized and then compressed, and these are its only flag bits.
		assertEquals(SerializingTranscoderEx.SERIALIZED | SerializingTranscoderEx.COMPRESSED,
				transcoder.encode(new String[] { BIG }).getFlags());
		// Nine encode calls come before these counts: the seven values, BIG again and the array.
		assertEquals(6, transcoder.getStatisticCounter()[0].get());
		assertEquals(3, transcoder.getStatisticCounter()[16].get());
	}

	@Test
	public void xmemcachedTranscoderRoundTrips() {
		XSerializingTranscoderEx transcoder = new XSerializingTranscoderEx();
		for (Object value : VALUES) {
			assertEquals(value, transcoder.decode(transcoder.encode(value)));
		}
		assertEquals(XSerializingTranscoderEx.COMPRESSED, transcoder.encode(BIG).getFlag());
		// Arrays have no value equality, so the decoded array is compared element by element.
		assertArrayEquals(new String[] { BIG }, (String[]) transcoder.decode(transcoder.encode(new String[] { BIG })));
	}

	@Test
	public void protostuffTranscoderRoundTripsBeansThroughProtostuff() {
		XSerializingTranscoderPf transcoder = new XSerializingTranscoderPf();
		for (Object value : VALUES) {
			assertEquals(value, transcoder.decode(transcoder.encode(value)));
		}
		// An Item goes through Protostuff, while the list falls back to Java serialization.
		assertEquals(XSerializingTranscoderPf.SERIALIZED_PROTOBUF, transcoder.encode(new Item(1, "pen")).getFlag());
		assertEquals(XSerializingTranscoderPf.SERIALIZED, transcoder.encode(VALUES[5]).getFlag());
		assertEquals(XSerializingTranscoderPf.COMPRESSED, transcoder.encode(BIG).getFlag());
		Item big = new Item(3, BIG);
		// A large bean is both Protostuff-encoded and compressed.
		assertEquals(XSerializingTranscoderPf.SERIALIZED_PROTOBUF | XSerializingTranscoderPf.COMPRESSED, transcoder.encode(big).getFlag());
		assertEquals(big, transcoder.decode(transcoder.encode(big)));
		// Once Item is excluded from Protostuff, it is Java-serialized instead and still decodes
		// equal.
		transcoder.addNotUsrProtoClasses(Item.class);
		assertEquals(XSerializingTranscoderPf.SERIALIZED, transcoder.encode(big).getFlag() & XSerializingTranscoderPf.SERIALIZED);
		assertEquals(big, transcoder.decode(transcoder.encode(big)));
	}

	@Test
	public void primitiveAsStringKeepsDatesAndByteArrays() {
		XSerializingTranscoderEx ex = new XSerializingTranscoderEx();
		XSerializingTranscoderPf pf = new XSerializingTranscoderPf();
		// In this mode 42 comes back as the string "42", while Date and byte[] keep their own
		// types.
		ex.setPrimitiveAsString(true);
		pf.setPrimitiveAsString(true);
		Date date = new Date(1234567890L);
		byte[] bytes = { 1, 2, 3 };
		assertEquals(date, ex.decode(ex.encode(date)));
		assertEquals(date, pf.decode(pf.encode(date)));
		assertArrayEquals(bytes, (byte[]) ex.decode(ex.encode(bytes)));
		assertArrayEquals(bytes, (byte[]) pf.decode(pf.encode(bytes)));
		assertEquals("42", ex.decode(ex.encode(42)));
	}

	@Test
	public void compressionWorksWithoutReflectiveAccessToTheStreamBuffer() {
		// These static fields are shared by every transcoder, so they are saved, cleared so that
		// compression runs without the reflective buffer access, and restored in finally.
		java.lang.reflect.Field spy = SerializingTranscoderEx.bsBufField, x = XSerializingTranscoderEx.bsBufField,
				pf = XSerializingTranscoderPf.bsBufField;
		SerializingTranscoderEx.bsBufField = XSerializingTranscoderEx.bsBufField = XSerializingTranscoderPf.bsBufField = null;
		try {
			String[] big = { BIG };
			SerializingTranscoderEx spyTranscoder = new SerializingTranscoderEx();
			assertArrayEquals(big, (String[]) spyTranscoder.decode(spyTranscoder.encode(big)));
			XSerializingTranscoderEx xTranscoder = new XSerializingTranscoderEx();
			assertArrayEquals(big, (String[]) xTranscoder.decode(xTranscoder.encode(big)));
			XSerializingTranscoderPf pfTranscoder = new XSerializingTranscoderPf();
			assertArrayEquals(big, (String[]) pfTranscoder.decode(pfTranscoder.encode(big)));
			assertEquals(new Item(3, BIG), pfTranscoder.decode(pfTranscoder.encode(new Item(3, BIG))));
		} finally {
			SerializingTranscoderEx.bsBufField = spy;
			XSerializingTranscoderEx.bsBufField = x;
			XSerializingTranscoderPf.bsBufField = pf;
		}
	}
}
