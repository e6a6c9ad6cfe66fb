package com.ibatis.sqlmap.client;

import java.sql.Connection;

/**
 * This class is the main interface into iBATIS.  It is able to create
 * SqlMapSession instances for thread safe access to SQLMap.  It is also
 * the XML DTO that contains the mappedStatements loaded by the framework.
 */
public interface SqlMapClient extends SqlMapTransactionManager, SqlMapShardingExt{

    /**
     * The DTO method to open a thread safe session for API access.
     *
     * @return - the new session object initialized.
     */
    SqlMapSession openSession();

    /**
     * The DTO method to open a thread safe session for API access.
     * Initializes the session with a user provided Connection. It
     * is required that the user provide their own transaction when
     * using this method. It is generally recommended to use one of
     * the other openSession() methods instead to avoid complicating
     * the transaction model. However, it may sometimes be necessary
     * to pass a Connection explitly into the session for use in
     * setting up subsequent transactions or other reasons.
     *
     * @param conn - the Connection to use in the new session.
     * @return - the new session object initialized.
     */
    SqlMapSession openSession(Connection conn);

    /**
     * The DTO method to open a thread safe session for API access.
     * If a managed thread transaction is in progress, the returned
     * session will have been instantiated with the current Connection.
     * Otherwise, the session will still be initialized using the
     * current transactional context and will perform connection
     * activities using the configured SqlMapTransactionManager.
     * This is a sort of general-purpose method that can be used
     * in almost all cases.
     *
     * @return The current unmanaged session.
     */
    SqlMapSession getSession();

    /**
     * Flushes the data cache for all configured data caches.
     */
    void flushDataCache();

    /**
     * Flushes the data cache for one specific data caches.
     *
     * @param cacheId - The registered id of a data cache to flush.
     */
    void flushDataCache(String cacheId);

}
