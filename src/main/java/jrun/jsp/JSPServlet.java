/*
 * Serves each request by resolving its path to a page servlet, compiling it on demand. loadClass
 * translates a page or JST tag file with JSPTranslator, writes and compiles the source in a
 * temporary work directory, and loads it through a JSPClassLoader. It records for each class the
 * files and modification times it was built from. getPage keeps one initialized instance per path
 * and replaces it when loadClass returns a newer class. Translating a page can call loadClass
 * again for each tag it uses, which the reentrant monitor allows.
 */
package jrun.jsp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jrun.jsp.compiler.JSPTranslator;
import jrun.jsp.runtime.JSTTag;
import jrun.jsp.runtime.UncaughtPageException;

import solberel.compiler.JavaCompiler;
import solberel.kernel.JRun;
import solberel.util.RB;

/**
 * Runs the web application's pages: translates a page file into a class in a work directory,
 * compiles and loads it, and does so again when the file or a JST tag it uses has changed.
 */
public class JSPServlet extends HttpServlet
{
    /**
     * Created in init and removed with its files in destroy.
     */
    private File      workDirectory;
    /**
     * Class name to loaded class; also passed to each JSPClassLoader so generated classes can find
     * tag classes compiled earlier.
     */
    private Hashtable classes = new Hashtable();
    /**
     * Class name to a map from each source file to the modification time seen when that class was
     * built, including the files of the tags it uses.
     */
    private Hashtable dependencies = new Hashtable();
    /**
     * Request path to the page instance currently serving it.
     */
    private Hashtable pages = new Hashtable();

    public void init() throws ServletException
    {
        try {
            workDirectory = Files.createTempDirectory("jsp").toFile();
        }
        catch (IOException e) {
            throw new ServletException(e);
        }
    }

    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // An include from a JST tag passes the included path as a request attribute, which takes
        // precedence over the request's own servlet path.
        String path = (String) request.getAttribute(JSTTag.INC_SERVLET_PATH);
        if (path == null) {
            path = request.getServletPath();
        }
        Servlet page = getPage(path);
        if (page == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
            return;
        }
        try {
            page.service(request, response);
        }
        catch (UncaughtPageException e) {
            String message = RB.getString(this, "JSPServlet.pageException", e.page, new Integer(e.line), e.getMessage());
            JRun.getLogger().logError(message, e.getRootCause());
            // Once the response is committed an error status can no longer be sent, so the
            // exception is rethrown instead.
            if (response.isCommitted()) {
                throw e;
            }
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
        }
    }

    private synchronized Servlet getPage(String path) throws ServletException
    {
        // Returns a freshly compiled class when the file changed, which the class check below uses
        // to detect a stale instance.
        Class c = loadClass(path, false);
        if (c == null) {
            return null;
        }
        Servlet page = (Servlet) pages.get(path);
        // A different Class object means the page was recompiled, so the old instance is destroyed
        // and a new one created and initialized.
        if (page == null || page.getClass() != c) {
            if (page != null) {
                page.destroy();
            }
            try {
                page = (Servlet) c.newInstance();
            }
            catch (Exception e) {
                throw new ServletException(e);
            }
            // The page's configuration is named after its path and carries this servlet's init
            // parameters.
            page.init(new JSPServletConfig(path, getServletContext(), getServletConfig()));
            pages.put(path, page);
        }
        return page;
    }

    /**
     * The class of the page or JST tag at path, translated and compiled again when its file or a
     * tag it uses changed; null when there is no such file.
     */
    public synchronized Class loadClass(String path, boolean tag) throws ServletException
    {
        // getRealPath may return null, for instance when the application is not expanded on disk,
        // and that is treated like a missing file.
        String realPath = getServletContext().getRealPath(path);
        File file = realPath == null ? null : new File(realPath);
        if (file == null || !file.isFile()) {
            return null;
        }
        // The tag flag changes the class name prefix, so the same file loaded as a page and as a
        // tag gives two separate classes.
        String className = JSPTranslator.getClassName(path, tag);
        Map files = (Map) dependencies.get(className);
        // The cached class is reused only while every recorded file still has its recorded
        // modification time.
        if (files != null && isCurrent(files)) {
            return (Class) classes.get(className);
        }
        files = new Hashtable();
        // The time is taken before translation, so an edit made during compilation still makes the
        // class stale on the next request.
        files.put(file, new Long(file.lastModified()));
        try {
            JSPTranslator translator = new JSPTranslator(this, path, className, tag);
            String java = translator.translate(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            File source = new File(workDirectory, className + ".java");
            Files.write(source.toPath(), java.getBytes("UTF-8"));
            new JavaCompiler(workDirectory).compile(source.getPath(), className);
            // Each compile gets a new loader, so a recompiled class replaces the old one under the
            // same name, and tag classes are taken from the classes map.
            Class c = new JSPClassLoader(workDirectory, className, translator.getLineNumberMappingTable(), classes,
                                         Thread.currentThread().getContextClassLoader()).loadClass(className);
            ArrayList tags = translator.getTagClasses();
            for (int i = 0; i < tags.size(); i++) {
                // Tags were loaded while translating, so their dependency maps exist, and merging
                // them makes a change to a tag file also rebuild this page.
                files.putAll((Map) dependencies.get(tags.get(i)));
            }
            classes.put(className, c);
            dependencies.put(className, files);
            return c;
        }
        catch (ServletException e) {
            // Rethrown as is so errors from nested tag loading keep their own message instead of
            // being wrapped again.
            throw e;
        }
        catch (Exception e) {
            throw new ServletException(RB.getString(this, "JSPServlet.translationFailed", path, e.getMessage()), e);
        }
    }

    private static boolean isCurrent(Map files)
    {
        for (Iterator i = files.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            if (((File) entry.getKey()).lastModified() != ((Long) entry.getValue()).longValue()) {
                return false;
            }
        }
        return true;
    }

    public void destroy()
    {
        for (Iterator i = pages.values().iterator(); i.hasNext();) {
            ((Servlet) i.next()).destroy();
        }
        // Only the files directly in the work directory are deleted before the directory itself.
        File[] files = workDirectory.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        workDirectory.delete();
    }
}
