/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.common.logging;

import org.slf4j.Logger;

public class Log {

	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void debug(String s) {
		logger.debug(s);
	}

	public void warn(String s) {
		logger.warn(s);
	}

	public void error(String s) {
		logger.error(s);
	}

	public void error(String s, Throwable e) {
		logger.error(s, e);
	}
}
