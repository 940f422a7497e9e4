<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Change password</title></head><body>
<h1>Change password</h1>
<p>${errorMessage}</p>
<form method="post" action="app">
<input type="hidden" name="operation" value="changePwd">
User <input name="userid" value="${userid}"><br>
Old password <input type="password" name="existingPwd"><br>
New password <input type="password" name="newPwd"><br>
New password again <input type="password" name="newPwd2"><br>
<input type="submit" value="Change">
</form>
</body></html>
