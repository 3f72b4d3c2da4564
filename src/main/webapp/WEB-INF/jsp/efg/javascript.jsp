<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="endpoint" value="applyPatchesAV.do"/>
<%@ include file="script.jspf" %>
