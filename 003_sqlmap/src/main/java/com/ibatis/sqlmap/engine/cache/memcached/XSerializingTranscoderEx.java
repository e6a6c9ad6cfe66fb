/*
 * Converts values to and from xmemcached CachedData. Strings are stored as text, and boxed
 * primitives, Date and byte[] as raw bytes tagged with a type code in the 0xff00 bits of the flag.
 * Any other value is Java-serialized and marked with the SERIALIZED bit. Output longer than
 * compressionThreshold is deflated and marked COMPRESSED. decode reads those same flag bits back
 * to choose its path, so stored values are decoded by how they were written.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.rubyeye.xmemcached.transcoders.BaseSerializingTranscoder;
import net.rubyeye.xmemcached.transcoders.CachedData;
import net.rubyeye.xmemcached.transcoders.Transcoder;
import net.rubyeye.xmemcached.transcoders.TranscoderUtils;

public class XSerializingTranscoderEx extends BaseSerializingTranscoder implements
		Transcoder<Object> {

	/**
	 * Size limit passed to every CachedData built here.
	 */
	protected int maxSize;
	
	/**
	 * When true, the numeric wrappers, Byte and Boolean are written as their toString text with
	 * flag 0, so decode returns them as String; Date and byte[] keep their binary form.
	 */
	protected boolean primitiveAsString;

	public static final int SERIALIZED = 1;
	public static final int COMPRESSED = 2;
	public static final int SPECIAL_MASK = 0xff00;
	public static final int SPECIAL_BOOLEAN = 0x100;
	public static final int SPECIAL_INT = 0x200;
	public static final int SPECIAL_LONG = 0x300;
	public static final int SPECIAL_DATE = 0x400;
	public static final int SPECIAL_BYTE = 0x500;
	public static final int SPECIAL_FLOAT = 0x600;
	public static final int SPECIAL_DOUBLE = 0x700;
	public static final int SPECIAL_BYTEARRAY = 0x800;

	public void setPackZeros(boolean packZeros) {
		transcoderUtils.setPackZeros(packZeros);
	}

	public void setPrimitiveAsString(boolean primitiveAsString) {
		this.primitiveAsString = primitiveAsString;
	}
	
	public final int getMaxSize() {
		return maxSize;
	}
	protected final TranscoderUtils transcoderUtils = new TranscoderUtils(true);

	public TranscoderUtils getTranscoderUtils() {
		return transcoderUtils;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public XSerializingTranscoderEx() {
		this(CachedData.MAX_SIZE);
	}

	/**
	 * Get a serializing transcoder with the specified maximum data size.
	 */
	public XSerializingTranscoderEx(int max) {
		super();
		maxSize = max;
	}

	
	public boolean isPackZeros() {
		return transcoderUtils.isPackZeros();
	}
	
	public boolean isPrimitiveAsString() {
		return primitiveAsString;
	}


	public Object decode(CachedData d) {
		byte[] data = d.getData();
		if (data == null) {
			return null;
		}
		Object rv = null;
		int flags1=d.getFlag();
		// flags keeps only the type-code byte, while flags1 is the full value, tested for the
		// SERIALIZED and COMPRESSED bits.
		int flags=d.getFlag() & SPECIAL_MASK;
		if ((flags1 & SERIALIZED) != 0) {
				if ((flags1 & COMPRESSED) != 0) {
					rv = decompressAndDeserialize(d.getData());
				} else {
					rv = deserialize(d.getData());
			}
		} else {
			if ((flags1 & COMPRESSED) != 0) {
				data = decompress(data);
			}
			// Untagged data is text; this branch and the else branch below both call decodeString.
			if(primitiveAsString&&flags==0){
				return decodeString(data);
			}
			// Tagged data is decoded by its type code whatever primitiveAsString is set to, so
			// values written with that option off still come back as their original types.
			if (flags != 0) {

				switch (flags) {

				case SPECIAL_BOOLEAN:
					rv = transcoderUtils.decodeBoolean(data);
					break;
				case SPECIAL_INT:
					rv = transcoderUtils.decodeInt(data);
					break;
				case SPECIAL_LONG:
					rv = transcoderUtils.decodeLong(data);
					break;
				case SPECIAL_DATE:
					rv = new Date(transcoderUtils.decodeLong(data));
					break;
				case SPECIAL_BYTE:
					rv = transcoderUtils.decodeByte(data);
					break;
				case SPECIAL_FLOAT:
					rv = new Float(Float.intBitsToFloat(transcoderUtils
							.decodeInt(data)));
					break;
				case SPECIAL_DOUBLE:
					rv = new Double(Double.longBitsToDouble(transcoderUtils
							.decodeLong(data)));
					break;
				case SPECIAL_BYTEARRAY:
					rv = data;
					break;

				// An unknown type code is logged, and decode returns null.
				default:
					log.warn(String.format("Undecodeable with flags %x", flags));
				}
			} else {
				rv = decodeString(data);
			}
		}
		return rv;
	}

	public CachedData encode(Object o) {
		byte[] b = null;
		int flags = 0;
		// Only String, the listed wrapper types, Date and byte[] are handled here. null and every
		// other type fall through to serialization, where null throws NullPointerException.
		if (o instanceof String) {
			b = encodeString((String) o);
		} else if (o instanceof Long) {
			if(primitiveAsString){
				b=encodeString(o.toString());
			}else{
				b = transcoderUtils.encodeLong((Long) o);
			}
			flags |=SPECIAL_LONG;
		} else if (o instanceof Integer) {
			if(primitiveAsString){
				b=encodeString(o.toString());
			}else{
				b = transcoderUtils.encodeInt((Integer) o);
			}
			flags |=SPECIAL_INT;
		} else if (o instanceof Boolean) {
			if(primitiveAsString){
				b=encodeString(o.toString());
			}else{
				b = transcoderUtils.encodeBoolean((Boolean) o);
			}
			flags |=SPECIAL_BOOLEAN;
		} else if (o instanceof Date) {
			b = transcoderUtils.encodeLong(((Date) o).getTime());
			flags |=SPECIAL_DATE;
		} else if (o instanceof Byte) {
			if(primitiveAsString){
				b=encodeString(o.toString());
			}else{
				b = transcoderUtils.encodeByte((Byte) o);
			}
			flags |=SPECIAL_BYTE;
		} else if (o instanceof Float) {
			if(primitiveAsString){
				b=encodeString(o.toString());
			}else{
				b = transcoderUtils.encodeInt(Float.floatToRawIntBits((Float) o));
			}
			flags |=SPECIAL_FLOAT;
		} else if (o instanceof Double) {
			if(primitiveAsString){
				b=encodeString(o.toString());
			}else{
				b = transcoderUtils.encodeLong(Double.doubleToRawLongBits((Double) o));
			}
			flags |=SPECIAL_DOUBLE;
		} else if (o instanceof byte[]) {
			// The caller's array is used as it is, not copied.
			b = (byte[]) o;
			flags |=SPECIAL_BYTEARRAY;
		} else {
			// Now try Java serialization
			flags |= SERIALIZED;
			return serializeAndCompressEx(o, flags);
		}
		assert b != null;
		// Example: with primitiveAsString on, Long 42 is encoded as the text "42" and its
		// SPECIAL_LONG tag is cleared here, so decode returns the String "42".
		if(primitiveAsString&& (flags&SERIALIZED)==0 && flags!=SPECIAL_DATE && flags!=SPECIAL_BYTEARRAY){
			flags=0;
		}
		// Compressed bytes are kept only when they are strictly shorter; otherwise the
		// uncompressed bytes and flags are returned.
		if (b.length > compressionThreshold) {
			byte[] compressed = compress(b);
			if (compressed.length < b.length) {
				if (log.isDebugEnabled()) {
					log.debug("Compressed " + o.getClass().getName()
							+ " from " + b.length + " to " + compressed.length);
				}
				b = compressed;
				flags |= COMPRESSED;
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Compression increased the size of "
							+ o.getClass().getName() + " from " + b.length
							+ " to " + compressed.length);
				}
			}
		}

		return new CachedData(flags, b, maxSize,-1);
	}

	/**
	 * Handle on ByteArrayOutputStream's internal buffer, used to read bytes without the copy that
	 * toByteArray makes. It is null when reflection is refused, and toByteArray is used instead.
	 * The buffer can be longer than its content, so every use pairs it with the stream's size.
	 */
	protected static Field bsBufField = null;

	static {

		try {
			bsBufField = ByteArrayOutputStream.class.getDeclaredField("buf");
			bsBufField.setAccessible(true);
		} catch (Exception e) {
			bsBufField = null;
			e.printStackTrace();
		}
	}

	/**
	 * @param o
	 *            Object to serialize
	 * @param flags
	 *            flags to store with the data
	 * @return cached data holding the serialized and possibly compressed bytes.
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
			// Closing the object stream flushes its buffered data, so size is read only after
			// this.
			os.close();
			bos.close();
			byteLen = bos.size();
			// Unlike encode, output over the threshold is always marked COMPRESSED, without
			// checking whether it got smaller.
			if (byteLen > compressionThreshold) {
				inBytes = bsBufField != null ? (byte[]) bsBufField.get(bos) : bos.toByteArray();
				flags |= COMPRESSED;
				bos = new ByteArrayOutputStream(1024);
				DeflaterOutputStream def = null;
				try {
					def = new DeflaterOutputStream(bos);
					def.write(inBytes, 0, byteLen);
				} catch (IOException e) {
					throw new RuntimeException("IO exception compressing data",
							e);
				} finally {
					if (def != null) {
						try {
							def.close();
						} catch (Exception e) {

						}
					}
					if (bos != null) {
						try {
							bos.close();
						} catch (Exception e) {

						}
					}
				}
				// This read must come after the finally block closes the deflater, because closing
				// writes the last compressed bytes; reading earlier would give a truncated stream.
				rv = bos.toByteArray();
				if (log.isDebugEnabled()) {
					log.debug("Compressed " + o.getClass().getName()
							+ " from " + byteLen + " to " + rv.length);
				}
			} else {
				rv = bos.toByteArray();
				if (log.isDebugEnabled() && rv.length > 10240) {
					log.debug("Serial " + o.getClass().getName() + " to "
							+ rv.length);
				}
			}
		} catch (Exception e) {
			// Any failure, including the compression RuntimeException above, surfaces as
			// IllegalArgumentException.
			throw new IllegalArgumentException("serializeAndCompressEx error",
					e);
		}

		return new CachedData(flags, rv, maxSize,-1);
	}

	/**
	 * Decompress the given array of bytes and deserialize the result.
	 * 
	 * @param in
	 *            the bytes to decompress
	 * @return the deserialized object
	 */
	protected Object decompressAndDeserialize(byte[] in) {
		// Inflates in 5 KB reads, then deserializes the first outLen bytes. Null input or empty
		// inflated output yields null. Inflate and deserialization failures are logged and
		// rethrown as IllegalArgumentException.
		ByteArrayOutputStream bos = null;
		if (in != null) {

			byte[] outBytes = null;
			int outLen = 0;

			ByteArrayInputStream bis = new ByteArrayInputStream(in);
			bos = new ByteArrayOutputStream();
			InflaterInputStream gis = null;
			try {
				gis = new InflaterInputStream(bis);
				byte[] buf = new byte[5 * 1024];
				int r = -1;
				while ((r = gis.read(buf)) > 0) {
					bos.write(buf, 0, r);
				}
				outLen = bos.size();
				// The internal buffer may be longer than outLen, so the ObjectInputStream below
				// reads only outLen bytes.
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
			if (outLen == 0) {
				return null;
			}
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


}
