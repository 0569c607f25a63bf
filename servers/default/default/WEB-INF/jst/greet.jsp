<%@ variable name-from-attribute="var" %><%! String name, var;
public void setName(String n) { name = n; } public void setVar(String v) { var = v; } %>
Hello <%= name %>!<% getCallerPageContext().setAttribute(var, name.toUpperCase()); %>