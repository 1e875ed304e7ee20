// Stand-in for the host platform's operation log entry.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    private final Long userId;
    private final String appId;
    private final String entityNumber;
    private final Long orgId;
    private final Date time;
    private final String opName;
    private final String description;

    public AppLogInfo(Long userId, String appId, String entityNumber, Long orgId, Date time, String opName,
            String description) {
        this.userId = userId;
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.orgId = orgId;
        this.time = time;
        this.opName = opName;
        this.description = description;
    }

    public Long getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getTime() {
        return time;
    }

    public String getOpName() {
        return opName;
    }

    public String getDescription() {
        return description;
    }
}
