/*
 * Builds one DAO per entity from the master's config map, all sharing this session. Each DAO is
 * registered under its entity class, so AbstractDaoSession's generic load and insert calls reach
 * the right DAO.
 */
package com.dravonia.chargeup.data;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds the DAOs of one session. Each session clones the master's DaoConfigs, so it has its own
 * identity scope (entity cache).
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig chargeUpRecordDaoConfig;
    private final DaoConfig eventRecordDaoConfig;

    private final ChargeUpRecordDao chargeUpRecordDao;
    private final EventRecordDao eventRecordDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // clone gives this session its own config, so initIdentityScope attaches a cache that no
        // other session shares. A type of None leaves this session without a cache.
        chargeUpRecordDaoConfig = daoConfigMap.get(ChargeUpRecordDao.class).clone();
        chargeUpRecordDaoConfig.initIdentityScope(type);

        eventRecordDaoConfig = daoConfigMap.get(EventRecordDao.class).clone();
        eventRecordDaoConfig.initIdentityScope(type);

        chargeUpRecordDao = new ChargeUpRecordDao(chargeUpRecordDaoConfig, this);
        eventRecordDao = new EventRecordDao(eventRecordDaoConfig, this);

        registerDao(ChargeUpRecord.class, chargeUpRecordDao);
        registerDao(EventRecord.class, eventRecordDao);
    }

    /** Empties the identity scopes (cached entities) of both DAOs. */
    public void clear() {
        // Only cached objects are dropped; rows are untouched. Objects already handed out stay
        // usable, but later loads build new instances.
        chargeUpRecordDaoConfig.clearIdentityScope();
        eventRecordDaoConfig.clearIdentityScope();
    }

    public ChargeUpRecordDao getChargeUpRecordDao() {
        return chargeUpRecordDao;
    }

    public EventRecordDao getEventRecordDao() {
        return eventRecordDao;
    }

}
