/*
 * Stand-in for the platform class of that name: new ids, above 2^32 and above every stored id.
 */
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {

    public static String genStringId() {
        return String.valueOf(Store.nextId());
    }
}
