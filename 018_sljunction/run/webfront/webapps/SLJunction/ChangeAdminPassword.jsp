<html><head><title>Syslog Junction - Change password</title></head><body>
<h2>Change the admin password</h2>
<%@ include file="Menu.jspf" %>
<form method="post" action="admin"><input type="hidden" name="operation" value="9">
Old password: <input type="password" name="oldPass"><br>
New password: <input type="password" name="newPass"><br>
Confirm: <input type="password" name="conPass"><br>
<input type="submit" value="Change">
</form>
</body></html>
