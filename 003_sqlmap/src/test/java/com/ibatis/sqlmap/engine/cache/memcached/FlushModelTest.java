/*
 * Checks how FlushModel parses its settings. Mode words map to the FLUSHMODE constants, "UPDATE"
 * in capitals included, and an unknown word throws with a message that names it. The flush
 * parameter is a comma list from which repeats are dropped, and an empty string leaves no
 * parameters.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import static org.junit.Assert.*;

import com.ibatis.sqlmap.engine.cache.FlushModel;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class FlushModelTest {

	@Test
	public void flushModeWordsAndTheirError() throws Exception {
		FlushModel model = new FlushModel();
		String[] words = { "insert", "UPDATE", "delete", "clean", "reload" };
		int[] modes = { FlushModel.FLUSHMODE_INSERT, FlushModel.FLUSHMODE_UPDATE, FlushModel.FLUSHMODE_DELETE,
				FlushModel.FLUSHMODE_CLEAN, FlushModel.FLUSHMODE_RELOAD };
		for (int i = 0; i < words.length; i++) {
			model.setFlushMode(words[i]);
			assertEquals(modes[i], model.getFlushMode());
		}
		try {
			// "merge" has no flush mode, so setFlushMode throws.
			model.setFlushMode("merge");
			fail();
		} catch (Exception e) {
			assertEquals("flush mode is error:merge", e.getMessage());
		}
	}

	@Test
	public void flushParamIsSplitWithoutRepeats() {
		FlushModel model = new FlushModel();
		model.setFlushParam("");
		// An empty string gives null, not an empty array.
		assertNull(model.getFlushParam());
		model.setFlushParam("name");
		assertArrayEquals(new String[] { "name" }, model.getFlushParam());
		model.setFlushParam("name,kind,name");
		// The order after dropping repeats is not asserted, so both sides are compared as sets;
		// the length of 2 shows that the second "name" was dropped.
		assertEquals(new HashSet<String>(Arrays.asList("name", "kind")), new HashSet<String>(Arrays.asList(model.getFlushParam())));
		assertEquals(2, model.getFlushParam().length);
	}
}
