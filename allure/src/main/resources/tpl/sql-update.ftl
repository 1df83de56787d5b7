<#ftl output_format="HTML">
<#-- @ftlvariable name="data" type="dev.selviren.reporting.allure.sql.SqlQueryAttachment" -->
<h4>Query</h4>
<pre>${data.query}</pre>
<h4>Rows affected</h4>
<pre>${data.response}</pre>
