package com.ibatis.sqlmap.client;

import com.ibatis.sqlmap.engine.scope.SessionScope;

/**
* This class represents a unit of work.
*/
public interface SqlMapSession extends SqlMapTransactionManager, SqlMapShardingExt{

    /**
     * Ends the work of the current SqlMapClient instance.
     */
    void close();

    /**
     * Gets the session scope of the current unit of work.
     *
     * @return returns the scope of the current session
     */
    SessionScope getSessionScope();
}
