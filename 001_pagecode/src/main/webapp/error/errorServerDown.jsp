<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>RAM</title></head>
<body><p>The server is not available. Try again later.</p></body></html>
