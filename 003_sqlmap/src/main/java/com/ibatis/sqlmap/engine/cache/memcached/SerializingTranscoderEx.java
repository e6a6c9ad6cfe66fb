/*
 * Converts cache values to and from spymemcached CachedData. Strings use the base string encoding
 * and get no type flag. Boxed primitives, Date and byte[] get a fixed-width encoding tagged in
 * flag bits 8–15. Every other object is Java-serialized with SERIALIZED set. encode compresses
 * payloads over compressionThreshold. decode reads the flags back in the reverse order: serialized
 * first, then the typed tag, else string. When statistic is on, each encoded payload's size before
 * compression is counted into 1 KB buckets that callers read through getStatisticCounter.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import com.ibatis.common.logging.Log;
import com.ibatis.common.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.spy.memcached.CachedData;
import net.spy.memcached.compat.CloseUtil;
import net.spy.memcached.transcoders.BaseSerializingTranscoder;
import net.spy.memcached.transcoders.Transcoder;
import net.spy.memcached.transcoders.TranscoderUtils;

public class SerializingTranscoderEx extends BaseSerializingTranscoder
		implements Transcoder<Object> {
	protected static Log log = LogFactory.getLog(SerializingTranscoderEx.class);

	// General flags
	protected static final int SERIALIZED = 1;
	/**
	 * These low bits mark the payload form and combine with one type tag. For example, a
	 * compressed Integer carries SPECIAL_INT|COMPRESSED = 0x202.
	 */
	protected static final int COMPRESSED = 2;

	// Special flags for specially handled types.
	// 将0xFF00作为TYPE类型
	protected static final int SPECIAL_MASK = 0xff00;
	/**
	 * Type tags occupy only the second byte, so SPECIAL_MASK recovers them without touching the
	 * SERIALIZED and COMPRESSED bits.
	 */
	protected static final int SPECIAL_BOOLEAN = (1 << 8);
	protected static final int SPECIAL_INT = (2 << 8);
	protected static final int SPECIAL_LONG = (3 << 8);
	protected static final int SPECIAL_DATE = (4 << 8);
	protected static final int SPECIAL_BYTE = (5 << 8);
	protected static final int SPECIAL_FLOAT = (6 << 8);
	protected static final int SPECIAL_DOUBLE = (7 << 8);
	protected static final int SPECIAL_BYTEARRAY = (8 << 8);

	/**
	 * Reflective handle to ByteArrayOutputStream's internal buffer, which lets data be read
	 * without the copy that toByteArray makes. If the lookup fails the handle stays null, and
	 * callers fall back to toByteArray.
	 */
	protected static Field bsBufField = null;
	static {
		try {
			bsBufField = ByteArrayOutputStream.class
					.getDeclaredField("buf");
			bsBufField.setAccessible(true);
		} catch (Exception e) {
			bsBufField = null;
			e.printStackTrace();
		}
	}

	protected final TranscoderUtils tu = new TranscoderUtils(true);

	protected boolean statistic = false; // 监控标志
	/**
	 * Seventeen size buckets: index n counts payloads of n to n+1 KB, and the last one also
	 * collects everything of 16 KB or more.
	 */
	protected AtomicInteger[] counter = new AtomicInteger[17]; // 监控数据

	public SerializingTranscoderEx() {
		this(CachedData.MAX_SIZE);
	}

	public SerializingTranscoderEx(int max) {
		super(max);

		// 初始化计数器
		for (int i = 0; i < counter.length; i++)
			counter[i] = new AtomicInteger();
	}

	/**
	 * Compressed or serialized payloads are reported as needing asynchronous decoding; any other
	 * payload is left to the base class.
	 */
	@Override
	public boolean asyncDecode(CachedData d) {
		// Compressed or serialized data is always decoded asynchronously.
		if ((d.getFlags() & COMPRESSED) != 0
				|| (d.getFlags() & SERIALIZED) != 0) {
			return true;
		}
		return super.asyncDecode(d);
	}

	// Decode an object.
	public Object decode(CachedData d) {
		byte[] data = d.getData();
		Object rv = null;
		// The type tag is isolated first, so flags 0x202 give 0x200 (SPECIAL_INT). The SERIALIZED
		// and COMPRESSED bits are tested on the raw flags.
		int flags = d.getFlags() & SPECIAL_MASK;
		// SERIALIZED takes precedence over any tag. A null data array skips both branches and
		// falls through to decodeString.
		if ((d.getFlags() & SERIALIZED) != 0 && data != null) {
			if ((d.getFlags() & COMPRESSED) != 0)
				rv = decompressAndDeserialize(d.getData());
			else
				rv = deserialize(d.getData());
		} else if (flags != 0 && data != null) {
			if ((d.getFlags() & COMPRESSED) != 0)
				data = decompress(d.getData());
			switch (flags) {
			case SPECIAL_BOOLEAN:
				rv = tu.decodeBoolean(data);
				break;
			case SPECIAL_INT:
				rv = Integer.valueOf(tu.decodeInt(data));
				break;
			case SPECIAL_LONG:
				rv = Long.valueOf(tu.decodeLong(data));
				break;
			case SPECIAL_DATE:
				rv = new Date(tu.decodeLong(data));
				break;
			case SPECIAL_BYTE:
				rv = Byte.valueOf(tu.decodeByte(data));
				break;
			case SPECIAL_FLOAT:
				// Floats and doubles travel as raw IEEE bit patterns, so the exact value
				// round-trips, NaN payloads included.
				rv = Float.valueOf(Float.intBitsToFloat(tu
						.decodeInt(data)));
				break;
			case SPECIAL_DOUBLE:
				rv = Double.valueOf(Double.longBitsToDouble(tu
						.decodeLong(data)));
				break;
			case SPECIAL_BYTEARRAY:
				rv = data;
				break;
			default:
				// An unknown tag is logged and decode returns null.
				getLogger().warn("Undecodeable with flags %x", flags);
			}
		} else {
			if ((d.getFlags() & COMPRESSED) != 0)
				data = decompress(d.getData());
			rv = decodeString(data);
		}
		return rv;
	}

	// Encode an object.
	public CachedData encode(Object o) {
		byte[] b = null;
		int flags = 0;
		// Strings keep flags 0, so decode's final branch reads them back.
		if (o instanceof String) {
			b = encodeString((String) o);
		} else if (o instanceof Long) {
			b = tu.encodeLong((Long) o);
			flags |= SPECIAL_LONG;
		} else if (o instanceof Integer) {
			b = tu.encodeInt((Integer) o);
			flags |= SPECIAL_INT;
		} else if (o instanceof Boolean) {
			b = tu.encodeBoolean((Boolean) o);
			flags |= SPECIAL_BOOLEAN;
		} else if (o instanceof Date) {
			b = tu.encodeLong(((Date) o).getTime());
			flags |= SPECIAL_DATE;
		} else if (o instanceof Byte) {
			b = tu.encodeByte((Byte) o);
			flags |= SPECIAL_BYTE;
		} else if (o instanceof Float) {
			b = tu.encodeInt(Float.floatToRawIntBits((Float) o));
			flags |= SPECIAL_FLOAT;
		} else if (o instanceof Double) {
			b = tu.encodeLong(Double.doubleToRawLongBits((Double) o));
			flags |= SPECIAL_DOUBLE;
		} else if (o instanceof byte[]) {
			b = (byte[]) o;
			flags |= SPECIAL_BYTEARRAY;
		} else {
			// Every remaining type goes to Java serialization, which counts and compresses on its
			// own. An object that is not Serializable fails there with IllegalArgumentException.
			flags |= SERIALIZED;
			return serializeAndCompressEx(o, flags);
		}

		assert b != null;
		if (statistic) {
			doStatic(b.length);
		}
		// Compression is kept only when it shrinks the payload. A 20000-byte array that deflates
		// to 21000 bytes is stored as is, without COMPRESSED.
		if (b.length > compressionThreshold) {
			byte[] compressed = compress(b);
			if (compressed.length < b.length) {
				if (log.isDebugEnabled()) {
					log.debug("Compressed " + o.getClass().getName() + " from "
							+ b.length + " to " + compressed.length);
				}
				b = compressed;
				flags |= COMPRESSED;
			}
		} else if (log.isDebugEnabled()) {
			if (b.length > 10 * 1024)
				log.debug("Serial " + o.getClass().getName() + " to "
						+ b.length);
		}
		return new CachedData(flags, b, getMaxSize());
	}

	/**
	 * Unlike encode, the deflated bytes are kept without comparing sizes. Null is rejected up
	 * front, and any failure is rethrown as IllegalArgumentException.
	 */
	protected CachedData serializeAndCompressEx(Object o, int flags) {
		if (o == null) {
			throw new NullPointerException("Can't serialize null");
		}
		byte[] rv = null;
		byte[] inBytes = null;
		int byteLen = 0;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream(64);
			ObjectOutputStream os = new ObjectOutputStream(bos);
			os.writeObject(o);
			// Closing flushes the object stream so that bos.size() covers the complete serialized
			// form.
			os.close();
			bos.close();
			byteLen = bos.size();
			if (statistic) {
				doStatic(byteLen);
			}
			if (byteLen > this.compressionThreshold) {
				// The internal buffer can be longer than the data, so only the first byteLen bytes
				// are fed to the deflater.
				inBytes = bsBufField != null ? (byte[]) bsBufField.get(bos) : bos.toByteArray();
				flags |= COMPRESSED;

				// 压缩
				bos = new ByteArrayOutputStream(1024);
				DeflaterOutputStream def = null;
				try {
					def = new DeflaterOutputStream(bos);
					def.write(inBytes, 0, byteLen);
				} catch (IOException e) {
					throw new RuntimeException("IO exception compressing data",
							e);
				} finally {
					// Closing the deflater finishes the compressed stream, so bos is read only
					// after this finally block.
					CloseUtil.close(def);
					CloseUtil.close(bos);
				}
				rv = bos.toByteArray();
				if (log.isDebugEnabled()) {
					log.debug("Compressed " + o.getClass().getName() + " from "
							+ byteLen + " to " + rv.length);
				}
			} else {
				// 序列化
				rv = bos.toByteArray();
				if (log.isDebugEnabled()) {
					if (rv.length > 10 * 1024)
						log.debug("Serial " + o.getClass().getName() + " to "
								+ rv.length);
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("serializeAndCompressEx error", e);
		}
		return new CachedData(flags, rv, getMaxSize());
	}

	// 解压缩反序列化,因为压缩反序列化需要先读出到byte[],然后再进行反序列化,所以可以改为一个方法.
	protected Object decompressAndDeserialize(byte[] in) {
		// Inflates the whole input in 10 KB reads, then deserializes it. Null input or an empty
		// inflated stream yields null. Inflate or deserialize failures are logged and rethrown as
		// IllegalArgumentException.
		ByteArrayOutputStream bos = null;
		if (in != null) {
			byte[] outBytes = null;
			int outLen = 0;
			// 解压缩
			ByteArrayInputStream bis = new ByteArrayInputStream(in);
			bos = new ByteArrayOutputStream();
			InflaterInputStream gis = null;
			try {
				gis = new InflaterInputStream(bis);
				byte[] buf = new byte[10 * 1024];
				int r = -1;
				while ((r = gis.read(buf)) > 0) {
					bos.write(buf, 0, r);
				}
				outLen = bos.size();
				// A buffer taken by reflection may hold unused bytes past outLen, so the
				// ObjectInputStream below is bounded to the range 0 to outLen.
				outBytes = bsBufField != null ? (byte[]) bsBufField.get(bos) : bos.toByteArray();
			} catch (Exception e) {
				log.error("Failed to decompress data", e);
				throw new IllegalArgumentException("decompress error", e);
			} finally {
				if (gis != null) {
					try {
						gis.close();
					} catch (IOException e) {
						log.error("Close GZIPInputStream error", e);
					}
				}
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						log.error("Close ByteArrayInputStream error", e);
					}
				}
			}
			if (outLen == 0)
				return null;
			// 反序列化
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new ByteArrayInputStream(outBytes,
						0, outLen));
				return ois.readObject();
			} catch (Exception e) {
				log.error("Failed to deserialize data", e);
				throw new IllegalArgumentException("deserialize error", e);
			} finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return null;
	}

	public boolean isStatistic() {
		return statistic;
	}

	public void setStatistic(boolean statistic) {
		this.statistic = statistic;
	}

	/**
	 * Maps a byte length to a 1 KB bucket by integer division. For example, 5000 bytes go to
	 * bucket 4, and 20000 bytes (index 19) are clamped into bucket 16.
	 */
	public void doStatic(int msgLen) {
		int idx = msgLen / 1024; // K为单位
		if (idx >= counter.length)
			idx = counter.length - 1;
		counter[idx].incrementAndGet();
	}

	/**
	 * Returns the live array, so readers see ongoing increments. Nothing in this class resets the
	 * counters.
	 */
	public AtomicInteger[] getStatisticCounter() {
		return counter;
	}
}
