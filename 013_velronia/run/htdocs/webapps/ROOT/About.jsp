<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>About</title></head><body>
<h1>About</h1>
<p>Version ${version}, edition ${edition}</p>
<p>Registered to ${company} ${serialNumber}</p>
</body></html>
