<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Metadata editor</title></head>
<body>
	<h1>Metadata editor</h1>
	<h2>Edited records</h2>
	<ul>
		<c:forEach items="${session.records}" var="record">
			<li><a href="patchEdit.do?id=<c:out value="${record.id}"/>"><c:out value="${record.id}"/></a> (${record.type})</li>
		</c:forEach>
	</ul>
	<h2>Repositories</h2>
	<ul>
		<c:forEach items="${repositories}" var="repository">
			<li><c:out value="${repository.value}"/> (<c:out value="${repository.key}"/>)</li>
		</c:forEach>
	</ul>
	<p>
		<a href="<c:out value="${lightuiURL}"/>">Light UI</a> |
		<a href="index.do?action=commit">Commit</a> |
		<a href="index.do?action=clear">Clear</a> |
		<a href="index.do?action=logout">Logout</a>
	</p>
</body>
</html>
