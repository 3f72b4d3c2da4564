<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="endpoint" value="applyPatchesNONAV.do"/>
<%@ include file="script.jspf" %>
