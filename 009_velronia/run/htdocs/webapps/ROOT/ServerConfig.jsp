<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Configuration</title></head><body>
<h1>Configuration</h1>
<p>${infoMessage}</p>
<form method="post" action="FrontController">
<input type="hidden" name="operation" value="3"><input type="hidden" name="ctype" value="basic">
HTTP port <input name="httpPort" value="${httpPort}"> SMTP port <input name="smtpPort" value="${smtpPort}">
bound to <select name="bindingIP">${smtpBindingIP}</select><br>
retry every <input name="retryInterval" value="${smtpRetryInterval}"> min, <input name="retryCount" value="${smtpRetryCount}"> times;
DNS server <input name="dnsServer" value="${dnsServer}"><br>
<input type="checkbox" name="ndrEnabled" ${ndrEnabled == 'true' ? 'checked' : ''}> send bounces (NDR)
<input type="checkbox" name="sendBodyInNDR" ${sendBodyInNDR == 'true' ? 'checked' : ''}> with the message body,
from <input name="senderEmailForNdr" value="${senderEmailForNdr}"> <input type="submit" value="Save">
</form>
<p>Open relay: ${openRelay}; authentication required: ${requireAuthentication}</p>
<p>Allowed IPs: ${allowedIP}<br>Allowed domains: ${domainList}<br>Users: ${userList}</p>
<form method="post" action="FrontController">
<input type="hidden" name="operation" value="3"><select name="ctype"><option value="removeIP">remove IP</option>
<option value="removedomain">remove domain</option><option value="removeuser">remove user</option></select>
<input name="ipaddress" placeholder="IP"> <input name="domainname" placeholder="domain"> <input name="username" placeholder="user">
<input type="submit" value="Remove">
</form>
<form method="post" action="FrontController">
<input type="hidden" name="operation" value="3"><input type="hidden" name="ctype" value="addRelayIP">
Allow IP <input name="allowedIP"> <input type="checkbox" name="enableOpenRelay"> open relay
<input type="checkbox" name="enableAuth"> require authentication <input type="submit" value="Save">
</form>
<form method="post" action="FrontController">
<input type="hidden" name="operation" value="3"><input type="hidden" name="ctype" value="domain">
Allow domain <input name="domainName"> delivered to IP <input name="ipAddress"> <input type="submit" value="Add">
</form>
<form method="post" action="FrontController">
<input type="hidden" name="operation" value="3"><input type="hidden" name="ctype" value="addUser">
SMTP user <input name="userName"> password <input type="password" name="userPwd"> <input type="submit" value="Add">
</form>
<p>Smart host enabled: ${enableSmartHost}; default smart host: ${smartHostName}:${smartHostPort} user ${smartHostUID}, SSL ${smartHostSSL}, STARTTLS ${smartHostStartTLS}</p>
<form method="post" action="FrontController">
<input type="hidden" name="operation" value="3"><input type="hidden" name="ctype" value="smartHost">
<input type="checkbox" name="enableSmartHost"> relay through the smart host
host <input name="smartHostName" value="${smartHostName}"> port <input name="smartHostPort" value="${smartHostPort}">
user <input name="smartHostUID" value="${smartHostUID}"> password <input type="password" name="smartHostPWD">
<input type="checkbox" name="smartHostSSL"> SSL <input type="checkbox" name="smartHostStartTLS"> STARTTLS <input type="submit" value="Save">
</form>
<p><a href="FrontController?operation=0">status</a></p>
</body></html>
