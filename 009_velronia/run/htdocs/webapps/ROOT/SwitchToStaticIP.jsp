<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Network configuration</title></head><body>
<h1>Network configuration</h1>
<p>${infoMessage}</p>
<form method="post" action="FrontController">
<input type="hidden" name="operation" value="11"><input type="hidden" name="ctype" value="switchToStaticIPSave">
IP address <input name="ipAddress" value="${ipAddress}"> subnet mask <input name="subnetMask" value="${subnetMask}">
gateway <input name="gateway" value="${gateway}"> DNS server <input name="dnsServer" value="${dnsServer}">
<input type="submit" value="Switch to this static IP">
</form>
<p><a href="FrontController?operation=0">status</a></p>
</body></html>
