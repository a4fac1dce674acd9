<%-- The devkit's example page: the printers of the client 127.0.0.1 and the values of one of
     them, read over SNMP and from its web server. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.hp.webapp.tablerock.devkit.Attribute, com.hp.webapp.tablerock.devkit.Client, com.hp.webapp.tablerock.devkit.IwebAppContainer" %>
<%@ taglib uri="urn:com.hp.webapp.tablerock.devkit" prefix="dk" %>
<%
    // a value of the client's definition.xml, in the application home
    Client client = new Client("127.0.0.1", null, null, application, null);
%>
<!DOCTYPE html>
<html>
<head><title><%= client.getElement("Title") %></title></head>
<body>
<h1 id="title"><%= client.getElement("Title") %></h1>

<dk:deviceEnum id="printers" client="127.0.0.1" minDevices="1">
  <h2>Printers</h2>
  <table border="1">
    <tr><th>Model</th><th>Address</th></tr>
    <dk:deviceEnumLoop id="printer" client="127.0.0.1">
    <tr class="printer"><td class="model"><dk:element container="printer" elemName="Model"/></td><td class="address"><dk:element container="printer" elemName="Address"/></td></tr>
    </dk:deviceEnumLoop>
  </table>

  <dk:device id="dev" deviceName="127.0.0.1">
    <h2>Printer at <dk:element elemName="Address"/></h2>
    <%
        // read the status page's values from the printer now (SNMP)
        Attribute panel = (Attribute)((IwebAppContainer)pageContext.findAttribute("dev")).getElement("Panel");
        if (panel != null)
            panel.update(Attribute.updateComplete, "status.xml");
    %>
    <dk:attribute id="panel" name="Panel">
    <h3>Status (SNMP)</h3>
    <table border="1">
      <tr><td>Model</td><td id="panel-model"><dk:element elemName="Model"/></td></tr>
      <tr><td>Pages</td><td id="panel-pages"><dk:element elemName="Pages"/></td></tr>
      <tr><td>Contact</td><td id="panel-contact"><dk:element elemName="Contact"/></td></tr>
    </table>
    </dk:attribute>

    <dk:attribute id="alerts" name="Alerts">
    <h3>Alerts (web server)</h3>
    <table border="1">
      <tr><td>Alert 1</td><td id="alert-code"><dk:element elemName="Alert.1.Code"/></td><td id="alert-text"><dk:element elemName="Alert.1.Text"/></td></tr>
      <tr><td>Status</td><td id="alert-status"><dk:element elemName="Status"/></td></tr>
    </table>
    </dk:attribute>
  </dk:device>
</dk:deviceEnum>

<% if (pageContext.getAttribute("printers") == null) { %>
<p id="none">No printer was found for this client. Is its print agent running?</p>
<% } %>
</body>
</html>
