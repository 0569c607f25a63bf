/*
 * Turns the text of a page into Java source in two passes. translate first collects page, taglib
 * and variable directives from the whole text, then emits the class header and a _jspService
 * method whose body translateBody fills by walking the text. The walk writes template text,
 * scriptlets and expressions and turns JST tags into tag handler calls, compiling each tag through
 * the servlet's loadClass. Declarations are gathered during the walk and emitted after the method.
 * Every emitted line goes through emit, which keeps javaLine in step with the output and records
 * page line mappings for the lines that come from the page.
 */
package jrun.jsp.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import jrun.jsp.JSPServlet;
import jrun.jsp.runtime.JSTTag;

import solberel.util.RB;

/**
 * Turns a page into the Java source of a JRunJspPage, or of a JSTTag when the page is a JST tag,
 * and records which page line each line of the source comes from.
 */
public class JSPTranslator
{
    /**
     * Matches a directive's name and the rest of its text up to the closing marker, across line
     * breaks.
     */
    private static final Pattern DIRECTIVE = Pattern.compile("<%@\\s*(\\w+)(.*?)%>", Pattern.DOTALL);
    /**
     * Matches name="value" or name='value'; the value lands in group 2 or group 3 depending on the
     * quote used.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    /**
     * Matches the prefix and tag name at the start of a custom tag.
     */
    private static final Pattern TAG = Pattern.compile("<(\\w+):([\\w-]+)");

    private JSPServlet             servlet;
    private String                 path;
    private String                 className;
    private boolean                tag;
    /**
     * The path without its leading slash, used as the file name in line mappings.
     */
    private String                 sourceFile;
    private StringBuffer           java = new StringBuffer();
    /**
     * The line number the next emitted line will have in the generated source, starting at 1.
     */
    private int                    javaLine = 1;
    private LineNumberMappingTable table = new LineNumberMappingTable();
    /**
     * Taglib prefix to URI; the URI is used as the directory that holds the tag pages.
     */
    private Hashtable              prefixes = new Hashtable();
    /**
     * One entry per tag occurrence, so its size also numbers the handler variables _t1, _t2 and so
     * on.
     */
    private ArrayList              tagClasses = new ArrayList();
    /**
     * Open tags, innermost on top; each entry holds the handler variable name and the statements
     * that copy the tag's variables back from the page context.
     */
    private Stack                  openTags = new Stack();
    /**
     * Scripting variable names already declared, so each is declared only once per page.
     */
    private HashSet                declared = new HashSet();

    public JSPTranslator(JSPServlet servlet, String path, String className, boolean tag)
    {
        this.servlet = servlet;
        this.path = path;
        this.className = className;
        this.tag = tag;
        this.sourceFile = path.substring(1);
    }

    /**
     * The class name of a page path: letters and digits stay, other characters become "_" and
     * their hexadecimal code.
     */
    public static String getClassName(String path, boolean tag)
    {
        // Example: "/a.jsp" as a page gives "jsp" then "_2f", "a", "_2e", "jsp", that is
        // "jsp_2fa_2ejsp".
        StringBuffer name = new StringBuffer(tag ? "jst" : "jsp");
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                name.append(c);
            }
            else {
                name.append('_').append(Integer.toHexString(c));
            }
        }
        return name.toString();
    }

    public LineNumberMappingTable getLineNumberMappingTable()
    {
        return table;
    }

    /**
     * The class names of the JST tags the page uses.
     */
    public ArrayList getTagClasses()
    {
        return tagClasses;
    }

    public String translate(String jsp) throws ServletException
    {
        Hashtable page = new Hashtable();
        ArrayList imports = new ArrayList();
        ArrayList variables = new ArrayList();
        Matcher m = DIRECTIVE.matcher(jsp);
        // Directives are read wherever they appear in the text, and attributes of later page
        // directives overwrite earlier ones.
        while (m.find()) {
            Hashtable attributes = parseAttributes(m.group(2));
            if ("page".equals(m.group(1))) {
                page.putAll(attributes);
                if (attributes.get("import") != null) {
                    // Several imports in one attribute are separated by commas and trimmed when
                    // emitted.
                    imports.addAll(Arrays.asList(((String) attributes.get("import")).split(",")));
                }
            }
            else if ("taglib".equals(m.group(1))) {
                prefixes.put(attributes.get("prefix"), attributes.get("uri"));
            }
            else if ("variable".equals(m.group(1))) {
                variables.add(attributes);
            }
        }
        // Header lines carry -1, so they get no page line mapping.
        emit("import javax.servlet.*; import javax.servlet.http.*; import javax.servlet.jsp.*;", -1);
        for (int i = 0; i < imports.size(); i++) {
            emit("import " + ((String) imports.get(i)).trim() + ";", -1);
        }
        if (tag) {
            emit("public class " + className + " extends jrun.jsp.runtime.JSTTag {", -1);
            emit("public javax.servlet.jsp.tagext.VariableInfo[] getVariableInfo(javax.servlet.jsp.tagext.TagData data) {", -1);
            emit("return filterVariables(new jrun.jsp.runtime.JSTVariableInfo[] {", -1);
            for (int i = 0; i < variables.size(); i++) {
                Hashtable v = (Hashtable) variables.get(i);
                String from = (String) v.get("name-from-attribute");
                String cls = (String) v.get("variable-class");
                String scope = (String) v.get("scope");
                // A variable named by attribute gets the NAME_FROM_ATTRIBUTE marker plus the
                // attribute name, otherwise its given name; the class defaults to java.lang.String
                // and the scope to NESTED.
                emit("new jrun.jsp.runtime.JSTVariableInfo(" + quote(from == null ? (String) v.get("name-given") : JSTTag.NAME_FROM_ATTRIBUTE)
                     + ", " + (from == null ? "null" : quote(from)) + ", " + quote(cls == null ? "java.lang.String" : cls)
                     + ", true, javax.servlet.jsp.tagext.VariableInfo." + (scope == null ? "NESTED" : scope) + "),", -1);
            }
            emit("}, data); }", -1);
            // A tag runs its body by calling its own service method from doStartTagV.
            emit("public void doStartTagV() throws JspException, java.io.IOException, ServletException { service(request, response); }", -1);
        }
        else {
            emit("public class " + className + " extends GenericServlet implements jrun.jsp.runtime.JRunJspPage {", -1);
            emit("public void init() throws ServletException { __init(getServletConfig()); jspInit(); }", -1);
            emit("public void destroy() { jspDestroy(); }", -1);
            emit("public void jspInit() { } public void jspDestroy() { }", -1);
            emit("public void service(ServletRequest request, ServletResponse response) throws ServletException, java.io.IOException {", -1);
            emit("_jspService((HttpServletRequest) request, (HttpServletResponse) response); }", -1);
        }
        String context = tag ? "jrun.jsp.runtime.JSTPageContext" : "jrun.jsp.runtime.JRunPageContext";
        String errorPage = (String) page.get("errorPage");
        // Session support is on unless the page directive says exactly "false".
        boolean session = !"false".equals(page.get("session"));
        // A static stack of page contexts shared by all requests of the class, which a caller can
        // replace through __setPageContextPool.
        emit("private static java.util.Stack __pool = new java.util.Stack();", -1);
        emit("public void __init(ServletConfig config) { }", -1);
        emit("public void __setPageContextPool(java.util.Stack pool) { __pool = pool; }", -1);
        emit("public java.util.Stack __getPageContextPool() { return __pool; }", -1);
        emit("public String __getPagePath() { return " + quote(path) + "; }", -1);
        emit("public void _jspService(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {", -1);
        emit("jrun.jsp.runtime.JRunPageContext pageContext;", -1);
        // Reuses a pooled context when one is free, creating one only when the pool is empty; the
        // pop is synchronized on the pool.
        emit("synchronized (__pool) { pageContext = __pool.isEmpty() ? new " + context + "() : (jrun.jsp.runtime.JRunPageContext) __pool.pop(); }", -1);
        if (tag) {
            emit("this.pageContext = pageContext;", -1);
        }
        else {
            String contentType = (String) page.get("contentType");
            emit("response.setContentType(" + quote(contentType == null ? "text/html" : contentType) + ");", -1);
        }
        // The remaining arguments are the error page (null when none), the session flag, a buffer
        // of 8192 and autoflush.
        emit("pageContext.initialize(this, request, response, " + (errorPage == null ? "null" : quote(errorPage))
             + ", " + session + ", 8192, true);", -1);
        emit("JspWriter out = pageContext.getOut();", -1);
        if (session) {
            emit("HttpSession session = pageContext.getSession();", -1);
        }
        emit("ServletContext application = pageContext.getServletContext();", -1);
        emit("ServletConfig config = pageContext.getServletConfig();", -1);
        emit("Object page = this;", -1);
        emit("try {", -1);
        // Must run inside the try that was just opened so that page exceptions reach
        // handlePageException.
        ArrayList declarations = translateBody(jsp);
        emit("} catch (Throwable t) { pageContext.handlePageException(t); }", -1);
        // The context is always released and returned to the pool, even after an exception.
        emit("finally { pageContext.release(); __pool.push(pageContext); } }", -1);
        for (int i = 0; i < declarations.size(); i += 2) {
            // Declarations become class members after _jspService and keep their page lines for
            // the mapping.
            emit((String) declarations.get(i), ((Integer) declarations.get(i + 1)).intValue());
        }
        emit("}", -1);
        return java.toString();
    }

    /**
     * Emits the statements of the page and returns its declarations, each followed by its line.
     */
    private ArrayList translateBody(String jsp) throws ServletException
    {
        ArrayList declarations = new ArrayList();
        // The page line at position i, advanced by the newlines of each consumed segment.
        int line = 1;
        int i = 0;
        while (i < jsp.length()) {
            int next = jsp.indexOf("<%", i);
            if (next < 0) {
                next = jsp.length();
            }
            // The next segment starts at whichever comes first: a scripting element or an opening
            // or closing tag of any declared prefix.
            for (Iterator p = prefixes.keySet().iterator(); p.hasNext();) {
                String prefix = (String) p.next();
                next = first(next, jsp.indexOf("<" + prefix + ":", i));
                next = first(next, jsp.indexOf("</" + prefix + ":", i));
            }
            int end;
            // Text before the next element is written out literally; quote escapes its line
            // breaks, so it takes one source line.
            if (next > i) {
                end = next;
                emit("out.write(" + quote(jsp.substring(i, end)) + ");", line);
            }
            else if (jsp.startsWith("<%", i)) {
                boolean comment = jsp.startsWith("<%--", i);
                end = jsp.indexOf(comment ? "--%>" : "%>", i);
                if (end < 0) {
                    throw new ServletException(RB.getString(this, "JSPTranslator.unterminated", path, new Integer(line)));
                }
                // Moves end past the terminator: four characters for a comment, two otherwise.
                end += comment ? 4 : 2;
                char kind = jsp.charAt(i + 2);
                // Skips the '=' or '!' marker, so "<%= x %>" gives " x ".
                String code = jsp.substring(kind == '=' || kind == '!' ? i + 3 : i + 2, end - 2);
                if (kind == '!') {
                    declarations.add(code);
                    declarations.add(new Integer(line));
                }
                else if (kind == '=') {
                    emit("out.print(" + code + ");", line);
                }
                else if (!comment && kind != '@') {
                    emit(code, line);
                }
            }
            else {
                char quote = 0;
                // Scans to the first '>' outside single or double quotes, so a '>' inside an
                // attribute value does not end the tag.
                for (end = i; end < jsp.length() && (quote != 0 || jsp.charAt(end) != '>'); end++) {
                    char c = jsp.charAt(end);
                    if (c == quote) {
                        quote = 0;
                    }
                    else if (quote == 0 && (c == '"' || c == '\'')) {
                        quote = c;
                    }
                }
                end++;
                String text = jsp.substring(i, end);
                if (!text.startsWith("</")) {
                    startTag(text, line);
                }
                // A closing tag, or a self-closing one after its start, ends the innermost open
                // tag whatever its name; the emitted code closes the body's if and the tag's
                // block, runs doEndTag and release, copies the variables again and returns from
                // the page on SKIP_PAGE.
                if (text.startsWith("</") || text.endsWith("/>")) {
                    String[] open = (String[]) openTags.pop();
                    emit("} int " + open[0] + "r = " + open[0] + ".doEndTag(); " + open[0] + ".release(); " + open[1]
                         + "if (" + open[0] + "r == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) return; }", line);
                }
            }
            // Advances i to end while counting newlines, so line stays right for the next segment.
            for (; i < end; i++) {
                if (jsp.charAt(i) == '\n') {
                    line++;
                }
            }
        }
        return declarations;
    }

    /**
     * Starts a JST tag: the page under the prefix's directory named after the tag runs as a tag
     * handler with the tag's attributes set through its setters.
     */
    private void startTag(String text, int line) throws ServletException
    {
        Matcher m = TAG.matcher(text);
        // The text was chosen because it starts with a known prefix followed by ':', so the match
        // is expected to succeed.
        m.find();
        // Example: prefix "x" mapped to URI "/tags" and the tag <x:hello give "/tags/hello.jsp".
        String tagPath = prefixes.get(m.group(1)) + "/" + m.group(2) + ".jsp";
        // Compiles the tag page through the servlet first, as its class is needed both here and
        // when the page class loads.
        Class c = servlet.loadClass(tagPath, true);
        if (c == null) {
            throw new ServletException(RB.getString(this, "JSPTranslator.noTag", tagPath, path, new Integer(line)));
        }
        tagClasses.add(c.getName());
        String v = "_t" + tagClasses.size();
        StringBuffer code = new StringBuffer();
        StringBuffer start = new StringBuffer("{ " + c.getName() + " " + v + " = new " + c.getName() + "(); ");
        start.append(v + ".setPageContext(pageContext); ");
        // The parent is the handler of the innermost open tag, or null at top level.
        start.append(v + ".setParent(" + (openTags.isEmpty() ? "null" : ((String[]) openTags.peek())[0]) + "); ");
        Hashtable data = new Hashtable();
        Matcher a = ATTRIBUTE.matcher(text.substring(m.end()));
        while (a.find()) {
            String name = a.group(1);
            String value = a.group(2) != null ? a.group(2) : a.group(3);
            // An attribute "value" becomes a call to setValue.
            String setter = v + ".set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            // A value written as an expression is passed as code and marked as a request-time
            // value in the tag data.
            if (value.startsWith("<%=") && value.endsWith("%>")) {
                start.append(setter + "(" + value.substring(3, value.length() - 2) + "); ");
                data.put(name, TagData.REQUEST_TIME_VALUE);
            }
            else {
                start.append(setter + "(" + quote(value) + "); ");
                data.put(name, value);
            }
        }
        VariableInfo[] variables;
        try {
            // The compiled tag is asked through getVariableInfo which variables it exposes for
            // these attributes.
            variables = ((TagExtraInfo) c.newInstance()).getVariableInfo(new TagData(data));
        }
        catch (Exception e) {
            throw new ServletException(e);
        }
        StringBuffer sync = new StringBuffer();
        for (int i = 0; i < variables.length; i++) {
            String name = variables[i].getVarName();
            String cls = variables[i].getClassName();
            if (variables[i].getDeclare() && declared.add(name)) {
                // The declaration is emitted ahead of the tag's block so the variable stays in
                // scope after the tag ends.
                code.append(cls + " " + name + " = null; ");
            }
            // Each variable is read back from the page context after doStartTag and again after
            // doEndTag.
            sync.append(name + " = (" + cls + ") pageContext.findAttribute(" + quote(name) + "); ");
        }
        openTags.push(new String[] { v, sync.toString() });
        // Emits the declarations, then the opening of the tag block with handler setup and
        // doStartTag, and an if that the matching end tag closes.
        emit(code.append(start).append("int " + v + "s = " + v + ".doStartTag(); ").append(sync)
             .append("if (" + v + "s != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {").toString(), line);
    }

    private static int first(int next, int index)
    {
        // Returns index when it is found and earlier than next, otherwise next.
        return index >= 0 && index < next ? index : next;
    }

    private static Hashtable parseAttributes(String text)
    {
        Hashtable attributes = new Hashtable();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            // A repeated attribute name keeps its last value.
            attributes.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return attributes;
    }

    private static String quote(String s)
    {
        // Produces a Java string literal: quotes and backslashes are escaped and line breaks
        // become \n and \r, so a"b becomes "a\"b".
        StringBuffer q = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                q.append('\\').append(c);
            }
            else if (c == '\n') {
                q.append("\\n");
            }
            else if (c == '\r') {
                q.append("\\r");
            }
            else {
                q.append(c);
            }
        }
        return q.append('"').toString();
    }

    /**
     * Appends code to the source; each of its lines maps to the page line counted from line, unless
     * line is -1.
     */
    private void emit(String code, int line)
    {
        // The -1 limit keeps trailing empty pieces, so a code ending in a newline still produces
        // the extra line and javaLine stays in step.
        String[] lines = code.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (line > 0) {
                table.addMapping(javaLine, new LineNumberMapping(sourceFile, line + i));
            }
            java.append(lines[i]).append('\n');
            javaLine++;
        }
    }
}
