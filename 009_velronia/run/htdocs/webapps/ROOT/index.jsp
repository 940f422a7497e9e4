<% response.sendRedirect("FrontController"); %>
