/*
 * Wraps any core controller object and reaches its running state and its start and stop loop entry
 * points through reflection, which lets several naming and signature conventions work. Each
 * operation tries a fixed list of candidate names in order and stops at the first that works.
 * isRunning falls back to false, while startLoop and stopLoop throw NoSuchMethodError when nothing
 * matches. An exception thrown inside an invoked method is unwrapped from
 * InvocationTargetException and rethrown as it is.
 */
package app.xray;

import app.core.ErrorLogger;
import callbacks.LogSink;
import collections.ArrayFormatter;
import collections.CollectionUtils;
import kotlin.jvm.internal.Intrinsics;
import strings.StringUtils;
import kotlin.Pair;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import kotlin.collections.CollectionsKt;

public final class CoreReflector {
    /**
     * Captured once in the constructor. Every lookup starts from this run-time class rather than
     * from a declared type.
     */
    public final Class targetClass;
    public final Object target;

    public CoreReflector(Object target) {
        this.target = target;
        this.targetClass = target.getClass();
    }

    /**
     * Tries public no-argument getters first, then declared fields, then the same field names up
     * the superclass chain. Each failure is logged before the next candidate is tried, and false
     * is returned when no candidate gives an answer.
     */
    public final boolean isRunning() {
        Boolean running;
        for (String name : (List<String>) CollectionsKt.listOf(new String[]{"getIsRunning", "isRunning", "GetIsRunning"})) {
            try {
                Method[] methods = this.targetClass.getMethods();
                int length = methods.length;
                int index = 0;
                Method method = null;
                while (true) {
                    if (index >= length) {
                        break;
                    }
                    Method candidate = methods[index];
                    if (Intrinsics.areEqual(candidate.getName(), name) && candidate.getParameterTypes().length == 0) {
                        method = candidate;
                        break;
                    }
                    index++;
                }
                if (method != null) {
                    Object result = method.invoke(this.target, new Object[0]);
                    // A numeric result counts as running when it is non-zero, and any other
                    // non-null type counts as not running. A null result moves on to the next
                    // name.
                    if (result != null) {
                        if (result instanceof Boolean) {
                            return ((Boolean) result).booleanValue();
                        }
                        if (result instanceof Number) {
                            running = Boolean.valueOf(((Number) result).intValue() != 0);
                        } else {
                            running = false;
                        }
                        return running.booleanValue();
                    }
                }
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
        }
        // getDeclaredField sees only fields declared on the class itself. getBoolean throws for a
        // non-boolean field, and that error is logged and skipped.
        for (String name : (List<String>) CollectionsKt.listOf(new String[]{"isRunning", "IsRunning"})) {
            try {
                Field declaredField = this.targetClass.getDeclaredField(name);
                declaredField.setAccessible(true);
                return declaredField.getBoolean(this.target);
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
        }
        // Walks from the run-time class up through each superclass, so private fields inherited
        // from a parent are also found.
        Class cls = this.targetClass;
        while (cls != null) {
            for (String name : (List<String>) CollectionsKt.listOf(new String[]{"isRunning", "IsRunning"})) {
                try {
                    Field declaredField = cls.getDeclaredField(name);
                    declaredField.setAccessible(true);
                    return declaredField.getBoolean(this.target);
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
            cls = cls.getSuperclass();
        }
        return false;
    }

    /**
     * Invokes the first matching loop method with the config JSON and the tun fd; the long-typed
     * variant receives the fd widened to long. Each missing signature is recorded in tried. If
     * none exists, the error lists them together with every public method whose name contains
     * "loop" or "run", ignoring case, to show what the library offers.
     */
    public final void startLoop(String configJson, int fd) {
        try {
            Object[] intArguments = {configJson, Integer.valueOf(fd)};
            Class intType = Integer.TYPE;
            // Candidate (parameter types, arguments) signatures of the native loop entry point.
            List signatures = CollectionsKt.listOf(new Pair[]{new Pair(new Class[]{String.class, intType}, intArguments), new Pair(new Class[]{String.class, intType}, new Object[]{configJson, Integer.valueOf(fd)}), new Pair(new Class[]{String.class, Long.TYPE}, new Object[]{configJson, Long.valueOf(fd)})});
            List<String> methodNames = (List<String>) CollectionsKt.listOf(new String[]{"StartLoop", "startLoop"});
            ArrayList tried = new ArrayList();
            for (String name : methodNames) {
                Iterator iterator = signatures.iterator();
                while (iterator.hasNext()) {
                    Pair signature = (Pair) iterator.next();
                    Class[] parameterTypes = (Class[]) signature.getFirst();
                    Object[] arguments = (Object[]) signature.getSecond();
                    try {
                        Method method = this.targetClass.getMethod(name, (Class[]) Arrays.copyOf(parameterTypes, parameterTypes.length));
                        StringBuilder sb = new StringBuilder("Calling ");
                        sb.append(this.targetClass.getName());
                        sb.append(".");
                        sb.append(name);
                        sb.append(" fd=");
                        sb.append(fd);
                        sb.append(" configBytes=");
                        sb.append(configJson.length());
                        // Only the length of the config is logged, not its content.
                        Log.i("A/CoreController", sb.toString());
                        method.invoke(this.target, (Object[]) Arrays.copyOf(arguments, arguments.length));
                        return;
                    } catch (NoSuchMethodException e) {
                        tried.add(name + "(" + ArrayFormatter.joinToString(parameterTypes, new LogSink(4), 31) + ")");
                    } catch (InvocationTargetException e) {
                        // Rethrows what the core method threw rather than the reflective wrapper,
                        // falling back to getCause and then to the wrapper itself when neither is
                        // set.
                        Throwable targetException = e.getTargetException();
                        if (targetException == null) {
                            targetException = e.getCause();
                        }
                        if (targetException == null) {
                            targetException = e;
                        }
                        throw targetException;
                    }
                }
            }
            Method[] methods = this.targetClass.getMethods();
            ArrayList candidates = new ArrayList();
            for (Method method : methods) {
                String methodName = method.getName();
                if (StringUtils.contains(methodName, "loop", true)) {
                    candidates.add(method);
                } else {
                    String otherName = method.getName();
                    if (StringUtils.contains(otherName, "run", true)) {
                        candidates.add(method);
                    }
                }
            }
            throw new NoSuchMethodError("CoreController.startLoop missing. tried=" + tried + " available=" + CollectionUtils.joinToString(candidates, null, null, null, new LogSink(5), 31));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Calls the first public no-argument StopLoop or stopLoop. A missing name moves on without
     * logging, and NoSuchMethodError is thrown only when neither name exists.
     */
    public final void stopLoop() {
        try {
            for (String name : (List<String>) CollectionsKt.listOf(new String[]{"StopLoop", "stopLoop"})) {
                try {
                    this.targetClass.getMethod(name, new Class[0]).invoke(this.target, new Object[0]);
                    return;
                } catch (NoSuchMethodException e) {
                } catch (InvocationTargetException e) {
                    Throwable targetException = e.getTargetException();
                    if (targetException == null) {
                        targetException = e.getCause();
                    }
                    if (targetException == null) {
                        targetException = e;
                    }
                    throw targetException;
                }
            }
            throw new NoSuchMethodError("CoreController.stopLoop");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast rethrows the original throwable unchanged, so checked exceptions pass
        // through without a throws clause.
        throw (T) thrown;
    }
}
