package jrun.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the JSP servlet with the smallest request and response the pages need.
 */
public class JSPServletTest {

    static File root;
    static JSPServlet servlet = new JSPServlet();

    static void write(String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    @BeforeClass
    public static void setUp() throws Exception {
        root = Files.createTempDirectory("webapp").toFile();
        write("hello.jsp", "<%@ page import=\"java.util.*\" contentType=\"text/plain\" %>\n"
                + "<%@ taglib prefix=\"t\" uri=\"/WEB-INF/jst\" %>\n"
                + "<%! int twice(int n) { return 2 * n; } %>\n"
                + "<% String who = request.getParameter(\"who\"); %>\n"
                + "Hello <%= who %> <%= twice(21) %>\n"
                + "<t:greet name='<%= who %>' var=\"g\"/> <%= g %> <%= request.getAttribute(\"javax.servlet.include.servlet_path\") %>\n"
                + "<% pageContext.include(\"inc.jsp\"); %>!");
        write("inc.jsp", "inc");
        write("WEB-INF/jst/greet.jsp", "<%@ variable name-from-attribute=\"var\" scope=\"AT_END\" %><%!\n"
                + "String name, var;\npublic void setName(String n) { name = n; }\npublic void setVar(String v) { var = v; } %>"
                + "[greet <%= name %> in <%= request.getAttribute(\"javax.servlet.include.servlet_path\") %>]"
                + "<% getCallerPageContext().setAttribute(var, \"G:\" + name); %>");
        write("fails.jsp", "<%@ page errorPage=\"error.jsp\" %>before<% if (true) throw new IllegalStateException(\"boom\"); %>");
        write("error.jsp", "error: <%= pageContext.getException().getMessage() %>");
        write("broken.jsp", "line 1\nline 2\n<% String s = null;\n s.length(); %>\n");
        final ServletContext context = (ServletContext) proxy(ServletContext.class, new Hashtable());
        servlet.init((ServletConfig) proxy(ServletConfig.class, new Hashtable() {{ put("getServletContext", context); }}));
    }

    static Object proxy(Class type, final Hashtable values) {
        return Proxy.newProxyInstance(JSPServletTest.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                String name = m.getName();
                if (name.equals("getRealPath"))
                    return new File(root, (String) args[0]).getPath();
                if (name.equals("getRequestDispatcher")) {
                    final String path = (String) args[0];
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { RequestDispatcher.class }, new InvocationHandler() {
                        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                            values.put("getServletPath", path);
                            servlet.service((HttpServletRequest) args[0], (HttpServletResponse) args[1]);
                            return null;
                        }
                    });
                }
                if (name.equals("setAttribute") && args[1] != null)
                    return values.put("@" + args[0], args[1]);
                if (name.equals("setAttribute") || name.equals("removeAttribute"))
                    return values.remove("@" + args[0]);
                if (name.equals("getAttribute") || name.equals("getParameter"))
                    return values.get((name.equals("getAttribute") ? "@" : "") + args[0]);
                if (name.equals("sendError"))
                    return values.put("error", args[0] + " " + args[1]);
                if (name.equals("isCommitted"))
                    return Boolean.FALSE;
                return values.get(name);
            }
        });
    }

    static String get(String path, String query) throws Exception {
        Hashtable r = new Hashtable();
        r.put("getServletPath", path);
        if (query != null) r.put("who", query);
        StringWriter out = new StringWriter();
        Hashtable s = new Hashtable();
        s.put("getWriter", new PrintWriter(out));
        servlet.service((HttpServletRequest) proxy(HttpServletRequest.class, r), (HttpServletResponse) proxy(HttpServletResponse.class, s));
        return s.containsKey("error") ? (String) s.get("error") : out.toString();
    }

    @Test(timeout = 60000)
    public void pageWithScriptletsTagAndInclude() throws Exception {
        assertEquals("\n\n\n\nHello Ann 42\n[greet Ann in /WEB-INF/jst/greet.jsp] G:Ann null\ninc!",
                get("/hello.jsp", "Ann"));
    }

    @Test(timeout = 60000)
    public void exceptionGoesToErrorPage() throws Exception {
        assertEquals("error: boom", get("/fails.jsp", null));
    }

    @Test(timeout = 60000)
    public void uncaughtExceptionReportsPageLine() throws Exception {
        String answer = get("/broken.jsp", null);
        assertTrue(answer, answer.startsWith("500 Exception in /broken.jsp at line 4: java.lang.NullPointerException"));
    }

    @Test(timeout = 60000)
    public void changedPageIsTranslatedAgain() throws Exception {
        write("changed.jsp", "one");
        assertEquals("one", get("/changed.jsp", null));
        write("changed.jsp", "two");
        new File(root, "changed.jsp").setLastModified(System.currentTimeMillis() + 2000);
        assertEquals("two", get("/changed.jsp", null));
    }
}
