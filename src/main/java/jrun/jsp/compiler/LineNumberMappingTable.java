package jrun.jsp.compiler;

import java.util.Hashtable;

/**
 * The line mappings of one translated class, by line of its Java source.
 */
public class LineNumberMappingTable
{
    private Hashtable mappings = new Hashtable();

    public void addMapping(int javaLine, LineNumberMapping mapping)
    {
        mappings.put(new Integer(javaLine), mapping);
    }

    public LineNumberMapping getMapping(int javaLine)
    {
        return (LineNumberMapping) mappings.get(new Integer(javaLine));
    }
}
