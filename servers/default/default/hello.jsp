<%@ page contentType="text/plain" %><%@ taglib prefix="t" uri="/WEB-INF/jst" %>
<%! int twice(int n) { return 2 * n; } %>
<% String who = request.getParameter("who"); %>
<t:greet name='<%= who %>' var="big"/> <%= big %> <%= twice(21) %>
