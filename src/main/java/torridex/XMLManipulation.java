/*
 * Keeps a per-day XML log of connection events in SynapseAPIConnectionLogs.xml and uses it to
 * choose a time window for a call-record query. saveConfig reads or creates the file, finds or
 * adds today's day element keyed by an id attribute, appends or updates an event child tagged with
 * a synapseip attribute, and rewrites the whole file. InsertDataToCRM later parses the same file,
 * gets the newest connection, disconnection and last-call-update times for one synapseip through
 * ParicularNodeValue, and hands a cdr SELECT over that window to MySQLQueryManager. ReadXMLFile
 * separately loads per-server settings from SynapseProperties.xml into a string table.
 */
package torridex;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no instance state; each method works on a Document or file it is given or opens itself, so
 * the log file is the only state that saveConfig and InsertDataToCRM share.
 */
public class XMLManipulation {

    /**
     * Element names for the event children written under a day node; saveConfig's type argument
     * selects among them, and ParicularNodeValue's strNode is matched against them as tag names.
     */
    final static String SERVERSTARTTIME = "serverstarttime";
    final static String CONNECTIONTIME = "connectiontime";
    final static String DISCONNECTIONTIME = "disconnectiontime";
    final static String LASTCALLUPDATETIME = "lastcallupdatetime";
    /**
     * Tag name of the per-day elements, whose id attribute holds the yyyy-MM-dd date they cover.
     */
    final static String SYNAPSEAPICONNECTIONLOG = "synapsespiconnectionlog";

    /**
     * Records one event of the given type with Value as its text; synapse becomes the synapseip
     * attribute for every type except SERVERSTARTTIME, which gets an empty one. The method is
     * synchronized on this instance, so two calls on one object cannot interleave their read,
     * parse and write of the file and drop an entry; calls through separate instances are not
     * covered.
     */
    public synchronized void saveConfig(String type, String Value, String synapse) throws Exception {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc;
            Element rootElement;
            // A missing file starts a fresh document with an empty root; otherwise the existing
            // log is parsed so that new entries are added to it.
            if (!(new File("SynapseAPIConnectionLogs.xml")).exists()) {
                // root elements
                doc = docBuilder.newDocument();

                rootElement = doc.createElement("SynapseAPIConnectionLogs");
                doc.appendChild(rootElement);
            } else {
                doc = docBuilder.parse("SynapseAPIConnectionLogs.xml");
                rootElement = doc.getDocumentElement();
            }

            Element SynapseConnectionLogNode;

            SynapseConnectionLogNode = getSynapseConnectionLogNode(doc);

            // With no element for today yet, a new day element whose id is today's date is added
            // under the root, so each calendar day gets its own group of events; the pattern
            // matches the one getSynapseConnectionLogNode compares against.
            if (SynapseConnectionLogNode == null) {
                String Date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                SynapseConnectionLogNode = createNode(SYNAPSEAPICONNECTIONLOG, Date, true, doc, rootElement, "");

            }

            // SERVERSTARTTIME entries are always appended with an empty synapseip, so lookups by a
            // non-empty synapseip skip them.
            if (type == SERVERSTARTTIME) {
                createNode(SERVERSTARTTIME, Value, false, doc, SynapseConnectionLogNode, "");
            } else if (type == LASTCALLUPDATETIME) {
                boolean flag = true;
                NodeList list = SynapseConnectionLogNode.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) { //Checking if the node attribute is already there or not
                    Node node = list.item(i);
                    // The lastcallupdatetime child of today's node with this synapseip is
                    // overwritten, so the day node holds at most one per synapseip, and a new one
                    // is created only when none exists yet.
                    if (LASTCALLUPDATETIME.equals(node.getNodeName()) && ((Element) node).getAttribute("synapseip").equals(synapse)) { //If Available then only updating the value
                        node.setTextContent(Value);
                        flag = false;
                    }
                }
                // A new child is appended only when the loop found no existing one to overwrite.
                if (flag) {
                    createNode(LASTCALLUPDATETIME, Value, false, doc, SynapseConnectionLogNode, synapse);
                }
            }
            // Connection and disconnection events are appended on every call, so a day can hold
            // many of each per synapseip; readers sort them to find the newest.
            if (type == CONNECTIONTIME) {
                createNode(CONNECTIONTIME, Value, false, doc, SynapseConnectionLogNode, synapse);
            }
            if (type == DISCONNECTIONTIME) {
                createNode(DISCONNECTIONTIME, Value, false, doc, SynapseConnectionLogNode, synapse);
            }

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // The whole document is serialized back over the file, so every call rewrites it in
            // full, including a newly created day node even when type matched no branch.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File("SynapseAPIConnectionLogs.xml"));

            transformer.transform(source, result);

        } catch (Exception ex) {
            // Any failure is printed and handed to the caller; the file is written only if every
            // step before the transform succeeded.
            System.out.println("Error : " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Scans every day element and returns the first whose id equals today's yyyy-MM-dd text,
     * ignoring case. It returns null when none matches, which saveConfig takes as the signal to
     * create one. Today's date is formatted again for each element.
     */
    public Element getSynapseConnectionLogNode(Document doc) {
        doc.getDocumentElement().normalize();

        NodeList nList = doc.getElementsByTagName(SYNAPSEAPICONNECTIONLOG);
        for (int temp = 0; temp < nList.getLength(); temp++) {

            Node nNode = nList.item(temp);

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                Element eElement = (Element) nNode;
                if (eElement.getTagName() == SYNAPSEAPICONNECTIONLOG) {

                    String Date1 = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    String Date2 = eElement.getAttribute("id");

                    if (Date2.equalsIgnoreCase(Date1)) {
                        return eElement;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lists the id attribute of every day element in document order, duplicates included; it
     * returns an empty list when there are none and null if anything throws.
     */
    public ArrayList<String> SynapseConnectionLogDate(Document doc) {
        try {
            ArrayList<String> ReturnDates = new ArrayList<String>();
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName(SYNAPSEAPICONNECTIONLOG);
            for (int temp = 0; temp < nList.getLength(); temp++) {

                Node nNode = nList.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;
                    if (eElement.getTagName() == SYNAPSEAPICONNECTIONLOG) {
                        ReturnDates.add(eElement.getAttribute("id"));
                    }
                }
            }
            return ReturnDates;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Appends a new element named name under the given parent and returns it. With NodeAttri true,
     * value goes into an id attribute and the element has no text, which is the form used for day
     * elements. Otherwise value becomes the text and synapseip the attribute, which is the form
     * used for event entries.
     */
    private Element createNode(String name, String value, boolean NodeAttri, Document doc, Element SynapseAPIConnectionLog, String synapseip) {
        Element newNode;
        if (NodeAttri) {
            newNode = doc.createElement(name);
            SynapseAPIConnectionLog.appendChild(newNode);

            Attr attr = doc.createAttribute("id");
            attr.setValue(value);
            newNode.setAttributeNode(attr);
            return newNode;
        } else {
            newNode = doc.createElement(name);
            newNode.appendChild(doc.createTextNode(value));
            SynapseAPIConnectionLog.appendChild(newNode);

            Attr attr = doc.createAttribute("synapseip");
            attr.setValue(synapseip);
            newNode.setAttributeNode(attr);
            return newNode;
        }
    }

    /**
     * Builds one row of eleven strings per SynapseProperty element, always reading
     * SynapseProperties.xml from the working directory. The columns are, in order, Synapse,
     * username, password, internalchannel, externalchannel, url, dbname, dbusername, dbpassword,
     * crmusername and crmpassword; each takes the first matching descendant, with every '|'
     * character removed. If any of these tags is missing, item(0) is null and getTextContent
     * throws, so the call logs the error and returns null.
     */
    public String[][] ReadXMLFile(String FileName) {
        try {
            File fXmlFile = new File("SynapseProperties.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("SynapseProperty");

            // Rows are sized from the match count; for example, three SynapseProperty elements
            // give a 3 by 11 array.
            String[][] SynapseProperties = new String[nList.getLength()][11];

            for (int temp = 0; temp < nList.getLength(); temp++) {

                Node nNode = nList.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;

                    SynapseProperties[temp][0] = eElement.getElementsByTagName("Synapse").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][1] = eElement.getElementsByTagName("username").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][2] = eElement.getElementsByTagName("password").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][3] = eElement.getElementsByTagName("internalchannel").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][4] = eElement.getElementsByTagName("externalchannel").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][5] = eElement.getElementsByTagName("url").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][6] = eElement.getElementsByTagName("dbname").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][7] = eElement.getElementsByTagName("dbusername").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][8] = eElement.getElementsByTagName("dbpassword").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][9] = eElement.getElementsByTagName("crmusername").item(0).getTextContent().replace("|", "");
                    SynapseProperties[temp][10] = eElement.getElementsByTagName("crmpassword").item(0).getTextContent().replace("|", "");

                }
            }
            return SynapseProperties;

        } catch (Exception ex) {
            TorriDex.EnjayLoggerClass.logging("ERROR", "Cannot read synapse property using XML file. Error Message : " + ex.getMessage());
            return null;
        }
    }

    /**
     * Finds the call-record window still to be handled for one synapseip and starts a
     * MySQLQueryManager with a cdr query over it. The window ends at the newest connection time.
     * It starts at the last call update time, or at the newest disconnection if that is later.
     * With no last call update, nothing is queried. Every failure, such as a missing log file, is
     * logged and swallowed.
     */
    public void InsertDataToCRM(String synapseip, String dbName, String dbUsername, String dbPassword, TorriDex jws) {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new File("SynapseAPIConnectionLogs.xml"));
            doc.getDocumentElement().normalize();

            ArrayList<String> DateID = SynapseConnectionLogDate(doc);
            // The yyyy-MM-dd ids sort as text in calendar order, so reverse order puts the newest
            // day first.
            Collections.sort(DateID, Collections.reverseOrder());
            ArrayList<String> DisconnectTime = null, ConnectTime = null, LastupdateTime = null;
            DateFormat formatter;
            // Event texts must follow this pattern; any entry that does not parse throws, and the
            // run ends in the catch with no query started.
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date LastConnectionTime = null, LastDisconnectionTime = null, LastCallUpdateTime = null;

            // Walks back one day at a time until some day holds a lastcallupdatetime for this
            // synapseip, so that value can come from an earlier day than the connection times.
            // With no day ids, the list stays null, and the later loop over it throws into the
            // catch.
            for (String dateid : DateID) {
                LastupdateTime = ParicularNodeValue(dateid, LASTCALLUPDATETIME, doc, synapseip);
                if (!LastupdateTime.isEmpty()) {
                    break;
                }
            }

            // only the most recent date is looked at
            for (String dateid : DateID) {
                DisconnectTime = ParicularNodeValue(dateid, DISCONNECTIONTIME, doc, synapseip);
                ConnectTime = ParicularNodeValue(dateid, CONNECTIONTIME, doc, synapseip);
                break;
            }

            // With no break this keeps the last entry, which is the earliest in the descending
            // list; saveConfig keeps only one per synapseip in a day node.
            for (String DateTime : LastupdateTime) {
                LastCallUpdateTime = formatter.parse(DateTime);
            }

            // lists are sorted newest first, so only the first entry is taken
            for (String ConTime : ConnectTime) {
                LastConnectionTime = formatter.parse(ConTime);
                break;
            }
            for (String DisTime : DisconnectTime) {
                LastDisconnectionTime = formatter.parse(DisTime);
                break;
            }

            TorriDex.EnjayLoggerClass.logging("INFO", "Information found from API as \n Last Connection Time   : "
                    + LastConnectionTime + " \n Last Disconnection Time : " + LastDisconnectionTime
                    + " \n Last Call Update Time : " + LastCallUpdateTime);
            
            // First case: no disconnection is recorded on the newest day, so the query covers
            // calls from the last call update up to the newest connection. If no connection time
            // was found either, formatting the null end time throws into the catch.
            if (LastDisconnectionTime == null) {
                if (LastCallUpdateTime != null) {
                    // The SQL keeps cdr rows whose lastapp is not ResetCDR, whose calldate lies in
                    // the window (MySQL BETWEEN includes both ends), and where src or dst has at
                    // least ten characters; the DEBUG log repeats the same text.
                    MySQLQueryManager QueryManager = new MySQLQueryManager("SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where c.lastapp<>'ResetCDR'"
                            + "and calldate between '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastCallUpdateTime)
                            + "' and '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastConnectionTime) + "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)",
                            dbName, dbUsername, dbPassword, synapseip, jws);
                    TorriDex.EnjayLoggerClass.logging("DEBUG", "SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where c.lastapp<>'ResetCDR'"
                            + "and calldate between '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastCallUpdateTime)
                            + "' and '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastConnectionTime) + "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)");
                    // The method returns right after calling start, so any handling of the result
                    // belongs to MySQLQueryManager.
                    QueryManager.start();
                    return;
                }
            } else if (LastCallUpdateTime != null) {
                // The later of the last call update and the last disconnection starts the window.
                // For example, an update at 10:30 and a disconnection at 09:00 give compareTo > 0,
                // so the query starts at 10:30; with the update at 08:00 instead, it starts at
                // 09:00.
                if (LastCallUpdateTime.compareTo(LastDisconnectionTime) > 0) {
                    MySQLQueryManager QueryManager = new MySQLQueryManager("SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where c.lastapp<>'ResetCDR'"
                            + "and calldate between '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastCallUpdateTime)
                            + "' and '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastConnectionTime) + "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)",
                            dbName, dbUsername, dbPassword, synapseip, jws);
                    TorriDex.EnjayLoggerClass.logging("DEBUG", "SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where c.lastapp<>'ResetCDR'"
                            + "and calldate between '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastCallUpdateTime)
                            + "' and '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastConnectionTime) + "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)");
                    QueryManager.start();
                    return;
                } else {
                    // compareTo <= 0 means the disconnection is at the same time as or after the
                    // last call update, so the disconnection starts the window.
                    MySQLQueryManager QueryManager = new MySQLQueryManager("SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where c.lastapp<>'ResetCDR'"
                            + "and calldate between '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastDisconnectionTime)
                            + "' and '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastConnectionTime) + "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)",
                            dbName, dbUsername, dbPassword, synapseip, jws);
                    TorriDex.EnjayLoggerClass.logging("DEBUG", "SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where c.lastapp<>'ResetCDR'"
                            + "and calldate between '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastDisconnectionTime)
                            + "' and '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(LastConnectionTime) + "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)");
                    QueryManager.start();
                    return;
                }
            }
        } catch (Exception ex) {
            TorriDex.EnjayLoggerClass.logging("ERROR", "\nCurrent Element Error :" + ex.getMessage());
        }
    }

    /**
     * Returns the text of every strNode child whose synapseip equals Synapseip, across all day
     * elements whose id equals date ignoring case, sorted in descending order. Texts in yyyy-MM-dd
     * HH:mm:ss form sort as strings in time order, so index 0 is the newest. An empty list means
     * no match; null means an exception was logged.
     */
    public ArrayList<String> ParicularNodeValue(String date, String strNode, Document doc, String Synapseip) {
        TorriDex.EnjayLoggerClass.logging("DEBUG", "Getting " + strNode + " for date : " + date);
        try {
            NodeList nList = doc.getElementsByTagName(SYNAPSEAPICONNECTIONLOG);
            ArrayList<String> ReturnArray = new ArrayList<String>();

            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                NodeList ChildList = nNode.getChildNodes();

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    if (eElement.getTagName() == SYNAPSEAPICONNECTIONLOG) {
                        if (eElement.getAttribute("id").equalsIgnoreCase(date.toString())) {
                            for (int i = 0; i < ChildList.getLength(); i++) {
                                Node ChildNode = ChildList.item(i);
                                // Each child is cast before its name is checked, so a day element
                                // holding a non-element child, such as whitespace text, throws
                                // here and the method returns null.
                                Element ChildElement = (Element) ChildNode;
                                if (ChildNode.getNodeName() == strNode) {
                                    if (ChildElement.getAttribute("synapseip").equals(Synapseip)) {
                                        ReturnArray.add(ChildNode.getTextContent());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Collections.sort(ReturnArray, Collections.reverseOrder());
            return ReturnArray;
        } catch (Exception ex) {
            TorriDex.EnjayLoggerClass.logging("ERROR", "Cannot find any information for " + strNode + " for date : " + date + " due to error. Error Message : " + ex.getMessage());
            TorriDex.EnjayLoggerClass.logging("DEBUG", "Cannot find any information for " + strNode + " for date : " + date);
            return null;
        }
    }
}
