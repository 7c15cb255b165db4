/*
 * Runs a callback on whatever thread executes it while holding a lock shared with its creator,
 * then signals a condition of that lock so a thread awaiting it can resume after the callback
 * finishes.
 */
package com.zalsario.zsystem.jni;

import android.util.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class ZActivityUIRunnable implements Runnable
{
    public static interface ZActivityUIRunner
    {
        public void OnUIRun();
    }
    
    private static final String TAG = "Z-System UI runner";
    private Condition mFinishCondition = null;
    private Lock mLock = null;
    private ZActivityUIRunner mRunner = null;
    
    public ZActivityUIRunnable(ZActivityUIRunner runner, Lock lock, Condition finishCondition)
    {
        mRunner = runner;
        mLock = lock;
        mFinishCondition = finishCondition;
    }
    
    public void run()
    {
        // With no callback it returns without locking or signalling.
        if (mRunner == null)
        {
            Log.e(TAG, "run() mRunner == null");
            return;
        }
        
        mLock.lock();
        try
        {
            mRunner.OnUIRun();
            // Signalled while the lock is still held, as Condition requires; if OnUIRun throws, no
            // signal is sent, but finally still unlocks.
            mFinishCondition.signal();
            return;
        }
        finally
        {
            mLock.unlock();
        }
    }
}
