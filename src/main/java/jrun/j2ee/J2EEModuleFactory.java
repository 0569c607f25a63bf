package jrun.j2ee;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import jrun.ejb.EJBService;
import jrun.servlet.WebApplicationService;

import solberel.kernel.JRun;
import solberel.kernel.ServiceAdapter;

/**
 * Creates the modules of one deployment, a directory: its EJB module (META-INF/ejb-jar.xml),
 * deployed by the EJB service, then its web application (WEB-INF/web.xml), started as a service
 * of the server.
 */
public class J2EEModuleFactory {

    private final EJBService ejbService;

    public J2EEModuleFactory(EJBService ejbService) {
        this.ejbService = ejbService;
    }

    public Collection createJ2EEModules(File dir) throws Exception {
        Collection modules = new ArrayList();
        if (new File(dir, "META-INF/ejb-jar.xml").isFile())
            modules.add(ejbService.deploy(dir));
        if (new File(dir, "WEB-INF/web.xml").isFile())
            modules.add(JRun.startService(new WebApplicationService(dir), "ServletEngineService:service=" + dir.getName()));
        return modules;
    }

    /**
     * Stops the modules that createJ2EEModules made of that directory.
     */
    public void destroyJ2EEModules(Iterator modules, File dir) throws Exception {
        while (modules.hasNext()) {
            Object module = modules.next();
            if (module instanceof ServiceAdapter)
                JRun.stopService((ServiceAdapter) module);
            else
                ejbService.undeploy(dir);
        }
    }
}
