/*
 * Works out which accounting organizations the current user may act on for an entity and
 * permission item. getAcctOrgPkList loads every organization flagged as accounting. It then asks
 * the permission service, through getAllPermOrgs, for the user's permitted organizations. It
 * narrows the list to those unless the caller passes isAll or the user holds permission on all
 * organizations.
 */
package kd.fi.ict.accsys;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ict.util.PermissonType;

/**
 * 核算组织与权限
 */
public class AccSysUtil {

    /**
     * 当前用户在该实体、权限项上有权限的组织
     */
    public static HasPermOrgResult getAllPermOrgs(String entityName, String permItem) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), entityName, permItem);
    }

    /**
     * 核算组织：isAll 时全部，否则为当前用户有权限的
     */
    public static List<Long> getAcctOrgPkList(String entityName, boolean isAll, PermissonType permissonType) {
        List<Long> orgIds = new ArrayList<>(8);
        QFilter filter = new QFilter("fisaccounting", "=", Boolean.TRUE);
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", filter.toArray())) {
            orgIds.add(org.getLong("id"));
        }
        // The permission item is the enum constant's name. The permission lookup runs even when
        // isAll is true.
        HasPermOrgResult permOrgResult = getAllPermOrgs(entityName, permissonType.name());
        if (!isAll && !permOrgResult.hasAllOrgPerm()) {
            // retainAll keeps the load order of the accounting organizations. An empty permitted
            // collection leaves an empty result.
            orgIds.retainAll(permOrgResult.getHasPermOrgs());
        }
        return orgIds;
    }
}
