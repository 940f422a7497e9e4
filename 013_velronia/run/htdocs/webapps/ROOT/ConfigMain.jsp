<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Configuration</title></head><body>
<h1>Configuration</h1>
<p>${errorMessage}</p>
<form method="post" action="app"><input type="hidden" name="operation" value="config"><input type="hidden" name="st" value="saveBasic">
HTTP port <input name="httpPort" value="${httpPort}"> Secondary HTTP port <input name="httpPort2" value="${httpPort2}"> SSL port <input name="httpPortSSL" value="${httpPortSSL}">
<input type="submit" value="Save"></form>
<form method="post" action="app"><input type="hidden" name="operation" value="config"><input type="hidden" name="st" value="saveSmtp">
Administrator's e-mail <input name="adminEmail" value="${adminEmail}"> SMTP server <input name="smtpServer" value="${smtpServer}"> port <input name="smtpPort" value="${smtpPort}">
user <input name="smtpUser" value="${smtpUser}"> password <input type="password" name="smtpPassword" value="${smtpPassword}">
security <select name="smtpSecurity"><option>${smtpSecurity}</option><option>None</option><option>TLS</option><option>SSL</option></select>
<input type="submit" value="Save"></form>
<form method="post" action="app"><input type="hidden" name="operation" value="config"><input type="hidden" name="st" value="saveSecurity">
New administrator password <input type="password" name="adminPassword">
<input type="checkbox" name="restrictAdminToLocalhost" value="true" ${restrictAdminToLocalhost}> administrator from this machine only
<input type="checkbox" name="alertInvalidPassword" value="true" ${alertInvalidPassword}> alert on invalid passwords
<input type="checkbox" name="blockIP" value="true" ${blockIP}> block addresses after failed logins
<input type="checkbox" name="alertManualPath" value="true" ${alertManualPath}> alert on manually typed paths
<input type="checkbox" name="alertWriteToReadOnly" value="true" ${alertWriteToReadOnly}> alert on writes to read-only
<input type="checkbox" name="alertReadFromWriteOnly" value="true" ${alertReadFromWriteOnly}> alert on reads from write-only
<input type="submit" value="Save"></form>
<form method="post" action="app"><input type="hidden" name="operation" value="config"><input type="hidden" name="st" value="saveHttpProxy">
HTTP proxy <input name="httpProxyHost" value="${httpProxyHost}"> port <input name="httpProxyPort" value="${httpProxyPort}">
user <input name="httpProxyUser" value="${httpProxyUser}"> password <input type="password" name="httpProxyPassword" value="${httpProxyPassword}">
<input type="submit" value="Save"></form>
</body></html>
