/*
 * Keeps an ordered list of Invoker objects and runs them through the current WorkerThread, whose
 * filter index picks the invoker to call. init pushes this chain as the thread's filter target;
 * invokeNext calls the invoker at that index and, once the index reaches the end, pops the target
 * instead. Nothing in this class advances the index.
 */
package jrun.servlet;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import solberel.scheduler.WorkerThread;

public class JRunInvokerChain implements InvokerChain {

    private Vector chain = new Vector();

    public void invokeNext(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        // The cast is unchecked, so invokeNext must run on a WorkerThread, whereas init skips
        // other threads.
        WorkerThread wt = (WorkerThread) Thread.currentThread();
        int chainIndex = wt.getFilterIndex();
        Invoker invoker;
        if (chainIndex >= chain.size()) {
            wt.popFilterTarget();
            return;
        }

        invoker = (Invoker) chain.elementAt(chainIndex);

        invoker.invoke(request, response, this);
    }

    public void add(Invoker invoker) {
        // Null invokers are ignored, so every element can be called without a null check.
        if (invoker != null)
            chain.addElement(invoker);
    }

    public void clear() {
        chain.clear();
    }

    public void init() {
        Thread t = Thread.currentThread();
        if (t instanceof WorkerThread)
            ((WorkerThread) t).pushFilterTarget(this);
    }

    public String toString() {
        String s = super.toString();
        for (int i = 0; i < chain.size(); i++)
            s += (" " + chain.elementAt(i));

        s += "]";
        return s;
    }
}
