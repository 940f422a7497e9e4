<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Serial number</title></head><body>
<h1>Apply a serial number</h1>
<p>${errorMsg}</p>
<form method="post" action="app"><input type="hidden" name="operation" value="buy"><input type="hidden" name="st" value="apply">
<input type="hidden" name="isManual" value="true">
Company <input name="co"> Serial number <input name="sn"> <input type="submit" value="Apply"></form>
</body></html>
