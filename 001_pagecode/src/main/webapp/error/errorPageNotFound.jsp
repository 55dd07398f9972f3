<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>RAM</title></head>
<body><p>The page you asked for does not exist.</p></body></html>
