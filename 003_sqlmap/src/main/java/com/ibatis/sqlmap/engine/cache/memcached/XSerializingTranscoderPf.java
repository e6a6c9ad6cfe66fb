/*
 * Converts cached values to and from memcached CachedData, which is a byte array plus an int flag
 * word that records how the bytes were made. encode picks a path by the value's runtime type.
 * Strings, boxed primitives, Date and byte[] go through TranscoderUtils and carry a SPECIAL_* type
 * code. Maps, Collections, arrays and excluded classes go through Java serialization (SERIALIZED),
 * and any other object goes through protostuff behind a class-name header (SERIALIZED_PROTOBUF).
 * decode reads the low flag bits to pick the matching reader, and COMPRESSED makes each path
 * inflate first.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.ProtobufIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.WireFormat;
import com.dyuproject.protostuff.runtime.DefaultIdStrategy;
import com.dyuproject.protostuff.runtime.Delegate;
import com.dyuproject.protostuff.runtime.RuntimeEnv;
import com.dyuproject.protostuff.runtime.RuntimeSchema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.rubyeye.xmemcached.transcoders.BaseSerializingTranscoder;
import net.rubyeye.xmemcached.transcoders.CachedData;
import net.rubyeye.xmemcached.transcoders.Transcoder;
import net.rubyeye.xmemcached.transcoders.TranscoderUtils;

public class XSerializingTranscoderPf extends BaseSerializingTranscoder
        implements Transcoder<Object> {

    /**
     * Special flag for not use the usrprotobuf,use the serializeable interface
     */
    public static final int SERIALIZED = 1; 
	/** Speical flag for use the usrprotobuf */
	public static final int SERIALIZED_PROTOBUF = 2; // 1 << 1

	/** Flag for indicating data uses the standard compression. */
	public static final int COMPRESSED = 4; // 1 << 2

	/** Mask for the special flags indicating a "special" data type. */
	public static final int SPECIAL_MASK = 0xff << 8;
	/** Flag for indicating this data is a boolean. */
	public static final int SPECIAL_BOOLEAN = 1 << 8;
	/** Flag for indicating this data is an int. */
	public static final int SPECIAL_INT = 2 << 8;
	/** Flag for indicating this data is a long. */
	public static final int SPECIAL_LONG = 3 << 8;
	/** Flag for indicating this data is a date. */
	public static final int SPECIAL_DATE = 4 << 8;
	/** Flag for indicating this data is a byte. */
	public static final int SPECIAL_BYTE = 5 << 8;
	/** Flag for indicating this data is a float. */
	public static final int SPECIAL_FLOAT = 6 << 8;
	/** Flag for indicating this data is a double. */
	public static final int SPECIAL_DOUBLE = 7 << 8;
	/** Flag for indicating this data is a byte array. */
	public static final int SPECIAL_BYTEARRAY = 8 << 8;

	/* 以下为用户protobuff的编码方式。 */
	private static final ThreadLocal<LinkedBuffer> localBuffer = new ThreadLocal<LinkedBuffer>() {
		@Override
		protected LinkedBuffer initialValue() {
			// Each thread has its own buffer, so serializeAndCompressByPf can reuse it without
			// locking. It must be cleared after every use, which that method does in its finally
			// block.
			return LinkedBuffer.allocate(512);
		}
	};

	/**
	 * Reflective handle to ByteArrayOutputStream's internal array, so the bytes can be read
	 * without the copy that toByteArray makes. Only the first size() bytes of that array hold
	 * data, so every use passes an explicit length. The field is null when the lookup fails, and
	 * callers then fall back to toByteArray.
	 */
	protected static Field bsBufField = null;

	/**
	 * Protostuff delegate that stores a Timestamp as the millisecond value from getTime in a fixed
	 * 64-bit field and rebuilds it from that value, so precision finer than a millisecond does not
	 * survive a round trip.
	 */
	public static final Delegate<Timestamp> TIMESTAMP = new Delegate<Timestamp>() {
		public Class<?> typeClass() {
			return Timestamp.class;
		}

		public WireFormat.FieldType getFieldType() {
			return WireFormat.FieldType.FIXED64;
		}

		@Override
		public void writeTo(Output output, int number, Timestamp value,
				boolean repeated) throws IOException {
			output.writeFixed64(number, value.getTime(), repeated);
		}

		@Override
		public Timestamp readFrom(Input input) throws IOException {
			return new Timestamp(input.readFixed64());
		}

		// Copies the raw 64-bit value from input to output without building a Timestamp object.
		public void transfer(Pipe pipe, Input input, Output output, int number,
				boolean repeated) throws IOException {
			output.writeFixed64(number, input.readFixed64(), repeated);
		}
	};

	static {
		// The delegate is registered only when the runtime uses the default id strategy; with any
		// other strategy this step is skipped.
		if (RuntimeEnv.ID_STRATEGY instanceof DefaultIdStrategy) {
			((DefaultIdStrategy) RuntimeEnv.ID_STRATEGY)
					.registerDelegate(TIMESTAMP);
		}

		try {
			// Reflective access can fail on runtimes that block it; the catch leaves the field
			// null so the toByteArray fallback is used.
			bsBufField = ByteArrayOutputStream.class.getDeclaredField("buf");
			bsBufField.setAccessible(true);
		} catch (Exception e) {
			bsBufField = null;
			e.printStackTrace();
		}
	}

	/**
	 * Maps class names to classes. Both encode and decode fill it, so decode skips Class.forName
	 * for names it has already seen.
	 */
	private ConcurrentHashMap<String, Class<Object>> classCache = new ConcurrentHashMap<String, Class<Object>>();

	/**
	 * Classes forced onto Java serialization even when they would otherwise take the protostuff
	 * path. Only the keys are consulted. The setters below fill it and encode reads it.
	 */
	private Map<Class<?>, Object> notUsrProtoClasses = new HashMap<Class<?>, Object>();
	protected final TranscoderUtils transcoderUtils = new TranscoderUtils(
			true);

	protected int maxSize;

	/**
	 * When true, numbers and booleans are written as their toString text and their flags are
	 * cleared to 0, so decode returns them as Strings.
	 */
	protected boolean primitiveAsString;

	/**
	 * Get the TranscoderUtils this Transcoder uses.
	 */
	public TranscoderUtils getTranscoderUtils() {
		return transcoderUtils;
	}

	public void setPackZeros(boolean packZeros) {
		transcoderUtils.setPackZeros(packZeros);
	}

	public void setPrimitiveAsString(boolean primitiveAsString) {
		this.primitiveAsString = primitiveAsString;
	}

	public final int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * 不使用usrprotobuff的类列表
	 * @param classNames
	 */
	public void setNotUsrProtoClasses(List<String> classNames) {
		// Each name is loaded with Class.forName. An unknown name aborts with
		// IllegalArgumentException, and names earlier in the list stay registered.
		for (String className : classNames) {
			try {
				Class<?> clazz = Class.forName(className);
				notUsrProtoClasses.put(clazz, clazz);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
	
	public void addNotUsrProtoClasses(Class<?> clazz) {
		notUsrProtoClasses.put(clazz, clazz);
	}

	public XSerializingTranscoderPf() {
		this(CachedData.MAX_SIZE);
	}

	public XSerializingTranscoderPf(int max) {
		super();
		maxSize = max;
	}

	public boolean isPackZeros() {
		return transcoderUtils.isPackZeros();
	}

	public boolean isPrimitiveAsString() {
		return primitiveAsString;
	}
	
	/**
	 * The order of checks matters: SERIALIZED wins over SERIALIZED_PROTOBUF, and the SPECIAL_*
	 * type code is consulted only when neither is set. Null data yields null.
	 */
	public Object decode(CachedData cachedData) {
		byte[] data = cachedData.getData();
		if(data == null)
			return null;
		
		Object rv = null;
		int flags1 = cachedData.getFlag();
		// flags1 keeps the whole word for the low format bits, while flags keeps only the type
		// code.
		int flags = cachedData.getFlag() & SPECIAL_MASK;
		if((flags1&SERIALIZED)!=0){//user the java serializeable
		    if ((flags1 & COMPRESSED) != 0) { // this is a compressed data
		        rv = decompressAndDeserializeByJava(data);
            } else {
                rv = deserialize(cachedData.getData());
            }
		}else if ((flags1&SERIALIZED_PROTOBUF)!=0) {// user the protobuff serializable
			rv = decompressAndDeserializeByPf(data, (flags1 & COMPRESSED) != 0);
		}else{// flag并未设置1/2,即没有启用用protobuff或javaSerializable来编码,采用其它方案来编码
			 /* We should decompress it before being called. */
			 if ((flags1 & COMPRESSED) != 0) { // this is a compressed data
			     data = decompress(data);
			 }
			 // With primitiveAsString, encode stores numbers and booleans with flag 0, so a zero
			 // type code is read back as text. Plain strings also carry flag 0.
			 if (primitiveAsString && flags == 0) {
	                return decodeString(data);
	            }

	            if (flags != 0) {
	                switch (flags) {
	                case SPECIAL_BOOLEAN:
	                    rv = Boolean.valueOf(transcoderUtils.decodeBoolean(data));
	                    break;
	                case SPECIAL_INT:
	                    rv = Integer.valueOf(transcoderUtils.decodeInt(data));
	                    break;
	                case SPECIAL_LONG:
	                    rv = Long.valueOf(transcoderUtils.decodeLong(data));
	                    break;
	                case SPECIAL_DATE:
	                    rv = new Date(transcoderUtils.decodeLong(data));
	                    break;
	                case SPECIAL_BYTE:
	                    rv = Byte.valueOf(transcoderUtils.decodeByte(data));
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
	                    // Byte arrays come back as stored, after inflation if COMPRESSED was set.
	                    rv = data;
	                    break;
	                default:
	                    // An unknown type code is only logged, and null is returned.
	                    log.warn(String
	                            .format("Undecodeable with flags %x", flags));
	                }
	            } else {
	                rv = decodeString(data);
	            }
		}
		return rv;
	}

	/**
	 * A null value reaches value.getClass() in the final branch and throws NullPointerException.
	 * The Java and protostuff branches return early and handle their own compression.
	 */
	public CachedData encode(Object value) {
		byte[] b = null;
		int flags = 0;
		if (value instanceof String) {
			b = encodeString((String) value);
		} else if (value instanceof Long) {
			if (primitiveAsString) {
				b = encodeString(value.toString());
			} else {
				b = transcoderUtils.encodeLong((Long) value);
			}
			flags |= SPECIAL_LONG;
		} else if (value instanceof Integer) {
			if (primitiveAsString) {
				b = encodeString(value.toString());
			} else {
				b = transcoderUtils.encodeInt((Integer) value);
			}
			flags |= SPECIAL_INT;
		} else if (value instanceof Boolean) {
			if (primitiveAsString) {
				b = encodeString(value.toString());
			} else {
				b = transcoderUtils.encodeBoolean((Boolean) value);
			}
			flags |= SPECIAL_BOOLEAN;
		} else if (value instanceof Date) {
			// Dates are always stored as epoch milliseconds, even when primitiveAsString is set.
			b = transcoderUtils.encodeLong(((Date) value).getTime());
			flags |= SPECIAL_DATE;
		} else if (value instanceof Byte) {
			if (primitiveAsString) {
				b = encodeString(value.toString());
			} else {
				b = transcoderUtils.encodeByte((Byte) value);
			}
			flags |= SPECIAL_BYTE;
		} else if (value instanceof Float) {
			if (primitiveAsString) {
				b = encodeString(value.toString());
			} else {
				b = transcoderUtils.encodeInt(Float
						.floatToRawIntBits((Float) value));
			}
			flags |= SPECIAL_FLOAT;
		} else if (value instanceof Double) {
			if (primitiveAsString) {
				b = encodeString(value.toString());
			} else {
				b = transcoderUtils.encodeLong(Double
						.doubleToRawLongBits((Double) value));
			}
			flags |= SPECIAL_DOUBLE;
		} else if (value instanceof byte[]) {
			b = (byte[]) value;
			flags |= SPECIAL_BYTEARRAY;
		} else {
			Class<?> clazz = value.getClass();
			//只针对普通的bean采用用户protobuff处理,对一些特有的结构采用java的ObejectOutputStream来编码处理
			if (!notUsrProtoClasses.containsKey(clazz) && !clazz.isArray() && !Map.class.isAssignableFrom(clazz) && !Collection.class.isAssignableFrom(clazz)) {
				flags |= SERIALIZED_PROTOBUF;
				return serializeAndCompressByPf(value, flags);
			} else {
				flags |= SERIALIZED;
				return serializeAndCompressByJava(value, flags);
			}
		}
		assert b != null;
		// With primitiveAsString, every type code except date and byte-array is cleared. For
		// example, Long 42 is stored as the text "42" with flag 0, and decode returns the String
		// "42".
		if(primitiveAsString && (flags&SERIALIZED)==0 && flags!=SPECIAL_DATE && flags!=SPECIAL_BYTEARRAY)
			flags = 0;
		// The compressed form is kept only if it is smaller. For example, 20000 bytes that deflate
		// to 3000 get COMPRESSED set, while output that grows is discarded and stored uncompressed
		// without the flag.
		if (b.length > compressionThreshold) {
			byte[] compressed = compress(b);
			if (compressed.length < b.length) {
				if (log.isDebugEnabled()) {
					log.debug("Compressed " + value.getClass().getName()
							+ " from " + b.length + " to " + compressed.length);
				}
				b = compressed;
				flags |= COMPRESSED;
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Compression increased the size of "
							+ value.getClass().getName() + " from " + b.length
							+ " to " + compressed.length);
				}
			}
		}
		return new CachedData(flags, b, maxSize, -1L);
	}

	/**
	 * Unlike the primitive path in encode, this method compresses whenever the serialized size
	 * exceeds compressionThreshold and keeps the deflated bytes even if they are larger.
	 */
	protected CachedData serializeAndCompressByJava(Object o, int flags){
		if (o == null) {
            throw new NullPointerException("Can't serialize null");
        }
        byte[] rv = null;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream(64);
			ObjectOutputStream os = new ObjectOutputStream(bos);
			os.writeObject(o);
			os.close();
			bos.close();
					
			byte[] outBytes = null;
			int byteLen = bos.size();
			if (byteLen > compressionThreshold) {
				// The internal buffer can be longer than byteLen, so the write below is limited to
				// bytes 0 to byteLen.
				outBytes = bsBufField != null ? (byte[])bsBufField.get(bos) : bos.toByteArray();
				
				flags |= COMPRESSED;
				bos = new ByteArrayOutputStream(1024);
				DeflaterOutputStream def = null;
				try {
					def = new DeflaterOutputStream(bos);
					def.write(outBytes, 0, byteLen);
				} catch (IOException e) {
					throw new RuntimeException("IO exception compressing data", e);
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
				// Closing the DeflaterOutputStream in the finally block finishes the deflate
				// stream, so reading the bytes here gets the complete compressed output.
				rv = bos.toByteArray();
				
				if (log.isDebugEnabled()) {
					log.debug("Compressed " + o.getClass().getName() + " from "
							+ byteLen + " to " + rv.length);
				}
			} else {
				rv = bos.toByteArray();
				
				if (log.isDebugEnabled() && rv.length > 10240) {
					log.debug("Serial " + o.getClass().getName() + " to " + rv.length);
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("serializeAndCompressEx error", e);
		}
		
		return new CachedData(flags, rv, maxSize, -1L);
	}
	
	/**
	 * Inflates the whole input into memory, then reads a single object with ObjectInputStream.
	 * Null input or empty inflated output returns null.
	 */
	protected Object decompressAndDeserializeByJava(byte[] in) {
		ByteArrayOutputStream bos = null;
		if (in != null) {
			byte[] outBytes = null;
			int outLen = 0;
			ByteArrayInputStream bis = new ByteArrayInputStream(in);
			bos = new ByteArrayOutputStream();
			InflaterInputStream gis = null;
			try {
				gis = new InflaterInputStream(bis);
				int count;
				byte[] buf = new byte[5120];
				// read returns -1 at end of stream, which ends the loop.
				while ((count = gis.read(buf)) > 0) {
					bos.write(buf, 0, count);
				}
				outLen = bos.size();
				outBytes = bsBufField != null ? (byte[])bsBufField.get(bos) : bos.toByteArray();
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
			// Nothing was inflated, so null is returned instead of letting ObjectInputStream fail
			// on an empty stream.
			if(outLen == 0) return null;
			
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new ByteArrayInputStream(outBytes, 0, outLen));
				return ois.readObject();
			} catch (Exception e) {
				log.error("Failed to deserialize data", e);
				throw new IllegalArgumentException("deserialize error", e);
			} finally {
				if(ois != null){
					try {
						ois.close();
					} catch (Exception e2) {
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Writes byte 0 as the class-name length, then the name bytes, then the protobuf body. For
	 * example, "com.x.User" gives [10][10 name bytes][body]. decompressAndDeserializeByPf reads
	 * back this same layout.
	 */
	protected CachedData serializeAndCompressByPf(Object obj, int flags) {
		byte[] rv = null;
		@SuppressWarnings("unchecked")
		Class<Object> clazz = (Class<Object>) obj.getClass();
		// RuntimeSchema derives the field layout from the class by reflection. Decoding must
		// resolve the same class to read the body.
		Schema<Object> schema = RuntimeSchema.getSchema(clazz);
		LinkedBuffer buffer = localBuffer.get();

		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream(64);
			String clazzName = clazz.getName();
			classCache.putIfAbsent(clazzName, clazz);
			byte[] clazzNameArr = clazzName.getBytes();
			int nameLen = clazzNameArr.length;
			// The length has to fit in the single unsigned header byte.
			if (nameLen > 255) {
				throw new IllegalArgumentException(
						"class name + package namelength must<=255");
			}
			// header: one length byte, then the class name
			bos.write(nameLen);
			bos.write(clazzNameArr);

			ProtobufIOUtil.writeTo(bos, obj, schema, buffer);
			bos.close();

			byte[] outBytes = null;
			int byteLen = bos.size();
			if (byteLen > compressionThreshold) {
				outBytes = bsBufField != null ? (byte[]) bsBufField.get(bos) : bos.toByteArray();

				flags |= COMPRESSED;
				bos = new ByteArrayOutputStream(1024);
				DeflaterOutputStream def = null;
				try {
					def = new DeflaterOutputStream(bos);
					def.write(outBytes, 0, byteLen);
				} catch (IOException e) {
					throw new RuntimeException("IO exception compressing data", e);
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
				rv = bos.toByteArray();

				if (log.isDebugEnabled()) {
					log.debug("Compressed " + obj.getClass().getName()
							+ " from " + byteLen + " to " + rv.length);
				}
			} else {
				rv = bos.toByteArray();

				if (log.isDebugEnabled() && rv.length > 10240) {
					log.debug("Serial " + obj.getClass().getName() + " to "
							+ rv.length);
				}
			}

		} catch (Exception e) {
			throw new IllegalArgumentException("serializeAndCompressEx error",
					e);
		} finally {
			// The buffer is cleared even on failure, so the next call on this thread starts with
			// an empty buffer.
			buffer.clear();
		}
		
		return new CachedData(flags, rv, maxSize, -1L);		
	}
	
	/**
	 * The decompress argument comes from the COMPRESSED flag. After inflation, length tracks the
	 * valid byte count, because in may become an internal buffer that is longer than its content.
	 */
	protected Object decompressAndDeserializeByPf(byte[] in, boolean decompress) {
		int length = in.length;
		if (decompress) {
			ByteArrayOutputStream bos = null;
			ByteArrayInputStream bis = new ByteArrayInputStream(in);
			bos = new ByteArrayOutputStream();
			InflaterInputStream gis = null;
			try {
				gis = new InflaterInputStream(bis);
				int count;
				byte[] buf = new byte[5120];
				while ((count = gis.read(buf)) > 0) {
					bos.write(buf, 0, count);
				}
				length = bos.size();
				in = bsBufField != null ? (byte[]) bsBufField.get(bos) : bos.toByteArray();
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
		}

		// Masking with 0xFF reads the header byte unsigned, so names of 128 to 255 bytes do not
		// turn negative.
		int nameLen = in[0] & 0xFF;

		Class<Object> clazz = null;
		try {
			String clazzName = new String(in, 1, nameLen, "UTF-8");
			clazz = classCache.get(clazzName);
			if(clazz == null){
				@SuppressWarnings("unchecked")
				Class<Object> cls = (Class<Object>) Class.forName(clazzName);
				clazz = cls;
				classCache.putIfAbsent(clazzName, clazz);
			}
		} catch (Exception e) {   
			log.error("Failed to get className", e);
			throw new IllegalArgumentException("Failed to get className", e);
		}

		Schema<Object> schema = RuntimeSchema.getSchema(clazz);

		// For example, nameLen 10 gives offset 11, and with length 50 the protobuf body is the
		// remaining 39 bytes.
		int offset = nameLen + 1;// 需要加上前面的字节数
		int dataLen = length - offset; // 需要去除前面的字节数
		Object message = null;
		try {
			// The schema's factory is tried first. The fallback newInstance needs an accessible
			// no-arg constructor, otherwise decoding fails with IllegalArgumentException.
			message = schema.newMessage();
		} catch (Exception e) {
			try {
				message = clazz.newInstance();
			} catch (Exception e1) {
				log.error("Failed to instance of class", e);
				throw new IllegalArgumentException(
						"Failed to instance of class:" + clazz);
			}
		}
		// Fields found in the body are merged into the fresh instance. Fields absent from the body
		// keep the values the constructor gave them.
		ProtobufIOUtil.mergeFrom(in, offset, dataLen, message, schema);
		return message;
	}

}
