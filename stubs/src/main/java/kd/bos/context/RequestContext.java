/*
 * Stand-in for the platform class of that name: the current user and, for the host's permission
 * stand-in, the org ids that user has permission on (null: all orgs). Set by the runner.
 */
package kd.bos.context;

import java.util.List;

public class RequestContext {

    private static RequestContext current = new RequestContext("administrator", 1L, null);

    private final String userName;

    private final long userId;

    private final List<Long> permOrgs;

    public RequestContext(String userName, long userId, List<Long> permOrgs) {
        this.userName = userName;
        this.userId = userId;
        this.permOrgs = permOrgs;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserName() {
        return userName;
    }

    public long getCurrUserId() {
        return userId;
    }

    public List<Long> getPermOrgs() {
        return permOrgs;
    }
}
