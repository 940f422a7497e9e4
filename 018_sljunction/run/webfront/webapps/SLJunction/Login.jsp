<html><head><title>Syslog Junction - Login</title></head><body>
<h2>Syslog Junction</h2>
<form method="post" action="admin">
<input type="hidden" name="operation" value="1">
User ID: <input type="text" name="txtUid" value="admin"><br>
Password: <input type="password" name="txtPwd"><br>
<input type="submit" value="Login">
</form>
</body></html>
