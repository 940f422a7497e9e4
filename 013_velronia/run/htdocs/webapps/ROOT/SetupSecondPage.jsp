<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Setup</title></head><body>
<h1>Setup: administrator's password</h1>
<p>${errorMessage}</p>
<form method="post" action="app"><input type="hidden" name="operation" value="setup"><input type="hidden" name="st" value="step3">
Password <input type="password" name="password1"> Again <input type="password" name="password2"><br>
<input type="checkbox" name="restrictToLocalhost" value="localhost"> Administrator logs in from this machine only<br>
<input type="submit" value="Next"></form>
</body></html>
