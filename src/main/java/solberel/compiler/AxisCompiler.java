package solberel.compiler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis.components.compiler.Compiler;
import org.apache.axis.components.compiler.CompilerError;

/**
 * The compiler Axis uses for .jws files: hands each file on to JavaCompiler, joining strings
 * inline so that Axis can read the parameter names from the class.
 */
public class AxisCompiler implements Compiler {

    private List files = new ArrayList();
    private String destination = ".";
    private List errors = new ArrayList();

    public void addFile(String file) {
        files.add(file);
    }

    public void setDestination(String destDir) {
        destination = destDir;
    }

    public void setSource(String srcDir) {
    }

    public void setClasspath(String classpath) {
    }

    public void setEncoding(String encoding) {
    }

    public boolean compile() {
        errors.clear();
        for (int i = 0; i < files.size(); i++) {
            String file = (String) files.get(i);
            try {
                new JavaCompiler(new File(destination)).compile(file, new File(file).getName(), "inline");
            } catch (Exception e) {
                errors.add(new CompilerError(e.getMessage()));
            }
        }
        return errors.isEmpty();
    }

    public List getErrors() {
        return errors;
    }
}
