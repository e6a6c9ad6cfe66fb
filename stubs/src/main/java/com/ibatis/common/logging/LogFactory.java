/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.common.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

	public static Log getLog(Class aClass) {
		return new Log(LoggerFactory.getLogger(aClass));
	}
}
