<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Message</title></head><body>
${errorMsg}
</body></html>
