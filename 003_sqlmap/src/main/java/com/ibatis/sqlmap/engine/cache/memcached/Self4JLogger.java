/*
 * Adapts spymemcached's logging abstraction to SLF4J, with each instance forwarding to the SLF4J
 * logger of the same name.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import net.spy.memcached.compat.log.AbstractLogger;
import net.spy.memcached.compat.log.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Self4JLogger extends AbstractLogger {

	// 不要使用static
	private final Logger s4jLogger;

	public Self4JLogger(String name) {
		super(name);

		s4jLogger = LoggerFactory.getLogger(name);
	}

	public boolean isTraceEnabled() {
		return s4jLogger.isTraceEnabled();
	}

	public boolean isDebugEnabled() {
		return s4jLogger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return s4jLogger.isInfoEnabled();
	}

	public void log(Level level, Object message, Throwable e) {
		// A null level is logged as FATAL, and FATAL and any unlisted level go to SLF4J error.
		switch (level == null ? Level.FATAL : level) {
		case TRACE:
			// String.valueOf turns a null message into "null".
			s4jLogger.trace(String.valueOf(message), e);
			break;
		case DEBUG:
			s4jLogger.debug(String.valueOf(message), e);
			break;
		case INFO:
			s4jLogger.info(String.valueOf(message), e);
			break;
		case WARN:
			s4jLogger.warn(String.valueOf(message), e);
			break;
		case ERROR:
		case FATAL:
		default:
			s4jLogger.error(String.valueOf(message), e);
			break;
		}
	}

}
