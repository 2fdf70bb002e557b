/*
 * Unlike Appium, it honours only the xpath and -android uiautomator locator strategies and answers
 * other strategies with 400 invalid argument. UiScrollable only marks its target displayed instead
 * of scrolling. Key action sources are skipped. Stopping a screen recording returns the base64
 * screenshot taken when recording started, not a video.
 */
package farm;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for an Appium server driving an Android device. A session whose platformName is
 * Android gets a device showing the screen file that its appium:app capability names (a resource
 * on the test classpath): a UiAutomator-like hierarchy whose element names are the widget classes,
 * with the attributes resource-id, text, content-desc, bounds ("[x1,y1][x2,y2]"), displayed,
 * checkable, checked and the like. The session's copy of the screen holds its state: typed text
 * goes into text, a click toggles checked on a checkable element and counts in the stand-in's own
 * attribute clicks, and UiScrollable shows the element it scrolls to. Elements are found by the
 * strategies RemoteMobileAgent sends: xpath and -android uiautomator (UiSelector attribute methods,
 * instance, childSelector, and UiScrollable...scrollIntoView). The page source is the screen, the
 * screenshot draws the shown elements, and the screen recording keeps the screen shown when it
 * started.
 */
class AndroidSessions {

    private static final String ELEMENT = "element-6066-11e4-a52e-4f735466cecf";

    private static final Map<String, String> SELECTOR_ATTRIBUTES = Map.ofEntries(
            Map.entry("text", "text"), Map.entry("description", "content-desc"), Map.entry("className", "class"),
            Map.entry("resourceId", "resource-id"), Map.entry("packageName", "package"), Map.entry("index", "index"),
            Map.entry("checkable", "checkable"), Map.entry("checked", "checked"), Map.entry("clickable", "clickable"),
            Map.entry("enabled", "enabled"), Map.entry("focusable", "focusable"), Map.entry("focused", "focused"),
            Map.entry("longClickable", "long-clickable"), Map.entry("scrollable", "scrollable"),
            Map.entry("selected", "selected"));

    private static final Pattern ELEMENT_PATH = Pattern.compile("/element/([^/]+)(/.*)?");

    static void register() {
        Farm.sessionType(AndroidSessions::open);
    }

    private static Map.Entry<Farm.Reply, Farm.Backend> open(Map<String, Object> capabilities, byte[] body) throws Exception {
        if (!"android".equalsIgnoreCase(String.valueOf(capabilities.get("platformName")))) return null;
        Object app = capabilities.get("appium:app");
        InputStream screen = app == null ? null : AndroidSessions.class.getResourceAsStream("/" + app);
        if (screen == null) throw new Farm.FarmError(500, "session not created", "No screen file " + app);
        Device device = new Device(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(screen));
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("sessionId", device.id);
        value.put("capabilities", capabilities);
        return new AbstractMap.SimpleEntry<>(Farm.Reply.value(value), device);
    }

    private static final class Device implements Farm.Backend {
        final String id = UUID.randomUUID().toString();
        final Document screen;
        final Map<String, Element> elements = new ConcurrentHashMap<>();
        final Map<Element, String> ids = new IdentityHashMap<>();
        String recording;

        Device(Document screen) {
            this.screen = screen;
        }

        @Override
        public synchronized Farm.Reply handle(String method, String path, byte[] body) throws Exception {
            Map<String, Object> params = body.length == 0 ? Map.of() : Farm.JSON.readValue(body, Map.class);
            String call = method + " " + path;
            Matcher element = ELEMENT_PATH.matcher(path);
            if (element.matches()) {
                Element e = elements.get(element.group(1));
                if (e == null) throw new Farm.FarmError(404, "stale element reference", element.group(1));
                return Farm.Reply.value(elementCommand(e, method + " " + (element.group(2) == null ? "" : element.group(2)), params));
            }
            switch (call) {
                case "DELETE ":
                    return Farm.Reply.value(null);
                case "POST /element":
                    return Farm.Reply.value(reference(find(screen.getDocumentElement(), params, true).get(0)));
                case "POST /elements":
                    return Farm.Reply.value(find(screen.getDocumentElement(), params, false).stream().map(this::reference).toList());
                case "POST /actions":
                    perform(params);
                    return Farm.Reply.value(null);
                case "GET /source":
                    return Farm.Reply.value(source());
                case "GET /screenshot":
                    return Farm.Reply.value(Base64.getEncoder().encodeToString(screenshot()));
                case "POST /appium/start_recording_screen":
                    recording = Base64.getEncoder().encodeToString(screenshot());
                    return Farm.Reply.value(null);
                case "POST /appium/stop_recording_screen":
                    String video = recording == null ? "" : recording;
                    recording = null;
                    return Farm.Reply.value(video);
                default:
                    throw new Farm.FarmError(404, "unknown command", call);
            }
        }

        private Object elementCommand(Element e, String call, Map<String, Object> params) throws Exception {
            if (call.startsWith("GET /attribute/")) return attribute(e, call.substring("GET /attribute/".length()));
            switch (call) {
                case "POST /element":
                    return reference(find(e, params, true).get(0));
                case "POST /elements":
                    return find(e, params, false).stream().map(this::reference).toList();
                case "GET /text":
                    return attribute(e, "text");
                case "GET /name":
                    return attribute(e, "class");
                case "GET /displayed":
                case "GET /enabled":
                case "GET /selected":
                    return Boolean.valueOf(attribute(e, call.substring(5)));
                case "GET /rect":
                    int[] r = bounds(e);
                    return Map.of("x", r[0], "y", r[1], "width", r[2] - r[0], "height", r[3] - r[1]);
                case "POST /click":
                    click(e);
                    return null;
                case "POST /clear":
                    e.setAttribute("text", "");
                    return null;
                case "POST /value":
                    e.setAttribute("text", attribute(e, "text") + Farm.text(params, "text"));
                    return null;
                default:
                    throw new Farm.FarmError(404, "unknown command", call);
            }
        }

        private Map<String, String> reference(Element e) {
            return Map.of(ELEMENT, ids.computeIfAbsent(e, k -> {
                String elementId = UUID.randomUUID().toString();
                elements.put(elementId, k);
                return elementId;
            }));
        }

        private List<Element> find(Element scope, Map<String, Object> params, boolean one) throws Exception {
            String using = Farm.text(params, "using");
            String value = Farm.text(params, "value");
            List<Element> found = new ArrayList<>();
            switch (using) {
                case "xpath":
                    NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(value, scope, XPathConstants.NODESET);
                    for (int i = 0; i < nodes.getLength(); i++) {
                        if (nodes.item(i) instanceof Element) found.add((Element) nodes.item(i));
                    }
                    break;
                case "-android uiautomator":
                    found = uiAutomator(new Command(value).parse(), scope);
                    break;
                default:
                    throw new Farm.FarmError(400, "invalid argument", "Unsupported locator strategy " + using);
            }
            if (one && found.isEmpty()) throw new Farm.FarmError(404, "no such element", using + " " + value);
            return found;
        }

        /**
         * A UiSelector gives the elements under scope it matches; a UiScrollable scrolls its
         * item into view (shows it) and gives that item.
         */
        @SuppressWarnings("unchecked")
        private List<Element> uiAutomator(List<Object[]> chain, Element scope) {
            if (chain.get(0)[0].equals("UiScrollable")) {
                List<Element> items = new ArrayList<>();
                for (Element container : uiAutomator((List<Object[]>) chain.get(0)[1], scope)) {
                    for (Object[] call : chain.subList(1, chain.size())) {
                        if (call[0].equals("scrollIntoView")) items.addAll(uiAutomator((List<Object[]>) call[1], container));
                    }
                }
                items.forEach(item -> item.setAttribute("displayed", "true"));
                return items.isEmpty() ? items : items.subList(0, 1);
            }
            List<Element> found = descendants(scope);
            for (Object[] call : chain.subList(1, chain.size())) {
                String name = (String) call[0];
                if (name.equals("instance")) {
                    int instance = Integer.parseInt((String) call[1]);
                    found = instance < found.size() ? List.of(found.get(instance)) : List.of();
                } else if (name.equals("childSelector")) {
                    found = found.stream().flatMap(e -> uiAutomator((List<Object[]>) call[1], e).stream()).distinct().toList();
                } else {
                    found = found.stream().filter(e -> matches(e, name, (String) call[1])).toList();
                }
            }
            return found;
        }

        private boolean matches(Element e, String method, String expected) {
            for (String test : List.of("Contains", "Matches", "StartsWith", "")) {
                String attribute = method.endsWith(test) ? SELECTOR_ATTRIBUTES.get(method.substring(0, method.length() - test.length())) : null;
                if (attribute != null) {
                    String actual = String.valueOf(attribute(e, attribute));
                    return test.equals("Contains") ? actual.contains(expected)
                            : test.equals("Matches") ? actual.matches(expected)
                            : test.equals("StartsWith") ? actual.startsWith(expected)
                            : actual.equals(expected);
                }
            }
            throw new Farm.FarmError(400, "invalid selector", "Unsupported UiSelector method " + method);
        }

        private void perform(Map<String, Object> params) {
            for (Map<String, Object> source : (List<Map<String, Object>>) params.get("actions")) {
                if (!"pointer".equals(source.get("type"))) continue;
                int x = 0;
                int y = 0;
                boolean down = false;
                for (Map<String, Object> action : (List<Map<String, Object>>) source.get("actions")) {
                    switch ((String) action.get("type")) {
                        case "pointerMove":
                            int dx = ((Number) action.getOrDefault("x", 0)).intValue();
                            int dy = ((Number) action.getOrDefault("y", 0)).intValue();
                            Object origin = action.get("origin");
                            if (origin instanceof Map) {
                                int[] r = bounds(elements.get((String) ((Map<?, ?>) origin).get(ELEMENT)));
                                x = (r[0] + r[2]) / 2 + dx;
                                y = (r[1] + r[3]) / 2 + dy;
                            } else if ("pointer".equals(origin)) {
                                x += dx;
                                y += dy;
                            } else {
                                x = dx;
                                y = dy;
                            }
                            break;
                        case "pointerDown":
                            down = true;
                            break;
                        case "pointerUp":
                            // Only a pointerUp that follows a pointerDown acts, as one click on
                            // the top displayed element at that point; pauses and durations are
                            // ignored, and a point with no displayed element gives 400 move target
                            // out of bounds, unlike Appium, which taps the point anyway.
                            if (down) click(hit(x, y));
                            down = false;
                            break;
                        default:
                    }
                }
            }
        }

        /**
         * The last shown element in document order (the one drawn on top) whose bounds hold the point.
         */
        private Element hit(int x, int y) {
            Element top = null;
            for (Element e : descendants(screen.getDocumentElement())) {
                int[] r = bounds(e);
                if (Boolean.parseBoolean(attribute(e, "displayed")) && x >= r[0] && x < r[2] && y >= r[1] && y < r[3]) top = e;
            }
            if (top == null) throw new Farm.FarmError(400, "move target out of bounds", x + "," + y);
            return top;
        }

        private void click(Element e) {
            e.setAttribute("clicks", String.valueOf(Integer.parseInt(e.getAttribute("clicks").isEmpty() ? "0" : e.getAttribute("clicks")) + 1));
            if (Boolean.parseBoolean(attribute(e, "checkable"))) {
                e.setAttribute("checked", String.valueOf(!Boolean.parseBoolean(attribute(e, "checked"))));
            }
        }

        private String source() throws Exception {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(screen), new StreamResult(out));
            return out.toString();
        }

        private byte[] screenshot() throws IOException {
            int[] screenBounds = bounds(screen.getDocumentElement());
            List<int[]> boxes = new ArrayList<>();
            for (Element e : descendants(screen.getDocumentElement())) {
                int[] r = bounds(e);
                if (Boolean.parseBoolean(attribute(e, "displayed"))) boxes.add(new int[]{r[0], r[1], r[2] - r[0], r[3] - r[1]});
            }
            return Farm.drawBoxes(screenBounds[2], screenBounds[3], boxes);
        }
    }

    private static List<Element> descendants(Element scope) {
        List<Element> all = new ArrayList<>();
        NodeList nodes = scope.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) all.add((Element) nodes.item(i));
        return all;
    }

    /**
     * An attribute as the device reports it: class is the element name, displayed and enabled
     * default to true, the other flags to false, and an absent text is empty.
     */
    private static String attribute(Element e, String name) {
        if (e.hasAttribute(name)) return e.getAttribute(name);
        switch (name) {
            case "class":
                return e.getTagName();
            case "displayed":
            case "enabled":
                return "true";
            case "text":
                return "";
            default:
                return SELECTOR_ATTRIBUTES.containsValue(name) && !name.equals("index") ? "false" : null;
        }
    }

    /**
     * [x1, y1, x2, y2] from bounds "[x1,y1][x2,y2]", zeros when absent.
     */
    private static int[] bounds(Element e) {
        Matcher m = Pattern.compile("\\[(\\d+),(\\d+)]\\[(\\d+),(\\d+)]").matcher(e.getAttribute("bounds"));
        if (!m.matches()) return new int[4];
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))};
    }

    /**
     * A UiAutomator command, "new UiSelector().text("a").childSelector(new UiSelector()...)": a list
     * of [name, argument] with the created type first; an argument is a literal's text or a nested
     * command.
     */
    private static final class Command {
        private final String text;
        private int at;

        Command(String text) {
            this.text = text;
        }

        List<Object[]> parse() {
            try {
                List<Object[]> chain = new ArrayList<>();
                take("new");
                chain.add(call());
                while (peek('.')) {
                    take(".");
                    chain.add(call());
                }
                return chain;
            } catch (RuntimeException e) {
                if (e instanceof Farm.FarmError) throw e;
                throw new Farm.FarmError(400, "invalid selector", text);
            }
        }

        private Object[] call() {
            String name = word();
            take("(");
            Object argument = peek(')') ? null : argument();
            take(")");
            return new Object[]{name, argument};
        }

        private Object argument() {
            if (peek('"')) {
                int end = text.indexOf('"', at + 1);
                String literal = text.substring(at + 1, end);
                at = end + 1;
                return literal;
            }
            if (text.startsWith("new", at)) return parse();
            return word();
        }

        private String word() {
            peek(' ');
            int start = at;
            while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '_')) at++;
            if (start == at) throw new Farm.FarmError(400, "invalid selector", text);
            return text.substring(start, at);
        }

        private boolean peek(char c) {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
            return at < text.length() && text.charAt(at) == c;
        }

        private void take(String token) {
            peek(token.charAt(0));
            if (!text.startsWith(token, at)) throw new Farm.FarmError(400, "invalid selector", text);
            at += token.length();
        }
    }
}
