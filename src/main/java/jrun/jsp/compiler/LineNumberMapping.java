package jrun.jsp.compiler;

/**
 * The page file and line that a line of a translated class comes from.
 */
public class LineNumberMapping
{
    private String sourceFile;
    private int    sourceLine;

    public LineNumberMapping(String sourceFile, int sourceLine)
    {
        this.sourceFile = sourceFile;
        this.sourceLine = sourceLine;
    }

    public String getSourceFile()
    {
        return sourceFile;
    }

    public int getSourceLine()
    {
        return sourceLine;
    }
}
