package de.calroto.util.osgi.test.internal;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Easy service discovery via OSGi
 *
 */
public class OSGIServices {
	/**
	 * Reference to a service whose instance has been returned by {@link BundleContext#getService(ServiceReference)},
	 * together with its usage count.
	 * 
	 * 
	 * @param <T>
	 *            type of the service
	 */
	private static class CountedServiceReference<T> {
		/**
		 * The reference the instance came from, so close and ungetService can pass it back to the
		 * framework.
		 */
		ServiceReference<T> ref;
		/**
		 * How many getService calls returned this instance and have not yet been balanced by an
		 * unget.
		 */
		int count;
	}

	/**
	 * ServiceListener implementation that resolves a ServiceReference (see
	 * {@link #getServiceReference()}). Note that this listener will unregister itself. Thus, an instance cannot be used
	 * twice (if that is of any use).
	 * 
	 * @param <T>
	 *            type of the service
	 */
	private static class ServiceResolver<T> implements ServiceListener {

		/**
		 * The reference to the service that has been found.
		 */
		private ServiceReference<T> ref = null;
		/**
		 * The latch which is used to notify the requester that the service has been found and the registration has been
		 * removed. This instance will only interact with the latch but not wait on it.
		 */
		private final CountDownLatch latch;

		/**
		 * The bundle context the listener is registered to. The context is used to remove the listener after the
		 * reference has been resolved.
		 */
		private final BundleContext context;

		/**
		 * Creates a new instance and checks whether the a service reference has already been registered.
		 * 
		 * @param context
		 *            the context used to register the listener (and to remove the listener later).
		 * @param latch
		 *            the latch to interact with
		 * @param serviceClass
		 *            the class of the service to look for
		 */
		public ServiceResolver(BundleContext context, CountDownLatch latch, Class<T> serviceClass) {
			/* Store the latch and the context */
			this.latch = latch;
			this.context = context;

			/* Add this instance to the service listeners for the service class */
			try {
				// The filter matches the registered objectClass by name, so it works for
				// interfaces as well as classes.
				context.addServiceListener(this, "(objectClass=" + serviceClass.getName() + ")");
			} catch (InvalidSyntaxException e) {
				throw new RuntimeException(e);
			}

			/* Check for an already registered service */
			ServiceReference<T> ref = context.getServiceReference(serviceClass);
			if (ref != null) {
				this.ref = ref;
				latch.countDown();
				context.removeServiceListener(this);
			}
		}

		public void serviceChanged(ServiceEvent event) {
			/* Skip everything that is not interesting */
			if (event.getType() != ServiceEvent.REGISTERED) {
				return;
			}

			/* Store service reference and send a notification through the latch */
			ref = (ServiceReference<T>) event.getServiceReference();
			latch.countDown();

			/* Unregister to prevent unexpected bevaviour by other service events */
			context.removeServiceListener(this);
		}

		/**
		 * Returns the service reference for the first service.
		 * 
		 * @return the reference or <code>null</code> if this instance has not (yet) found any matching service.
		 */
		public ServiceReference<T> getServiceReference() {
			return ref;
		}

	}

	private final static Logger log = Logger.getLogger(OSGIServices.class.getName());

	/**
	 * Map that stores references for service instances and their count.
	 */
	private final static Map<Object, CountedServiceReference<?>> references = new IdentityHashMap<Object, CountedServiceReference<?>>();

	/**
	 * The bundle context used to retrieve the service instances.
	 */
	private static BundleContext context;

	/**
	 * Sets the bundle's context (used to retrieve the service instances).
	 * 
	 * @param context
	 */
	public static void init(BundleContext context) {
		// Must run before getService, ungetService or close; all of them use this context.
		OSGIServices.context = context;
	}

	/**
	 * Ungets all services that have been retrieved through this class.
	 */
	public static void close() {
		/* Ensure that all services are being unregistered */
		synchronized (references) {
			for (CountedServiceReference<?> ref : references.values()) {
				// Ungets once per recorded get, so the framework's own usage count for this
				// consumer drops back to zero.
				while (ref.count > 0) {
					context.ungetService(ref.ref);
					--ref.count;
				}
			}

			references.clear();
		}
	}

	/**
	 * Resolves a service instance for an interface.
	 * <p>
	 * This method will wait until a service matching the class has been registered or the specified timeout has
	 * elapsed. If a service has been found, it will return it. Note that this method will return the 
	 * service instance of the <b>first</b> service.
	 * </p>
	 * <p>
	 * The returned service instance <b>must</b> be ungot after it is no longer required. See also {@link #ungetService(Object)}
	 * </p>
	 * 
	 * @param serviceClass
	 *            class of the service to look for. Classes, interfaces, and concrete classes are possible.
	 * @param timeout
	 *            time to wait in milliseconds
	 * @return a <b>registered</b> service instance for the specified class or <code>null</code> if none could be
	 *         found.
	 */
	public static <T> T getService(Class<T> serviceClass, long timeout) {
		
		/* Create the latch to wait for registrations */
		CountDownLatch latch = new CountDownLatch(1);

		/* Create and add the ServiceListener to the service registrations */
		ServiceResolver<T> serviceResolver = new ServiceResolver<T>(context, latch, serviceClass);

		/* Wait for the service (or for the timeout to occur) */
		try {
			// An interrupt ends the wait early without restoring the interrupt flag; whatever
			// reference was found so far is still used.
			latch.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			/* Continue with whatever has been found so far. */
		}
		/* Stop listening, also when no service came in time */
		context.removeServiceListener(serviceResolver);

		/* Check whether a service has been found */
		ServiceReference<T> ref = serviceResolver.getServiceReference();
		if (ref != null) {
			/* Get service instance and reference count and return the instance */
			T service = context.getService(ref);
			synchronized (OSGIServices.references) {
				// Each getService call adds one to the count, so each returned instance needs one
				// matching ungetService call.
				CountedServiceReference<T> cref = (CountedServiceReference<T>) OSGIServices.references.get(service);

				if (cref == null) {
					cref = new CountedServiceReference<T>();
					cref.count = 1;
					cref.ref = ref;
					OSGIServices.references.put(service, cref);
				} else {
					++cref.count;
				}
			}

			return service;
		} else {
			log.warning("Could not find service instance for " + serviceClass);
			return null;
		}
	}

	/**
	 * Returns a service that has been retrieved. This method <b>must</b> be called on a service retrieved through
	 * {@link #getService(Class, long)}. Services that have not been retrieved through this class are ignored.
	 * 
	 * @param service the service to unget or <code>null</code> (if you have called unget previously).
	 */
	public static void ungetService(Object service) {
		
		/* If the service is null, it hasn't been retrieved by a method of this class or it has already been ungot */
		if (service == null) {
			return;
		}

		/* Get reference count and count down the service ref */
		synchronized (OSGIServices.references) {
			CountedServiceReference<?> cref = OSGIServices.references.get(service);

			if (cref == null) {
				return;
			}

			context.ungetService(cref.ref);
			--cref.count;
			// The entry is removed at zero, so a further unget of the same instance is ignored.
			if (cref.count == 0) {
				OSGIServices.references.remove(service);
			}
		}
	}
}
