/*
 * Returns a copy produced by writing the object to an in-memory byte array and reading it straight
 * back.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 通过java序列化做深拷贝
 */
public class CopyUtils {

	/**
	 * Every object reachable from obj must be Serializable or writeObject throws; a null input
	 * copies to null.
	 */
	public static Object copy(Object obj) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bos);
		os.writeObject(obj);
		// Closing flushes the stream's buffered bytes into bos before toByteArray reads them.
		os.close();
		ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
		try {
			return is.readObject();
		} finally {
			is.close();
		}
	}
}
