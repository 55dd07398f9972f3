<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>RAM</title></head>
<body><p>You have reached the number of sessions allowed for your user.</p></body></html>
