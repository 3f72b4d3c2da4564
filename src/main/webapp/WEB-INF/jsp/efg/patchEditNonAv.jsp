<%@ include file="edit.jspf" %>
