<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Setup</title></head><body>
<h1>Setup: welcome</h1>
<p>This wizard sets the administrator's password, e-mail address and mail server.</p>
<form method="post" action="app"><input type="hidden" name="operation" value="setup"><input type="hidden" name="st" value="step2">
<input type="submit" value="Next"></form>
</body></html>
