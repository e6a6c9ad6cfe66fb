/*
 * Checks that spymemcached's LoggerFactory returns Self4JLogger when the system property in the
 * pom selects it. It also checks that messages pass through SLF4J's simple logger to stderr, with
 * warn's arguments formatted as in printf, so "warned %d" with 1 prints "warned 1".
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.spy.memcached.compat.log.Logger;
import net.spy.memcached.compat.log.LoggerFactory;

import org.junit.Test;

/** Runs with -Dnet.spy.log.LoggerImpl=com.ibatis.sqlmap.engine.cache.memcached.Self4JLogger, set in the pom. */
public class Self4JLoggerTest {

	@Test
	public void spymemcachedMessagesReachSlf4j() {
		// The level for logger "m10" is set before that logger is created, so trace output is
		// enabled for it.
		System.setProperty("org.slf4j.simpleLogger.log.m10", "trace");
		Logger logger = LoggerFactory.getLogger("m10");
		assertTrue(logger instanceof Self4JLogger);
		assertTrue(logger.isTraceEnabled());
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// stderr is captured for the two messages and restored in finally, even if logging throws.
		System.setErr(new PrintStream(printed, true));
		try {
			logger.warn("warned %d", 1);
			logger.trace("traced");
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString(), printed.toString().contains("WARN m10 - warned 1"));
		assertTrue(printed.toString(), printed.toString().contains("TRACE m10 - traced"));
	}
}
