// Stand-in for the SDN controller SDK: com.hp.sdn.auditlog.AuditLogFilter.
package com.hp.sdn.auditlog;

import com.hp.util.filter.IntervalCondition;

import java.util.Date;

/**
 * Conditions an audit log search applies; an unset (null) condition matches every entry.
 */
public class AuditLogFilter {

    private IntervalCondition<Date> timestampCondition;
    private String userCondition;
    private String activityCondition;

    public IntervalCondition<Date> getTimestampCondition() {
        return timestampCondition;
    }

    public void setTimestampCondition(IntervalCondition<Date> timestampCondition) {
        this.timestampCondition = timestampCondition;
    }

    /** The user name an entry must have. */
    public String getUserCondition() {
        return userCondition;
    }

    public void setUserCondition(String userCondition) {
        this.userCondition = userCondition;
    }

    /** The activity an entry must have. */
    public String getActivityCondition() {
        return activityCondition;
    }

    public void setActivityCondition(String activityCondition) {
        this.activityCondition = activityCondition;
    }
}
