<#-- @ftlvariable name="data" type="cz.melranor.pn5.reporting.allure.sql.SqlQueryAttachment" -->
<html>
<body>
<h4>Update</h4>
<pre>${(data.query!"")?html}</pre>
<h4>Rows affected</h4>
<pre>${(data.response!"")?html}</pre>
</body>
</html>
