<html><head><title>Error</title></head><body>
<h2>Error</h2>
<p><%= request.getAttribute("errorMsg") %></p>
<a href="admin?operation=3">Back</a>
</body></html>
