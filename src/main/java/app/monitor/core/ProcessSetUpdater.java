/*
 * Runnable that queries the running process names and stores them as the monitor's cached set.
 */
package app.monitor.core;

public class ProcessSetUpdater implements Runnable {

  public final AppMonitor monitor;

  public ProcessSetUpdater(AppMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void run() {
    monitor.setRunningProcesses(monitor.getRunningProcesses());
  }
}
