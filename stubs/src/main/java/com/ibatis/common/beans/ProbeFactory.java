/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.common.beans;

public class ProbeFactory {

	private static final Probe PROBE = new Probe() {
	};

	public static Probe getProbe() {
		return PROBE;
	}
}
