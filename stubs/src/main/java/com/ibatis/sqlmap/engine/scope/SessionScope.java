/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.sqlmap.engine.scope;

import com.ibatis.sqlmap.engine.transaction.Transaction;

public class SessionScope {

	private Transaction transaction;

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}
}
