/*
 * Stand-in for Filr's RequestContextHolder (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.context.request;

public class RequestContextHolder {
    private static final ThreadLocal<RequestContext> context = new ThreadLocal<RequestContext>();

    public static RequestContext getRequestContext() {
        return context.get();
    }

    public static void setRequestContext(RequestContext requestContext) {
        context.set(requestContext);
    }
}
