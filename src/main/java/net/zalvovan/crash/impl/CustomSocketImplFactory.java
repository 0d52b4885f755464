/*
 * Produces SocketImpl instances either from a wrapped SocketImplFactory or from a given SocketImpl
 * class, and wraps each new instance in CustomSocketImpl so its activity is recorded. Both
 * constructors throw unless ReflectionUtils reports both components enabled, and each sets exactly
 * one of factory or implClass. canCreateImpl tries one creation to report whether instances can be
 * produced, and after disableCustomImpl new instances are returned unwrapped.
 */
package net.zalvovan.crash.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

class CustomSocketImplFactory implements SocketImplFactory {
    private SocketImplFactory factory;
    /**
     * Set by disableCustomImpl; once true, createSocketImpl hands back the raw instance instead of
     * a wrapper.
     */
    private boolean closed = false;
    private CoreComponent config;
    private LogHandlerComponent reporter;
    /**
     * Used only when no factory was given; a SocksSocketImpl class gets special handling in both
     * creation paths.
     */
    private Class<?> implClass;

    CustomSocketImplFactory(CoreComponent coreExecutor, LogHandlerComponent reporter, SocketImplFactory factory) throws Exception {
        if (ReflectionUtils.isComponentEnabled(coreExecutor) && ReflectionUtils.isComponentEnabled(reporter)) {
            this.factory = factory;
            this.config = coreExecutor;
            this.reporter = reporter;
            return;
        }
        throw new Exception("Invalid construct arguments.");
    }

    CustomSocketImplFactory(CoreComponent coreExecutor, LogHandlerComponent reporter, Class<?> implClass) throws Exception {
        if (ReflectionUtils.isComponentEnabled(coreExecutor) && ReflectionUtils.isComponentEnabled(reporter)) {
            this.implClass = implClass;
            this.config = coreExecutor;
            this.reporter = reporter;
            return;
        }
        throw new Exception("Invalid construct arguments.");
    }

    /**
     * Builds and discards one instance from the factory or class to test whether creation works.
     */
    public boolean canCreateImpl() {
        Object obj;
        Exception e2 = null;
        if (this.factory != null) {
            // With a factory, a null result makes the answer false, since implClass is then unset.
            obj = this.factory.createSocketImpl();
        } else {
            obj = null;
            try {
                obj = this.implClass.newInstance();
            } catch (InstantiationException e) {
                e2 = e;
            } catch (IllegalAccessException e) {
                e2 = e;
            }
        }
        if (obj != null && e2 == null) {
            return true;
        }
        // SocksSocketImpl has no public constructor but can still be created reflectively
        return this.implClass != null && this.implClass.getCanonicalName().contains("SocksSocketImpl");
    }

    public void disableCustomImpl() {
        this.closed = true;
    }

    @Override
    public final SocketImpl createSocketImpl() {
        // Tries the factory, or else a plain newInstance whose failures are ignored; for a
        // SocksSocketImpl class it then opens the declared no-argument constructor, replacing any
        // instance from the first attempt.
        SocketImpl obj = null;
        Constructor<?> constructor;
        if (this.factory != null) {
            obj = this.factory.createSocketImpl();
        } else {
            try {
                obj = (SocketImpl) this.implClass.newInstance();
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            }
            if (this.implClass != null && this.implClass.getCanonicalName().contains("SocksSocketImpl")) {
                try {
                    constructor = this.implClass.getDeclaredConstructor(new Class[0]);
                    if (constructor != null) {
                        constructor.setAccessible(true);
                        try {
                            obj = (SocketImpl) constructor.newInstance(new Object[0]);
                        } catch (InstantiationException e) {
                        } catch (IllegalAccessException e) {
                        } catch (IllegalArgumentException e) {
                        } catch (InvocationTargetException e) {
                        }
                    }
                } catch (NoSuchMethodException e) {
                }
            }
        }
        // A failed creation returns null, and after disableCustomImpl the raw instance is
        // returned, so only successful creations while enabled get the recording wrapper.
        if (obj == null || this.closed) {
            return obj;
        }
        return new CustomSocketImpl(obj, this.config, this.reporter);
    }
}
