/*
 * Holds a global multi-threaded flag with a thread-count limit, and hands out executors for tasks
 * to run on.
 */
package Dicom;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Class to Manage ThreadPools.
 */
public class ThreadManager {
    private static final Logger LOGGER = Logger.getLogger(ThreadManager.class.getName());

    private static int MAX_THREADS = 1;
    private static boolean MULTI_THREADED = false;
    
    public static boolean setMultiThreadedState(boolean multiThreadedState){
        if (multiThreadedState){
            int availableProcessors = Runtime.getRuntime().availableProcessors();
            // Half the processors are used when more than three are present, otherwise one: 8
            // gives 4, 3 gives 1. Turning the flag off leaves the limit as it was.
            MAX_THREADS = (availableProcessors>3 ? availableProcessors/2 : 1);
        }
        MULTI_THREADED = multiThreadedState;   
        return multiThreadedState;
    }
    
    public static boolean getMultiThreadedState(){
        return MULTI_THREADED;
    }
    
    
    /**
     * Create workStealingPool for use by Tasks; numThreadsDesired is ignored.
     */
    public static ExecutorService getPreferredThreadPool(int numThreadsDesired){
        return Executors.newWorkStealingPool();
    }
    
    
    
}
