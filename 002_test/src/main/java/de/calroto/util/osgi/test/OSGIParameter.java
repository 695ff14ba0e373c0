package de.calroto.util.osgi.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used in order to automatically inject parameters into
 * a test.
 * 
 * Currently the following parameters are supported:
 * <ul>
 * <li>The {@link org.osgi.framework.BundleContext}
 * <li>Service references (i.e. any interface that is the name of a service)
 * </ul>
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OSGIParameter {
    /**
     * Passed to OSGIServices.getService as the wait limit when the field is not a BundleContext;
     * the default is 5000.
     */
    public long timeout() default 5000;
}
