// Stand-in for the host platform's bill type: its number and the app it belongs to.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The entity number's part before the first "_", such as pm for pm_purorderbill. */
    public String getAppId() {
        int end = getName().indexOf('_');
        return end < 0 ? getName() : getName().substring(0, end);
    }
}
