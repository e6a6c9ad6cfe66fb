<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html>
<head><title>PetFriend</title></head>
<body>
<h1>ペットと飼い主</h1>
<form:form commandName="petFriend" action="petfriend.htm">
	<p><form:errors/></p>
	<p>ペット: <form:input path="petName"/> <form:errors path="petName"/></p>
	<p>飼い主: <form:input path="ownerName"/> <form:errors path="ownerName"/></p>
	<p><input type="submit" value="登録"/></p>
</form:form>
<table border="1">
	<tr><th>ペット</th><th>飼い主</th><th></th></tr>
	<c:forEach items="${petfriends}" var="petfriend">
	<tr>
		<td><c:out value="${petfriend.petName}"/></td>
		<td><c:out value="${petfriend.ownerName}"/></td>
		<td>
			<form method="post" action="petfriend.htm">
				<input type="hidden" name="petName" value="<c:out value="${petfriend.petName}"/>"/>
				<input type="hidden" name="ownerName" value="<c:out value="${petfriend.ownerName}"/>"/>
				<input type="submit" name="delete" value="削除"/>
			</form>
		</td>
	</tr>
	</c:forEach>
</table>
<p><a href="welcome.htm">戻る</a></p>
</body>
</html>
