/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.common.beans;

public interface Probe {
}
