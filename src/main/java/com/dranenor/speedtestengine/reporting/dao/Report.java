package com.dranenor.speedtestengine.reporting.dao;

import java.util.Date;

import de.greenrobot.dao.DaoException;

/**
 * Entity of the report table: one stored report (its JSON in data), with its state in the upload
 * queue. Active entity: update() and delete() go through the DAO it was attached to.
 */
public class Report {

    /**
     * Null until inserted; ReportDao.updateKeyAfterInsert then fills it with the new row id.
     */
    private Long id;
    private String guid;
    private int type;
    private Date createdDate;
    private int state;
    private String data;
    /**
     * Null is allowed: bindValues leaves it unbound and readEntity reads a NULL column back as
     * null.
     */
    private Date lastUploadAttempt;
    /**
     * Its column is added by ALTER TABLE without NOT NULL, so upgraded rows start with it NULL.
     */
    private int attemptedCount;

    /** Used for active entity operations. */
    private transient ReportDao myDao;

    public Report() {
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // A null session detaches the entity, after which delete and update throw.
        myDao = daoSession != null ? daoSession.getReportDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Date getLastUploadAttempt() {
        return lastUploadAttempt;
    }

    public void setLastUploadAttempt(Date lastUploadAttempt) {
        this.lastUploadAttempt = lastUploadAttempt;
    }

    public int getAttemptedCount() {
        return attemptedCount;
    }

    public void setAttemptedCount(int attemptedCount) {
        this.attemptedCount = attemptedCount;
    }

    /** Convenient call for {@link ReportDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link ReportDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }
}
