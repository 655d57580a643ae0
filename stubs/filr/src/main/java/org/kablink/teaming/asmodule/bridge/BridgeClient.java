/*
 * Stand-in for Filr's BridgeClient (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.asmodule.bridge;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/** Calls a method of a named bean of the Filr application, by reflection on the beans registered here */
public class BridgeClient {
    private static final Map<String, Object> beans = new HashMap<String, Object>();

    public static void registerBean(String name, Object bean) {
        beans.put(name, bean);
    }

    public static Object invokeBeanWithoutContext(String beanName, String methodName, Class<?>[] argTypes,
            Object[] args) throws Exception {
        Object bean = beans.get(beanName);
        if (bean == null) {
            throw new IllegalStateException("No bean named " + beanName);
        }
        try {
            return bean.getClass().getMethod(methodName, argTypes).invoke(bean, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
