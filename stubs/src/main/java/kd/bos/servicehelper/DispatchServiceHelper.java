/*
 * Stand-in for the platform class of that name: calls a service of another app. The services are
 * the stand-in classes of package kd.bos.host.service; an unknown service or method throws.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Class<?> service = Class.forName("kd.bos.host.service." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName)) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), params);
                }
            }
        } catch (InvocationTargetException e) {
            throw new KDException(e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            throw new KDException("no service " + serviceName + ": " + e.getMessage());
        }
        throw new KDException("no method " + methodName + " of service " + serviceName);
    }
}
