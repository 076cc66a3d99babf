package com.misaza.monitor;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/** Fair process-wide lock that serializes native mutations. */
final class NativeMutationGate {
  private static final ReentrantLock LOCK = new ReentrantLock(true);

  private NativeMutationGate() {}

  static <T> T run(Callable<T> operation) throws Exception {
    LOCK.lockInterruptibly();
    try {
      return operation.call();
    } finally {
      LOCK.unlock();
    }
  }
}
