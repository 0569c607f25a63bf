package jrun.jsp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import jrun.jsp.compiler.LineNumberMappingTable;

/**
 * Loads one translated class from the work directory, with the line mapping of its page. Other
 * translated classes it names (JST tags) come from the map of those already loaded.
 */
public class JSPClassLoader extends ClassLoader
{
    private File                   directory;
    private String                 className;
    private LineNumberMappingTable table;
    private Map                    loaded;

    public JSPClassLoader(File directory, String className, LineNumberMappingTable table,
                          Map loaded, ClassLoader parent)
    {
        super(parent);
        this.directory = directory;
        this.className = className;
        this.table = table;
        this.loaded = loaded;
    }

    public LineNumberMappingTable getLineNumberMappingTable()
    {
        return table;
    }

    protected Class findClass(String name) throws ClassNotFoundException
    {
        if (!name.equals(className) && !name.startsWith(className + "$")) {
            Class c = (Class) loaded.get(name);
            if (c == null) {
                throw new ClassNotFoundException(name);
            }
            return c;
        }
        try {
            byte[] bytes = Files.readAllBytes(new File(directory, name + ".class").toPath());
            return defineClass(name, bytes, 0, bytes.length);
        }
        catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
