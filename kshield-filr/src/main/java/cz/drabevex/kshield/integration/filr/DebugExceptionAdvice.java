/*
 * Spring AOP throws advice that, after an advised method throws an Exception, logs the call's
 * arguments and target at debug level and the exception at fatal level, using the logger of the
 * method's declaring class.
 */
package cz.drabevex.kshield.integration.filr;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.ThrowsAdvice;

/**
 * ThrowsAdvice implementation that logs all {@link Exception}s being thrown.  
 */
public class DebugExceptionAdvice implements ThrowsAdvice {

    public void afterThrowing(Method m, Object[] args, Object target , Exception ex) {
        Log log = LogFactory.getLog(m.getDeclaringClass());
        if(log.isDebugEnabled()){
            log.debug("args = "+Arrays.toString(args)+", target = "+target);
        }
        // Logging does not swallow the exception: Spring rethrows it once this advice returns.
        log.fatal("Unhandled exception",ex);
    }
}
