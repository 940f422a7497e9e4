<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Network configuration</title></head><body>
<h1>Network configuration</h1>
<p>The new address is set. Open the admin pages on it; if they cannot be reached, revert.</p>
<form method="post" action="FrontController">
<input type="hidden" name="operation" value="11"><input type="hidden" name="ctype" value="revert">
<input type="submit" value="Revert">
</form>
</body></html>
