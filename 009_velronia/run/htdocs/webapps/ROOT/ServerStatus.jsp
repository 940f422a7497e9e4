<%@ page contentType="text/html; charset=UTF-8" import="com.velronia.smtpgateway.queue.SmtpGatewayHandler" %>
<html><head><title>Server status</title></head><body>
<h1>Server status</h1>
<p>Started: ${serverStartTime}</p>
<p>SMTP listener running: <%= SmtpGatewayHandler.getInstance().getServerStatus() == 1 %></p>
<p>Queued messages: <%= com.velronia.smtpgateway.queue.OutboundMailQueue.countQueuedFiles() %></p>
<p>Accepted: <%= SmtpGatewayHandler.getInstance().getAcceptedCount() %>, rejected: <%= SmtpGatewayHandler.getInstance().getRejectedCount() %></p>
<p><a href="FrontController?operation=0&amp;format=xml">status as XML</a> |
<a href="FrontController?operation=3">configuration</a> |
<a href="FrontController?operation=5">local DNS</a> |
<a href="ChangePassword.jsp">change password</a></p>
</body></html>
