package cz.drabevex.kshield.integration;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class that provides information about currently running session.
 *
 */
public class KShieldContext {
	
	/**
	 * Per-thread flag; unset or removed means no session is active on this thread.
	 */
	private static final ThreadLocal<Boolean> kshield = new ThreadLocal<Boolean>();
	
	/**
	 * Plain lists, not synchronized: register hooks before sessions run concurrently.
	 */
	private static final Collection<Runnable> initSessionHooks = new ArrayList<Runnable>();
	private static final Collection<Runnable> startSessionHooks = new ArrayList<Runnable>();
	private static final Collection<Runnable> closeSessionHooks = new ArrayList<Runnable>();
			
	/** Adds a new hook which is run when new KShield session is being initialized */
	public static void addInitHook(Runnable hook) {
		initSessionHooks.add(hook);
	}
	
	/** Adds a new hook which is run before KShield interceptors are run */
	public static void addStartHook(Runnable hook) {
		startSessionHooks.add(hook);
	}
	
	/** Adds a new hook which is run after KShield interceptors are executed */
	public static void addCloseHook(Runnable hook) {
		closeSessionHooks.add(hook);
	}
	
	/**
	 * Signalizes that a new KShield session is being opened but KShield client 
	 * have not interacted with the security yet.
	 */
	public static void initKShieldSession() {
		// Clears any flag left over from an earlier request on the same pooled thread.
		kshield.remove();
		
		runHooks(initSessionHooks);		
	}
	
	/**
	 * Signalizes that a new KShield session is started and the services execute this code can come
	 * from the user associated with the session.
	 */
	public static void startKShieldSession() {
		kshield.set(Boolean.TRUE);
		
		runHooks(startSessionHooks);
	}
	
	/**
	 * Runs the close hooks on every call, so a second close on the same thread runs them again.
	 */
	public static void closeKShieldSession() {
		kshield.remove();
		
		runHooks(closeSessionHooks);
	}
	
	public static boolean isKShieldSession() {
		Boolean sess = kshield.get();
		
		return (sess != null && sess.booleanValue());
	}
	
	/**
	 * Hooks run in registration order; a failing hook is logged and the rest still run. Errors
	 * that are not Exceptions still propagate.
	 */
	private static void runHooks(Collection<Runnable> hooks) {
		for (Runnable hook: hooks) {
			try {
				hook.run();
			} catch (Exception e) {
				// do not break the whole authentication procedure in case of hook fail
				log.warn("Exception while executing kshield context hook", e);
			}
		}
	}
	
	private static final Log log = LogFactory.getLog(KShieldContext.class);
}
