// Stand-in for the host platform's metadata service: every entity number has a bill type.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String number) {
        return new MainEntityType(number);
    }
}
