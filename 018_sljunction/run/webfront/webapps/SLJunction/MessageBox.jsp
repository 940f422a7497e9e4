<html><head><title><%= request.getAttribute("Title") %></title></head><body>
<h2><%= request.getAttribute("Title") %></h2>
<p><%= request.getAttribute("Message") %></p>
<% if (request.getAttribute("NextLink") != null) { %><a href="<%= request.getAttribute("NextLink") %>">Continue</a><% } else { %><a href="admin?operation=3">Back</a><% } %>
</body></html>
