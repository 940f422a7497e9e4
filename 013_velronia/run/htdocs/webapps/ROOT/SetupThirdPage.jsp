<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Setup</title></head><body>
<h1>Setup: administrator's e-mail address</h1>
<p>${errorMessage}</p>
<form method="post" action="app"><input type="hidden" name="operation" value="setup"><input type="hidden" name="st" value="stepSmtp">
E-mail <input name="adminEmail"> <input type="submit" value="Next"></form>
</body></html>
