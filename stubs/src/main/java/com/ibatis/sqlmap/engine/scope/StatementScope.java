/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.sqlmap.engine.scope;

public class StatementScope {

	private SessionScope session;

	public SessionScope getSession() {
		return session;
	}

	public void setSession(SessionScope session) {
		this.session = session;
	}
}
