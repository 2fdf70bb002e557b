/*
 * Wraps a SOAP HTTP response so that tests can chain checks and map the first element inside the
 * envelope Body onto a given class. payloadAs and assertThatPayload read a Jackson XML tree, while
 * payloadXmlAs parses a namespace-aware DOM and unmarshals it with JAXB.
 */
package cz.melranor.pn5.remote.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.assertj.core.api.Assertions;
import org.assertj.core.api.ObjectAssert;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapResponse extends HttpResponse {

    /**
     * The JavaTimeModule lets java.time fields be filled, and switching off
     * FAIL_ON_UNKNOWN_PROPERTIES lets a response carry elements the target class lacks.
     */
    private static final XmlMapper MAPPER = (XmlMapper) new XmlMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public SoapResponse printRequest() {
        return (SoapResponse) super.printRequest();
    }

    @Override
    public SoapResponse printResponse() {
        super.printResponse();
        return this;
    }

    @Override
    public SoapResponse assertStatus(int status) {
        return (SoapResponse) super.assertStatus(status);
    }

    @Override
    public SoapResponse assertBodyIsNotEmpty() {
        return (SoapResponse) super.assertBodyIsNotEmpty();
    }

    @Override
    public SoapResponse assertPayloadContains(String needle) {
        return (SoapResponse) super.assertPayloadContains(needle);
    }

    @Override
    public SoapResponse assertHeaderReceived(String headerName) {
        return (SoapResponse) super.assertHeaderReceived(headerName);
    }

    @Override
    public SoapResponse assertHeaderContains(String headerName, String value) {
        return(SoapResponse) super.assertHeaderContains(headerName,value);
    }

    public <PoJoClass> PoJoClass payloadAs(Class<PoJoClass> poJoClass) {
        // A null payload, a root with no Body child or an empty Body each leave the Optional empty
        // and end in the IllegalStateException below, which names the target class. Otherwise the
        // first child of Body is converted.
        return Optional.ofNullable(payload).map(body -> {
            try {
                return MAPPER.readTree(body);
            } catch (JsonProcessingException e) {
                // Malformed XML gives IllegalArgumentException, not the IllegalStateException used
                // for a missing Body.
                throw new IllegalArgumentException(e);
            }
        })
                .map(root -> root.path("Body"))
                .filter(body -> body.elements().hasNext())
                .map(body -> body.elements().next())
                .map(response -> MAPPER.convertValue(response, poJoClass))
                .orElseThrow(() -> new IllegalStateException(
                        String.format("Failed to map response '%s' onto %s", payload, poJoClass.getSimpleName())));
    }

    public <PoJoClass> PoJoClass payloadXmlAs(Class<PoJoClass> poJoClass) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // getElementsByTagNameNS below matches Body by namespace URI only when namespace
            // awareness is on.
            dbf.setNamespaceAware(true);
            // SOAP messages carry no DTD; refusing it blocks external entity resolution
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(this.payload.getBytes(StandardCharsets.UTF_8)));
            String soapNamespace = "http://schemas.xmlsoap.org/soap/envelope/";
            // Only the first Body in the SOAP 1.1 envelope namespace counts, so an envelope in any
            // other namespace reaches the else branch.
            Node soapBody = doc.getDocumentElement().getElementsByTagNameNS(soapNamespace, "Body").item(0);

            if (soapBody != null && soapBody.hasChildNodes()) {
                NodeList children = soapBody.getChildNodes();
                Node responseNode = null;

                // Skips text nodes such as whitespace between tags, so for "<Body> <getX/></Body>"
                // the loop stops at index 1 on getX.
                for (int i = 0; i < children.getLength(); i++) {
                    Node node = children.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        responseNode = node;
                        break;
                    }
                }

                if (responseNode == null) {
                    throw new IllegalStateException("No suitable child element found in SOAP Body");
                }

                JAXBContext jaxbContext = JAXBContext.newInstance(poJoClass);
                Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

                // The cast throws ClassCastException if the unmarshalled object is not a poJoClass
                // instance.
                return poJoClass.cast(unmarshaller.unmarshal(responseNode));
            } else {
                throw new IllegalStateException("SOAP Body is empty or not found");
            }
        } catch (Exception e) {
            // The catch wraps everything above, including the IllegalStateExceptions thrown
            // inside, a null payload and that cast failure, with the original as cause.
            throw new RuntimeException("Failed to unmarshal payload", e);
        }
    }

    public <PoJoClass> ObjectAssert<PoJoClass> assertThatPayload(Class<PoJoClass> poJoClass) {
        // Maps through payloadAs, not payloadXmlAs, so it fails in the same ways as payloadAs.
        return Assertions.assertThat(payloadAs(poJoClass));
    }
}
