package jrun.j2ee;

import solberel.kernel.ServiceAdapter;

/**
 * A deployed module: a service whose life cycle the server runs.
 */
public class J2EEModule extends ServiceAdapter {

    protected boolean bindToJNDI = true;

    public void setBindToJNDI(boolean bindToJNDI) {
        this.bindToJNDI = bindToJNDI;
    }
}
