package solberel.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.tools.ToolProvider;

import solberel.util.RB;

/**
 * Compiles a Java source file into a directory with the JDK's compiler. The class path is the
 * directory, the URLs of the thread's context class loaders and the server's own class path.
 */
public class JavaCompiler {

    private File directory;

    public JavaCompiler(File directory) {
        this.directory = directory;
    }

    public void compile(String sourceFile, String className) throws Exception {
        compile(sourceFile, className, "indyWithConstants");
    }

    /**
     * Joins strings in the compiled code as javac's stringConcat option says: "inline" makes
     * classes whose bytecode older readers (Axis's, for parameter names) understand.
     */
    public void compile(String sourceFile, String className, String stringConcat) throws Exception {
        directory.mkdirs();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        String[] args = { "-nowarn", "-XDstringConcat=" + stringConcat, "-encoding", "UTF-8", "-d", directory.getPath(),
                "-classpath", getClassPath(), sourceFile };
        if (ToolProvider.getSystemJavaCompiler().run(null, errors, errors, args) != 0)
            throw new Exception(RB.getString(this, "JavaCompiler.failed", className, errors.toString()));
    }

    private String getClassPath() {
        StringBuffer path = new StringBuffer(directory.getPath());
        for (ClassLoader l = Thread.currentThread().getContextClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) l).getURLs();
                for (int i = 0; i < urls.length; i++)
                    if ("file".equals(urls[i].getProtocol()))
                        path.append(File.pathSeparator).append(new File(urls[i].getPath()).getPath());
            }
        }
        return path.append(File.pathSeparator).append(System.getProperty("java.class.path")).toString();
    }
}
