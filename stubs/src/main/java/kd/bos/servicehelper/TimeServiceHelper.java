/*
 * Stand-in for the platform class of that name: the server's time.
 */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date getTimeStamp() {
        return new Date();
    }
}
