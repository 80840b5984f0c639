/*
 * Fans each activity lifecycle event from the application out to every listener in the owning
 * AppMonitor's callback set. The resumed event also flips the monitor's foreground flag. One
 * instance is created by the AppMonitor constructor and registered with the Application in its
 * init.
 */
package app.monitor.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {

  /**
   * Shared owner whose listener set is both read and locked here, so the same HashSet instance
   * must stay in place for the lock to mean anything.
   */
  public final AppMonitor monitor;

  public ActivityCallbacks(AppMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    // The loop holds the set's own monitor; a HashSet changed by another thread during iteration
    // may throw ConcurrentModificationException, so writers need the same lock.
    synchronized (monitor.getLifecycleCallbacks()) {
      for (Application.ActivityLifecycleCallbacks lifecycleCallbacks : monitor.getLifecycleCallbacks()) {
        lifecycleCallbacks.onActivityCreated(activity, savedInstanceState);
      }
    }
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    synchronized (monitor.getLifecycleCallbacks()) {
      for (Application.ActivityLifecycleCallbacks lifecycleCallbacks : monitor.getLifecycleCallbacks()) {
        lifecycleCallbacks.onActivityDestroyed(activity);
      }
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    synchronized (monitor.getLifecycleCallbacks()) {
      for (Application.ActivityLifecycleCallbacks lifecycleCallbacks : monitor.getLifecycleCallbacks()) {
        lifecycleCallbacks.onActivityPaused(activity);
      }
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
    // Set before forwarding, so listeners called below already see isForeground() return true.
    monitor.setForeground(true);
    synchronized (monitor.getLifecycleCallbacks()) {
      for (Application.ActivityLifecycleCallbacks lifecycleCallbacks : monitor.getLifecycleCallbacks()) {
        lifecycleCallbacks.onActivityResumed(activity);
      }
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    synchronized (monitor.getLifecycleCallbacks()) {
      for (Application.ActivityLifecycleCallbacks lifecycleCallbacks : monitor.getLifecycleCallbacks()) {
        lifecycleCallbacks.onActivitySaveInstanceState(activity, outState);
      }
    }

  }

  @Override
  public void onActivityStarted(Activity activity) {
    synchronized (monitor.getLifecycleCallbacks()) {
      for (Application.ActivityLifecycleCallbacks lifecycleCallbacks : monitor.getLifecycleCallbacks()) {
        lifecycleCallbacks.onActivityStarted(activity);
      }
    }

  }

  @Override
  public void onActivityStopped(Activity activity) {
    synchronized (monitor.getLifecycleCallbacks()) {
      for (Application.ActivityLifecycleCallbacks lifecycleCallbacks : monitor.getLifecycleCallbacks()) {
        lifecycleCallbacks.onActivityStopped(activity);
      }
    }
  }
}
