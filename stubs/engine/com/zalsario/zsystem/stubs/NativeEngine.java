// Stand-in for the native engine (libzplatform.so), which can't be had on these machines. It does
// no engine work: it records every native call with its arguments, in order, so that a run or a
// test can read what the engine would have received. The shadows beside this file feed it.
package com.zalsario.zsystem.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeEngine
{
    /** One native call: the method's name and its arguments. */
    public static final class Call
    {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args)
        {
            this.name = name;
            this.args = args;
        }

        @Override public String toString()
        {
            return name + Arrays.deepToString(args).replace('[', '(').replace(']', ')');
        }
    }

    private static final List<Call> sCalls = new ArrayList<Call>();
    private static final List<String> sLoadedLibraries = new ArrayList<String>();
    private static boolean sFailLoad = false;
    private static boolean sFailInitialize = false;
    private static int sNextHandle = 1;

    private NativeEngine()
    {
    }

    static synchronized void record(String name, Object... args)
    {
        sCalls.add(new Call(name, args));
    }

    /** Stands in for System.load of the engine library; false when a test asked it to fail. */
    static synchronized boolean load(String libraryName)
    {
        if (sFailLoad)
        {
            return false;
        }
        sLoadedLibraries.add(libraryName);
        return true;
    }

    /** A fresh non-zero activity handle, or 0 when a test asked initialisation to fail. */
    static synchronized int newHandle()
    {
        return sFailInitialize ? 0 : sNextHandle++;
    }

    public static synchronized List<Call> calls()
    {
        return new ArrayList<Call>(sCalls);
    }

    /** The calls of one name, in the order they were made. */
    public static synchronized List<Call> calls(String name)
    {
        List<Call> named = new ArrayList<Call>();
        for (Call call : sCalls)
        {
            if (call.name.equals(name))
            {
                named.add(call);
            }
        }
        return named;
    }

    public static synchronized List<String> loadedLibraries()
    {
        return new ArrayList<String>(sLoadedLibraries);
    }

    public static synchronized void setFailLoad(boolean fail)
    {
        sFailLoad = fail;
    }

    public static synchronized void setFailInitialize(boolean fail)
    {
        sFailInitialize = fail;
    }

    public static synchronized void reset()
    {
        sCalls.clear();
        sLoadedLibraries.clear();
        sFailLoad = false;
        sFailInitialize = false;
        sNextHandle = 1;
    }
}
