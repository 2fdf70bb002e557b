/*
 * open answers only capabilities whose platformName is windows, in any letter case, and returns
 * null for any other platform. On success it pairs the created-session reply with a Desktop that
 * serves the session's later requests. Desktop keeps the parsed tree, the clipboard, the pointer
 * position and the list of found elements. An element's index in that list is its element id, so
 * an element command only works after a find has returned that element. handle is synchronized, so
 * the requests of one session run one at a time against that shared state.
 */
package farm;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for WinAppDriver, the Windows desktop host the farm passes Windows sessions to. A new
 * session whose platformName is Windows opens its app capability: here a small XML UI tree on the
 * classpath (element names are control types; attributes Name, AutomationId and the screen box x,
 * y, width, height). Replies follow the JSON wire protocol (top-level sessionId, status, value),
 * an element carrying both its JSON-wire and its W3C key.
 * It finds elements by xpath; an element click counts up the element's Clicks attribute, and a
 * clicked element with a CopyFrom attribute copies the Value of the element with that AutomationId
 * to the clipboard; typed text is appended to Value. It answers the element size, moves the pointer
 * relative to an element (moveto) and clicks the deepest element under the pointer, returns the
 * clipboard, draws a PNG of the element boxes as the screenshot, and ends the session on delete.
 */
class WindowsSessions {

    private static final int SUCCESS = 0;
    private static final int NO_SUCH_ELEMENT = 7;
    private static final int UNKNOWN_COMMAND = 9;
    private static final int STALE_ELEMENT = 10;
    private static final int INVALID_SELECTOR = 32;
    private static final int SESSION_NOT_CREATED = 33;

    static void register() {
        Farm.sessionType(WindowsSessions::open);
    }

    private static Map.Entry<Farm.Reply, Farm.Backend> open(Map<String, Object> capabilities, byte[] body) throws Exception {
        if (!"windows".equalsIgnoreCase(String.valueOf(capabilities.get("platformName")))) return null;
        String id = UUID.randomUUID().toString();
        Object app = capabilities.getOrDefault("app", capabilities.get("appium:app"));
        InputStream tree = app == null ? null : WindowsSessions.class.getResourceAsStream("/" + app);
        if (tree == null) {
            return new AbstractMap.SimpleEntry<>(reply(500, null, SESSION_NOT_CREATED, "session not created", "No application " + app), null);
        }
        try (tree) {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(tree);
            return new AbstractMap.SimpleEntry<>(reply(200, id, SUCCESS, capabilities), new Desktop(id, document));
        }
    }

    private static Farm.Reply reply(int httpStatus, String sessionId, int status, Object value) throws Exception {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("sessionId", sessionId);
        reply.put("status", status);
        reply.put("value", value);
        return new Farm.Reply(httpStatus, Farm.JSON.writeValueAsBytes(reply));
    }

    private static Farm.Reply reply(int httpStatus, String sessionId, int status, String error, String message) throws Exception {
        return reply(httpStatus, sessionId, status, Map.of("error", error, "message", message));
    }

    private static final class Desktop implements Farm.Backend {

        private final String id;
        private final Document document;
        private final List<Element> elements = new ArrayList<>();
        private String clipboard;
        private int pointerX;
        private int pointerY;

        Desktop(String id, Document document) {
            this.id = id;
            this.document = document;
        }

        @Override
        public synchronized Farm.Reply handle(String method, String path, byte[] body) throws Exception {
            Map<String, Object> params = body.length == 0 ? Map.of() : Farm.JSON.readValue(body, Map.class);
            String[] parts = path.split("/");
            Element element = null;
            if (parts.length > 2 && parts[1].equals("element")) {
                int index = parts[2].matches("\\d+") ? Integer.parseInt(parts[2]) : -1;
                if (index < 0 || index >= elements.size()) {
                    return reply(404, id, STALE_ELEMENT, "stale element reference", "No element " + parts[2]);
                }
                element = elements.get(index);
            }
            switch (method + " " + path.replaceFirst("^/element/[^/]+", "/element/{id}")) {
                case "DELETE ":
                    return ok(null);
                case "POST /element":
                    return find(document, params);
                case "POST /element/{id}/element":
                    return find(element, params);
                case "POST /element/{id}/click":
                    click(element);
                    return ok(null);
                case "POST /element/{id}/value":
                    Object text = params.containsKey("text") ? params.get("text") : String.join("", (List<String>) params.get("value"));
                    element.setAttribute("Value", element.getAttribute("Value") + text);
                    return ok(null);
                case "GET /element/{id}/size":
                    return ok(Map.of("width", number(element, "width"), "height", number(element, "height")));
                case "POST /moveto":
                    Element target = elements.get(Integer.parseInt(String.valueOf(params.get("element"))));
                    pointerX = number(target, "x") + ((Number) params.get("xoffset")).intValue();
                    pointerY = number(target, "y") + ((Number) params.get("yoffset")).intValue();
                    return ok(Map.of());
                case "POST /click":
                    Element hit = null;
                    NodeList all = document.getElementsByTagName("*");
                    for (int i = 0; i < all.getLength(); i++) {
                        Element candidate = (Element) all.item(i);
                        if (contains(candidate, pointerX, pointerY)) hit = candidate;
                    }
                    if (hit != null) click(hit);
                    return ok(Map.of());
                case "GET /clipboard":
                    return ok(clipboard == null ? Map.of("error", "The clipboard holds no text") : Map.of("clipboard", clipboard));
                case "GET /screenshot":
                    return ok(screenshot());
                default:
                    return reply(404, id, UNKNOWN_COMMAND, "unknown command", method + " " + path);
            }
        }

        private Farm.Reply ok(Object value) throws Exception {
            return reply(200, id, SUCCESS, value);
        }

        private Farm.Reply find(Node context, Map<String, Object> params) throws Exception {
            // Only the xpath strategy is accepted here, whereas WinAppDriver also finds elements
            // by name, accessibility id, class name and other strategies; a caller using one of
            // those gets invalid selector from this stub.
            if (!"xpath".equals(params.get("using"))) {
                return reply(400, id, INVALID_SELECTOR, "invalid selector", "Only xpath is supported, not " + params.get("using"));
            }
            Node found;
            try {
                found = (Node) XPathFactory.newInstance().newXPath().evaluate(String.valueOf(params.get("value")), context, XPathConstants.NODE);
            } catch (XPathExpressionException e) {
                return reply(400, id, INVALID_SELECTOR, "invalid selector", e.toString());
            }
            if (!(found instanceof Element)) {
                return reply(404, id, NO_SUCH_ELEMENT, "no such element", "No element matches " + params.get("value"));
            }
            if (!elements.contains(found)) elements.add((Element) found);
            String element = String.valueOf(elements.indexOf(found));
            return ok(Map.of("ELEMENT", element, "element-6066-11e4-a52e-4f735466cecf", element));
        }

        private void click(Element element) throws XPathExpressionException {
            String clicks = element.getAttribute("Clicks");
            element.setAttribute("Clicks", String.valueOf(clicks.isEmpty() ? 1 : Integer.parseInt(clicks) + 1));
            if (element.hasAttribute("CopyFrom")) {
                Element source = (Element) XPathFactory.newInstance().newXPath()
                        .evaluate("//*[@AutomationId='" + element.getAttribute("CopyFrom") + "']", document, XPathConstants.NODE);
                clipboard = source.getAttribute("Value");
            }
        }

        private static int number(Element element, String attribute) {
            return element.hasAttribute(attribute) ? Integer.parseInt(element.getAttribute(attribute)) : 0;
        }

        private static boolean contains(Element element, int x, int y) {
            int left = number(element, "x");
            int top = number(element, "y");
            return x >= left && x < left + number(element, "width") && y >= top && y < top + number(element, "height");
        }

        /**
         * WinAppDriver returns a capture of the real screen, whereas this stub returns a PNG that
         * Farm.drawBoxes makes from each tree element's box, sized to the root's right and bottom
         * edges.
         */
        private String screenshot() throws IOException {
            Element root = document.getDocumentElement();
            List<int[]> boxes = new ArrayList<>();
            NodeList all = document.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element box = (Element) all.item(i);
                boxes.add(new int[]{number(box, "x"), number(box, "y"), number(box, "width") - 1, number(box, "height") - 1});
            }
            return Base64.getEncoder().encodeToString(Farm.drawBoxes(number(root, "x") + number(root, "width"), number(root, "y") + number(root, "height"), boxes));
        }
    }
}
