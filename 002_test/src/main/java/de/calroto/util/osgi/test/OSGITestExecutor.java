/*
 * Runs JUnit test classes given as a map from class name to preferred bundle name, and returns
 * error strings. Classes are resolved through OSGITestActivator.loadClass. Abstract classes are
 * skipped, and unresolved ones are reported and passed with their causes to ExtendedComputer.
 * Every constructed executor becomes the static last executor, and the last map passed is kept so
 * that rerun can repeat the run.
 */
package de.calroto.util.osgi.test;

import de.calroto.util.osgi.test.internal.ExtendedComputer;
import de.calroto.util.osgi.test.listener.ListenerFactory;

import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

public class OSGITestExecutor {
    
    private RunListener listener;
    /**
     * Must be set before the first getListener call, since the listener is cached.
     */
    private String listenerName = ListenerFactory.PLAIN;
    private OutputStream out = System.out;
    private Map<String, String> _lastTestClasses;
    private static OSGITestExecutor _lastExecutor;
    
    
    public OSGITestExecutor() {
        setLastExecutor(this);
    }
    
    public static OSGITestExecutor getLastExecutor() {
        return _lastExecutor;
    }
    
    public static void setLastExecutor(OSGITestExecutor ex) {
        _lastExecutor = ex;
    }
    
    public void setListenerName(String name) {
        this.listenerName = name;
    }
    
    public void setOutputStream(OutputStream out) {
        if(out == null) this.out = System.out;
        else this.out = out;
    }

    /**
     * Created once and cached, so later setListenerName or setOutputStream calls have no effect on
     * it. If the factory returns null, no listener is attached.
     */
    protected RunListener getListener() {
        if (listener == null)
            listener = ListenerFactory.createRunListener(listenerName, out);

        return listener;
    }

    public List<String> executeTests(Map<String, String> testClasses) {
        
        // The caller's map itself is stored, not a copy, so rerun sees any later changes to it.
        _lastTestClasses = testClasses;
        
        JUnitCore junit = new JUnitCore();

        // add listener to output
        if (getListener() != null)
        junit.addListener(getListener());

        // find the given test classes
        List<String> errors = new ArrayList<String>();
        List<Class<?>> classList = new ArrayList<Class<?>>();
        Map<String, Throwable> classesNotFound = new HashMap<String,Throwable>();
        for (Map.Entry<String,String> testClass : testClasses.entrySet()) {
            Class<?> clazz=null;
            Throwable cnft=null;
            // Throwable is caught so that a linkage error in one class does not stop the others
            // from loading; it is kept as the cause.
            try {
                clazz = OSGITestActivator.loadClass(testClass.getKey(), testClass.getValue());
            }
            catch(Throwable t) {
                cnft = t;
            }
            // Abstract classes are dropped silently: they are neither run nor reported.
            if (clazz != null) {
                if(!Modifier.isAbstract(clazz.getModifiers())) {
                    classList.add(clazz);
                }
            }
            else {
                errors.add("Class not found: " + testClass.getKey());
                // loadClass normally returns null without throwing, so a ClassNotFoundException is
                // created to serve as the cause.
                if( cnft == null ) cnft = new ClassNotFoundException(testClass.getKey());
                classesNotFound.put(testClass.getKey(), cnft);
            }
        }

        // now do the test execution
        Result result = junit.run(new ExtendedComputer(classesNotFound.values()),classList.toArray(new Class<?>[classList.size()]));
        
        // copy errors to the result
        for (Failure failure : result.getFailures()) {
            // The list holds the "Class not found" entries first, then each JUnit failure in
            // result order.
            errors.add(failure.toString());
        }

        return errors;
    }
    
    /**
     * Called before any executeTests, the stored map is null and executeTests throws a
     * NullPointerException.
     */
    public List<String> rerun() {
        return executeTests(_lastTestClasses);
    }
}
