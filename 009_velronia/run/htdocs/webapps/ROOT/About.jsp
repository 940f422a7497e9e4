<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>About</title></head><body>
<h1>SMTP Gateway</h1>
</body></html>
