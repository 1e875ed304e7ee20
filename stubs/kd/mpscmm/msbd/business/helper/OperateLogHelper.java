// Stand-in for the platform module's operation log helper: saved logs are kept for the example and tests.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class OperateLogHelper {
    public static final List<AppLogInfo> SAVED_LOGS = new ArrayList<>();

    public static AppLogInfo buildAppLogInfo(Long userId, String appId, String entityNumber, Long orgId, Date time,
            String opName, String description) {
        return new AppLogInfo(userId, appId, entityNumber, orgId, time, opName, description);
    }

    public static void saveAppLog(List<AppLogInfo> logs) {
        SAVED_LOGS.addAll(logs);
    }
}
