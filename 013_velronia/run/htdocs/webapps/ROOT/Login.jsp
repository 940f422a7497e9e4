<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Login</title></head><body>
<h1>Login</h1>
<p>${errorMessage}</p>
<form method="post" action="app">
<input type="hidden" name="operation" value="login">
User <input name="uid"> Password <input type="password" name="pwd">
<input type="submit" value="Login">
</form>
</body></html>
