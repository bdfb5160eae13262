/*
 * Stand-in for the platform class of that name: answers a user's org permission from the orgs the
 * runner set on the request context, the same for every entity and permission item.
 */
package kd.bos.servicehelper.permission;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String entityNum, String permItemId) {
        return new HasPermOrgResult(RequestContext.get().getPermOrgs());
    }
}
