<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><title>PetFriend</title></head>
<body>
<h1>PetFriend</h1>
<p><a href="petfriend.htm">ペットと飼い主の登録</a></p>
</body>
</html>
