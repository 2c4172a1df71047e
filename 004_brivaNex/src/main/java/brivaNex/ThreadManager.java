package brivaNex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class ThreadManager {

  private static final Logger LOGGER = Logger.getLogger(ThreadManager.class.getName());

  private static int MAX_THREADS = 1;
  private static boolean MULTI_THREADED = false;

  /**
   * @param multiThreadedState the multiProcessorState to set
   * @return the resulting multiProcessorState
   */
  public static boolean setMultiThreadedState(boolean multiThreadedState) {
    // Multi-threading can be on only when more than one processor is reported.
    MULTI_THREADED = (Runtime.getRuntime().availableProcessors() > 1) && multiThreadedState;
    if (MULTI_THREADED) {
      // For example, 8 processors give 4. Turning the state off leaves the previous MAX_THREADS
      // unchanged.
      MAX_THREADS = Runtime.getRuntime().availableProcessors() / 2;
    }
    return MULTI_THREADED;
  }
  /**
   * @return the multiProcessorState
   */
  public static boolean getMultiThreadedState() {
    return MULTI_THREADED;
  }


  public static ExecutorService getPreferredThreadPool(int numThreadsDesired) {
    // A work-stealing pool's parallelism equals the available processor count.
    return Executors.newWorkStealingPool();//uses all available processors; numThreadsDesired is ignored
  }

}
