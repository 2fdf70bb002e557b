<#-- @ftlvariable name="data" type="cz.melranor.pn5.reporting.allure.sql.SqlQueryAttachment" -->
<html>
<body>
<h4>Query</h4>
<pre>${(data.query!"")?html}</pre>
<h4>Rows</h4>
<pre>${(data.response!"")?html}</pre>
</body>
</html>
