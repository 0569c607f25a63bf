package solberel.scheduler;

import java.util.Stack;

/**
 * A thread that serves requests, carrying the slots of the request it is running: the request
 * itself and, for each filter target it has entered, the position in that target's chain.
 */
public class WorkerThread extends Thread {

    private Object servletRequest;
    private Stack filterTargets = new Stack();
    private Stack filterIndexes = new Stack();

    public WorkerThread(Runnable runnable, String name) {
        super(runnable, name);
    }

    public Object getServletRequest() {
        return servletRequest;
    }

    public void setServletRequest(Object servletRequest) {
        this.servletRequest = servletRequest;
    }

    public void pushFilterTarget(Object target) {
        filterTargets.push(target);
        filterIndexes.push(new int[1]);
    }

    public Object popFilterTarget() {
        filterIndexes.pop();
        return filterTargets.pop();
    }

    /**
     * The position in the current target's chain; each call moves on to the next.
     */
    public int getFilterIndex() {
        return ((int[]) filterIndexes.peek())[0]++;
    }
}
