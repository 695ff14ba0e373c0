/*
 * JUnit 4 runner that fills each new test instance's fields marked with @OSGIParameter. Fields of
 * type BundleContext get the context, and others get a service looked up by field type using the
 * annotation's timeout. The context comes from the test class's bundle when its class loader is a
 * BundleReference, otherwise from the running OSGITestActivator. Obtained services are collected
 * and released through OSGIServices.ungetService once the whole class run ends.
 */
package de.calroto.util.osgi.test;

import de.calroto.util.osgi.test.internal.OSGIServices;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleReference;

public class OSGITestInjector extends BlockJUnit4ClassRunner {

    /**
     * May be null when neither source yields a context; BundleContext fields then receive null.
     */
    private final BundleContext _context;
    private final List<Object> services = new ArrayList<Object>();

    public OSGITestInjector(Class<?> klass) throws InitializationError {
        super(klass);
        
        BundleContext context = null;
        ClassLoader cl = klass.getClassLoader();
        if( cl instanceof BundleReference ) {
            BundleReference ref = (BundleReference)cl;
            Bundle bnd = ref.getBundle();
            if(bnd != null)
            {
                context = bnd.getBundleContext();
                // A bundle that has no context, for example one not started, fails at construction
                // instead of getting null injected.
                if( context == null )
                {
                    throw new InitializationError("Could not inject bundle context for bundle "+bnd.getSymbolicName()+" into class "+klass.getCanonicalName()+", because the bundle is not started.");
                }
            }
        }

        if(context == null) {
            OSGITestActivator activator = OSGITestActivator.getInstance();
            if(activator != null)
                context = activator.getContext();
        }
        
        this._context = context;
    }
    
    
    @Override
    protected Object createTest() throws Exception {
        Object result = super.createTest();
        
        // Fields declared in superclasses are included, so annotated fields in base test classes
        // are injected too.
        for (Field f : getAllDeclaredFields(getTestClass().getJavaClass())) {
            if (!f.isAnnotationPresent(OSGIParameter.class)) continue;
            
            // The original accessibility is restored in finally, even if set throws.
            boolean access = f.isAccessible();
            try {
                f.setAccessible(true);
                // Any field whose type is BundleContext or a supertype of it, such as Object, gets
                // the context and not a service.
                if (f.getType().isAssignableFrom(BundleContext.class)) {
                    f.set(result, _context);
                } else {
                    final OSGIParameter annotation = f
                            .getAnnotation(OSGIParameter.class);
                    final long timeout = annotation.timeout();

                    // Get service reference.
                    Object       service = OSGIServices.getService(f.getType(), timeout);
                    // A null result is still assigned to the field but is not recorded for
                    // release.
                    if(service != null) services.add(service);
                    f.set(result, service);
                }
            } finally {
                f.setAccessible(access);
            }
        }
        return result;
    }

    private Collection<Field> getAllDeclaredFields(Class<?> type) {
        // Recursion stops at Object or at a null superclass.
        if (type == null || type.equals(Object.class))
            return new ArrayList<Field>();
        
        final Collection<Field> result = new LinkedList<Field>();
        for (final Field field : type.getDeclaredFields()) {
            result.add(field);
        }
        
        // The subclass's own fields come before those of its superclasses.
        result.addAll(getAllDeclaredFields(type.getSuperclass()));
        
        return result;
    }

    @Override
    public void run(RunNotifier notifier) {
        // Release waits until every test method in the class has run; each createTest adds its own
        // entries, so one service is held per annotated field per test.
        super.run(notifier);
        
        for( Object service : services ) {
            OSGIServices.ungetService(service);
        }
        // Cleared so that a second run starts with no stale entries.
        services.clear();
    }
}
