<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Setup</title></head><body>
<h1>Setup: mail server</h1>
<form method="post" action="app"><input type="hidden" name="operation" value="setup"><input type="hidden" name="st" value="step5">
SMTP server <input name="smtpServer"> User <input name="smtpUser"> Password <input type="password" name="smtpPassword"><br>
<input type="submit" value="Finish"></form>
</body></html>
