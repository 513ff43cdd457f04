package com.norterix.qmote.wemo;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.norterix.qmote.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WemoUtil {

    private static final String[] SUPPORTED_TYPES = new String[]{"Insight", "Maker" , "Socket" , "Lightswitch", "CoffeeMaker"};
    /**
     * Discovers device
     */
    public static void discoverDevices() {
        Logger.verbose("WemoUtil", "parseWemoInfo");
        try {
            WemoRegistry registry = WemoRegistry.getInstance();
            List<String> removed = new ArrayList<String>();
            for (String location : registry.getLocations()) {
                try {
                    WemoDevice device = new WemoDevice();
                    URL urlDevice = new URL(location);
                    DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder();
                    InputStream is = urlDevice.openStream();
                    Document doc = dBuilder.parse(new InputSource(is));
                    is.close();
                    doc.getDocumentElement().normalize();
                    Node n = doc.getElementsByTagName("device").item(0);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) n;
                        String deviceType = eElement
                                .getElementsByTagName("UDN")
                                .item(0).getFirstChild().getNodeValue();
                        Logger.info("WemoUtil", deviceType);
                        boolean deviceFound = false;
                        for (String type : SUPPORTED_TYPES) {
                            if (deviceType.contains(type)) {
                                device.deviceType = type;
                                Logger.debug("WemoUtil", device.deviceType);
                                deviceFound = true;
                            }
                        }

                        // disregard devices not in the list of supported types
                        if (!deviceFound) {
                            removed.add(location);
                            continue;
                        }

                        URL urlDeviceIcon = new URL(location.replace("setup.xml", "icon.jpg"));
                        InputStream iconStream = urlDeviceIcon.openConnection().getInputStream();
                        device.icon = BitmapFactory.decodeStream(iconStream);
                        iconStream.close();

                        device.friendlyName = eElement
                                .getElementsByTagName("friendlyName")
                                .item(0).getFirstChild().getNodeValue();
                        Logger.debug("WemoUtil", device.friendlyName);


                        device.macAddress = eElement
                                .getElementsByTagName("macAddress").item(0)
                                .getFirstChild().getNodeValue();
                        Logger.debug("WemoUtil", device.macAddress);
                        Element services = (Element) eElement
                                .getElementsByTagName("serviceList").item(0);
                        NodeList servicesList = services
                                .getElementsByTagName("service");
                        for (int n1 = 0; n1 < servicesList.getLength(); n1++) {
                            Element service = (Element) servicesList.item(n1);
                            Node serviceType = service.getElementsByTagName(
                                    "serviceType").item(0);
                            String stype = serviceType.getFirstChild()
                                    .getNodeValue();
                            if (stype.contains("remoteaccess")) {
                                if (stype.endsWith("1")) {
                                    device.remoteAccess = true;
                                    Logger.debug("WemoUtil", "remoteaccess: true");
                                } else {
                                    device.remoteAccess = false;
                                    Logger.error("WemoUtil", "remoteaccess false");
                                }
                            }
                        }
                    }
                    registry.registerDevice(location, device);
                } catch (SAXException e) {
                    Logger.error("WemoUtil", e.toString());
                } catch (IOException e) {
                    Logger.error("WemoUtil", e.toString());
                } catch (Exception e) {
                    Logger.error("WemoUtil", e.toString());
                }
            }
            for (int a = 0; a < removed.size(); a++) {
                registry.removeLocation(removed.get(a));
            }
        } catch (Exception e) {
            Logger.error("WemoUtil", e.toString());
        }
    }

    /**
     * Creates xml based on deviceId
     *
     * @param deviceId The device id to request the key for
     * @return the document, or null if it could not be built
     */
    public static Document buildGetKeyRequest(String deviceId) {
        Logger.verbose("WemoUtil", "xmlGetKey");
        Document doc = null;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("s:Envelope");
            doc.appendChild(rootElement);
            Attr envelopeNamespace = doc.createAttribute("xmlns:s");
            envelopeNamespace.setValue("http://schemas.xmlsoap.org/soap/envelope/");
            rootElement.setAttributeNode(envelopeNamespace);
            Attr encodingStyle = doc.createAttribute("s:encodingStyle");
            encodingStyle.setValue("http://schemas.xmlsoap.org/soap/encoding/");
            rootElement.setAttributeNode(encodingStyle);
            Element body = doc.createElement("s:Body");
            rootElement.appendChild(body);
            Element ra = doc.createElement("u:RemoteAccess");
            body.appendChild(ra);
            Attr serviceNamespace = doc.createAttribute("xmlns:u");
            serviceNamespace.setValue("urn:Belkin:service:remoteaccess:1");
            ra.setAttributeNode(serviceNamespace);
            Element devId = doc.createElement("DeviceId");
            devId.appendChild(doc.createTextNode(deviceId));
            ra.appendChild(devId);
            Element dst = doc.createElement("dst");
            dst.appendChild(doc.createTextNode("0"));
            ra.appendChild(dst);
            Element homeId = doc.createElement("HomeId");
            ra.appendChild(homeId);
            Element devName = doc.createElement("DeviceName");
            devName.appendChild(doc.createTextNode("Qmote app"));
            ra.appendChild(devName);
            ra.appendChild(doc.createElement("MacAddr"));
            ra.appendChild(doc.createElement("pluginprivateKey"));
            ra.appendChild(doc.createElement("smartprivateKey"));
            ra.appendChild(doc.createElement("smartUniqueId"));
            ra.appendChild(doc.createElement("numSmartDev"));
        } catch (Exception e) {
            Logger.error("WemoUtil", e.toString());
            doc = null;
        }
        return doc;
    }

    /**
     * Parses the smart private key from xml response
     *
     * @param data xml response from the wemo that contains the smartprivateKey
     * @return null if parsing key fails
     */
    public static String parseSmartPrivateKey(String data) {
        String smartprivateKey = null;
        try {
            Document doc = parseXml(data);
            if (doc != null) {
                doc.getDocumentElement().normalize();
                Node smartprivateKeyNode = doc.getElementsByTagName("smartprivateKey").item(0);
                smartprivateKey = smartprivateKeyNode.getFirstChild().getNodeValue();
            }
        } catch (Exception e) {
            Logger.error("WemoUtil", e.toString());
        }
        return smartprivateKey;
    }

    public static int parseCloudDevices(String data) {
        int returnVal;
        try {
            Logger.verbose("WemoUtil", "parseCloudWemo");

            JSONArray jsonData = new JSONArray(data);
            for (int t = 0; t < jsonData.length(); t++) {
                WemoDevice device = new WemoDevice();

                device.friendlyName = jsonData.getJSONObject(t).getString("name");
                device.deviceType = jsonData.getJSONObject(t).getString("wemo_type");
                device.macAddress = jsonData.getJSONObject(t).getString("mac_address");
                device.authorizationData = jsonData.getJSONObject(t).getString("authorization_data");
                WemoRegistry.getInstance().addCloudDevice(device.macAddress, device);
            }
            returnVal = jsonData.length();
        } catch (Exception e) {
            returnVal = 0;
            Logger.error("WemoUtil", e.getMessage());
        }
        return returnVal;
    }

    /**
     * Generate XML string from document
     *
     * @param doc Document to be converted to string
     * @return converted string
     * @throws TransformerException
     */
    public static String toXmlString(Document doc) throws TransformerException {
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        Transformer transformer = TransformerFactory
                .newInstance().newTransformer();
        transformer.transform(domSource, result);

        Log.w("test", writer.toString());

        return writer.toString();
    }

    /**
     * Generate XML document from XML data string
     *
     * @param xmlData xml data
     * @return Document
     */
    public static Document parseXml(String xmlData) {
        Document doc = null;
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            StringReader reader = new StringReader(xmlData);
            InputSource inputSource = new InputSource(reader);
            doc = db.parse(inputSource);
        } catch (Exception e) {
            Log.e("WemoUtil", e.toString());
        }

        return doc;
    }

    /**
     * Computes the Base64 encoded HMAC-SHA1 signature of user and time
     */
    public static String computeHmacSha1(String key, String user, String time) {
        String encoded = "";
        try {
            String message = user + "\n\n" + time;
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(message.getBytes());
            encoded = Base64.encodeToString(rawHmac, Base64.DEFAULT).trim();
        } catch (Exception e) {
            Log.e("WemoUtil", e.toString());
        }

        return encoded;
    }
}
