package com.dranenor.androidcompat;

import android.util.Log;

import com.dranenor.framework.Result;
import com.dranenor.framework.ThrowableResult;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set of helper functions for reading fields members that are normally not accessible
 *
 */

public class ReflectionHelper {

    private static final String logTag = "ReflectUtils";

    /**
     * Reflectively reads a non-public field on the passed in object.
     *
     * @param obj The object to read the field from.
     * @param expectedClass The expected class of the field
     * @param fieldName The non public field name
     * @return Result{T}
     */
    public static <T> Result<T> getField(Object obj, Class<T> expectedClass, String fieldName) {
        // Only the object's own class is searched, so fields declared in a superclass are not
        // found.
        try {
            Field f = obj.getClass().getDeclaredField(fieldName);
            // Needed to read non-public fields.
            f.setAccessible(true);

            // Primitive fields come back boxed, e.g. an int field as Integer, so expectedClass
            // must be the wrapper type.
            return Result.success(expectedClass.cast(f.get(obj)));
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        } catch (Exception e) {
        }

        // Every failure ends here without logging, including a wrong expectedClass.
        return Result.failure();
    }
    /**
     * Reflectively reads for the one public method on a object that has the specific name and that
     * has argument types that match the arguments. If such a method is found, then the method is
     * called.
     *
     * @param obj The object to read the field from.
     * @param expectedClass The expected class of the field
     * @param name The public method name
     * @param args The arguments for the function
     * @return Result{T}
     */
    public static <T> Result<T> invokeMethod(Object obj, Class<T> expectedClass, String name,
            Object... args) {
        // Null means no public method matched the runtime argument types.
        Method m = findMethod(obj, name, args);
        if (m == null) {
            return Result.failure();
        }
        return invokeWithMethod(obj, expectedClass, m, args);
    }

    /**
     * Create a new instance of an object with the given arguments. The class of the object must
     * have a public constructor that match the args
     *
     * @param cls The type of the object that is being created
     * @param args The arguments that are passed into the constructor
     * @param <T> The generic for the enclosing function
     *
     * @return A new instance of the object or a failure
     */
    public static <T> ThrowableResult<T> newInstance2(Class<T> cls, Object... args) {
        // Types come from each arg's runtime class, so every arg must be non-null and the
        // constructor must declare those exact classes, not supertypes or primitives.
        List<Class<?>> types = new ArrayList();
        for(Object arg : args) {
            types.add(arg.getClass());
        }
        return newInstanceWithArgs(cls, types, Arrays.asList(args));
    }

    /**
     * Create a new instance of an object with the given arguments. The class of the object must
     * have a public constructor that match the args or a failure is returned.
     *
     * @param cls The type of the object that is being created
     * @param types The type of the arguments
     * @param args An object which will be a parameter of the object's constructor
     * @param <T> The type of the return object
     *
     * @return A new instance of cls or a failure
     */
    public static <T> ThrowableResult<T> newInstanceWithArgs(
            Class<T> cls,
            List<Class<?>> types,
            List<Object> args) {
        try {
            // types and args must have the same length and order; only public constructors are
            // considered.
            Class<?>[] typeArray = types.toArray(new Class<?>[types.size()]);
            Object[] argsArray = args.toArray(new Object[args.size()]);
            // Reflection errors are returned as failures carrying the exception, never thrown.
            return ThrowableResult.successWith(cls.getConstructor(typeArray).newInstance(argsArray));
        } catch (InstantiationException e) {
            return ThrowableResult.failureWith(e);
        } catch (IllegalAccessException e) {
            return ThrowableResult.failureWith(e);
        } catch (NoSuchMethodException e) {
            return ThrowableResult.failureWith(e);
        } catch (InvocationTargetException e) {
            return ThrowableResult.failureWith(e);
        }
    }

    private static Method findMethod(Object obj, String name, Object... args) {
        // Same exact-runtime-class matching as newInstance2; args must be non-null.
        Class<?>[] types = new Class<?>[args.length];
        for(int i = 0; i < args.length; i++) {
            types[i] = args[i].getClass();
        }

        Method m = null;
        try {
            // getMethod sees public methods only, inherited ones included.
            m = obj.getClass().getMethod(name, types);
        } catch (NoSuchMethodException e) {
        }

        return m;
    }

    private static <T> Result<T> invokeWithMethod(Object obj, Class<T> expectedClass, Method m,
            Object... args) {
        try {
            // Only a ClassCastException is logged; access and invocation errors fail quietly.
            return Result.success(expectedClass.cast(m.invoke(obj, args)));
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            // Fall through to pass the same failure along
        } catch (ClassCastException e) {
            Log.e(logTag, "Error calling: " + m, e);
        }
        return Result.failure();
    }
}
