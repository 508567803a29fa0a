/*
 * Thread factory that names each thread from a module, a pool and a running number, so pool
 * threads can be told apart in dumps and logs.
 */
package com.caltanix.sdk.utils.ThreadUtils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 带名字的线程工厂，线程名形如 "PhotoUtil-sendPool-thread-1"
 */
public class CGThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    public CGThreadFactory(String moduleName, String poolName) {
        this.namePrefix = moduleName + "-" + poolName + "-thread-";
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement is atomic, so concurrent calls still get distinct numbers, starting at
        // 1.
        return new Thread(r, namePrefix + threadNumber.getAndIncrement());
    }
}
