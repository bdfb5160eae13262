/*
 * Stand-in for the platform class of that name: deletes data objects from the host store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.host.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, Object[] pks) {
        for (Object pk : pks) {
            Store.remove(entityName, pk);
        }
        return pks.length;
    }
}
