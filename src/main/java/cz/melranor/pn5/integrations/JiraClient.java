/*
 * Wraps a Jersey client bound to the configured jira.server root, adding a Basic Authorization
 * header to every request, plus optional payload logging and an optional custom truststore. The
 * constructor builds the client and then at once fetches the field list, so that getCustomFieldId
 * can later resolve custom schema type keys from memory; if that fetch fails, the failure is only
 * logged. Issue reads send a GET and map status 200 to the requested type; every other status
 * throws. transitionIssue resolves each named transition to an id with a GET before POSTing it,
 * and stops at the first 2xx response.
 */
package cz.melranor.pn5.integrations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.config.ConfigHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.stream.Collectors;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;

import org.glassfish.jersey.SslConfigurator;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJsonProvider;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraClient {

    private static final Logger LOG = LoggerFactory.getLogger(JiraClient.class);
    
    /**
     * Paths are relative to the jira.server target; %s takes an issue key or numeric id.
     */
    private static final String ISSUE_DETAIL_URL_TEMPLATE = "rest/api/2/issue/%s";
    private static final String ISSUE_TRANSITIONS_URL_TEMPLATE = "rest/api/2/issue/%s/transitions";
    private static final String FIELD_TYPES_URL_TEMPLATE = "rest/api/2/field";
    /**
     * The names are not trimmed, so "Start, Done" looks up "Start" and " Done", and the second
     * must match a transition name exactly, leading space included.
     */
    public static final String TRANSITIONS_DELIMITER = ",";

    /**
     * Root target for jira.server; every request resolves its path against it and passes through
     * the Authorization filter.
     */
    private final WebTarget target;
    /**
     * Maps a custom schema type key to its field. Filled once in the constructor; stays empty when
     * that lookup fails, so every custom field id then reads as null.
     */
    private Map<String, FieldType> customFieldType = Map.of();
    /**
     * Read here and again on every request, because getAuthHeader looks the credentials up each
     * time.
     */
    private final Config config;

    public JiraClient(Config config) {
        this.config = config;

        ClientConfig clientConfig = new ClientConfig()
            .register(JacksonFeature.class)
            .register(JacksonJsonProvider.class)
            .register(MultiPartFeature.class)
            .register((ClientRequestFilter) requestContext -> requestContext.getHeaders().add("Authorization", getAuthHeader()));

        // Boolean.parseBoolean is false for a missing key or any value other than "true" in any
        // letter case, so logging is off by default.
        if(Boolean.parseBoolean(config.get("jira.log.enable"))) {
            // Request and response bodies go to the java.util.logging logger "JiraClientLogger" at
            // INFO, each capped at 1048576 bytes (1 MiB).
            clientConfig.register(new LoggingFeature(LogManager.getLogManager().getLogger("JiraClientLogger"),
                Level.INFO,
                LoggingFeature.Verbosity.PAYLOAD_ANY,
                1048576));
        }

        ClientBuilder builder = ClientBuilder.newBuilder()
            .withConfig(clientConfig)
            .sslContext(SslConfigurator.newInstance().createSSLContext());

        String path = config.get("jira.truststore.path");
        String password = config.get("jira.truststore.password");

        try {
            if (path != null) {
                // A truststore without a password is loaded with an empty char array.
                password = password != null ? password : "";

                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                InputStream is;
                // An existing filesystem path takes precedence; otherwise the value is treated as
                // a classpath resource name.
                if (Files.exists(Paths.get(path))) {
                    is = new FileInputStream(path);
                } else {
                    is = getClass().getClassLoader().getResourceAsStream(path);
                }

                trustStore.load(is, password.toCharArray());
                builder.trustStore(trustStore);
            }
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            // Loading errors are only logged, and the client is still built with the truststore
            // left unset, so construction goes on.
            LOG.warn("Failed to load custom truststore in the JIRA client", e);
        }


        // Built only after the truststore step, so any loaded truststore is part of the client.
        this.target = builder
                .build()
                .target(ConfigHelper.getOrThrow(config, "jira.server"));

        // Retrieves custom fields upon creation to identify and map field Ids
        try {
            // Needs target to be assigned first. Any exception, connection errors included, leaves
            // the map empty instead of failing construction.
            customFieldType = getCustomFields();
        } catch (Exception e) {
            LOG.error("Connection to JIRA failed, see below:", e);
        }
    }

    /**
     * Lets callers reach other Jira endpoints; their requests still carry the Authorization
     * header.
     */
    public WebTarget target() {
        return target;
    }


    /** Fetching jira tickets */

    public Ticket fetchJiraTicketByKey(String keyOrId) {
        // Maps the issue to Ticket, which keeps only id and key; a 404 throws NotFoundException.
        return fetchJiraTicketByKey(keyOrId, Ticket.class);
    }

    /*************************************
     *                Issues
     ************************************/

    /**
     * Transitions a jira issue using any of the given comma-separated transitions.
     * The transitions are tried in order until one returns a status code of
     * successful type, i.e. 2xx
     * @param testCaseKey Jira issue number/Key
     * @param transitionsName comma-separated transition names
     * @return true if one of the transitions succeeded
     */
    public boolean transitionIssue(final String testCaseKey, final String transitionsName) {
        LOG.trace("Trying to transition an issue {} using transition {}",
                testCaseKey,
                transitionsName);
        // The stream is lazy, so each name is resolved and posted only after the previous one
        // failed, and findFirst stops at the first success. For example, with "Start,Done", if
        // Start gets a 400 and Done a 204, there are two GETs and two POSTs and the result is
        // true. A name with no matching id yields false without any POST.
        final Optional<Boolean> status = Arrays.stream(transitionsName.split(TRANSITIONS_DELIMITER))
                .map(transition -> getTransitionId(testCaseKey, transition))
                .map(transitionId -> transitionId.map(id -> {
                    String resourceUrl = String.format(ISSUE_TRANSITIONS_URL_TEMPLATE, testCaseKey);
                    LOG.trace("POSTing to URL: {}", resourceUrl);
                    Response response = target.path(resourceUrl)
                            .request()
                            .buildPost(Entity.json(new TransitionIssue(new Transition(id))))
                            .invoke();
                    LOG.trace("Got response, status code: {}", response.getStatus());
                    LOG.trace("Response: {}", response);
                    response.close();
                    // Integer division maps every 2xx to 2, for example 204 / 100 = 2, while 302 /
                    // 100 = 3.
                    return (response.getStatus() / 100) == 2;
                }).orElse(false))
                .filter( r -> r)
                .findFirst();
        // Empty when no transition matched or no POST succeeded.
        return status.orElse(false);
    }

    /**
     * Lists the transitions the issue currently offers. Matching is exact and case-sensitive, and
     * the first match wins. A body without a transitions array yields an empty result.
     */
    public Optional<String> getTransitionId(final String testCaseKey,
                                            final String transitionName) {
        final Response response = target.path(String.format(ISSUE_TRANSITIONS_URL_TEMPLATE, testCaseKey))
                .queryParam("expand", "transitions.fields")
                .request().buildGet().invoke();
        final Transition[] transitions = response.readEntity(Transitions.class).transitions;
        if (transitions != null) {
            return Arrays.stream(transitions)
                    .filter(t -> transitionName.equals(t.name))
                    .map(t -> t.id)
                    .findFirst();
        } else {
            return Optional.empty();
        }
    }

    /**
     * Fetches the JIRA ticket with the given key and maps it to the given type.
     *
     */
    public <T> T fetchJiraTicketByKey(String key, Class<T> clazz) {
        // Only 200 yields a value. 404 throws NotFoundException, every other status
        // IllegalStateException.
        Response r = target.path(String.format(ISSUE_DETAIL_URL_TEMPLATE, key))
                .request().buildGet().invoke();

        switch (r.getStatus()) {
            case 200:
                return r.readEntity(clazz);
            case 404:
                r.close();
                // Unlike fetchJiraTicketById, a 404 here throws NotFoundException, which callers
                // can catch separately.
                throw new NotFoundException("Cannot fetch Jira ticket by key [" + key + "]. " +
                        "Things you should check: 1) that ticket exists, 2) that you have rights to view it and " +
                        "3) that you correctly configured credentials for Jira Client");
            default:
                r.close();
                throw new IllegalStateException("Jira server returned unexpected status code: " + r.getStatus());
        }
    }


    /**
     * Same request as fetchJiraTicketByKey, but here a 404 also throws IllegalStateException, not
     * NotFoundException.
     */
    public <T> T fetchJiraTicketById(Integer id, Class<T> clazz) {
        Response r = target.path(String.format(ISSUE_DETAIL_URL_TEMPLATE, id.toString())).request().buildGet().invoke();

        switch (r.getStatus()) {
            case 200:
                return r.readEntity(clazz);
            case 404:
                r.close();
                throw new IllegalStateException("Cannot fetch Jira ticket by id [" + id + "]. " +
                        "Things you should check: 1) that ticket exists, 2) that you have rights to view it and "
                        + "3) that you correctly configured credentials for Jira Client");
            default:
                r.close();
                throw new IllegalStateException("Jira server returned unexpected status code: " + r.getStatus());
        }
    }

    /**
     * The path may name any resource under jira.server, not only issues; status handling matches
     * the id variant.
     */
    public <T> T fetchJiraTicketsByPath(String path, Class<T> type) {
        Response r = target.path(path).request().buildGet().invoke();

        switch (r.getStatus()) {
            case 200:
                return r.readEntity(type);
            case 404:
                r.close();
                throw new IllegalStateException("Got a 404 response when fetching JIRA tickets on following path: " + path);
            default:
                r.close();
                throw new IllegalStateException("Jira server returned unexpected status code: " + r.getStatus());
        }
    }

    private InputStream getInputStream(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    public String getUrl() {
        return ConfigHelper.getOrThrow(config, "jira.server");
    }

    public String getAuthHeader() {
        String username = ConfigHelper.getOrThrow(config, "jira.username");
        String password = ConfigHelper.getOrThrow(config, "jira.password");

        // Standard Basic scheme: Base64 of "username:password". For example, "u" and "p" give
        // "u:p", which encodes to "Basic dTpw".
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
    }

    /**
     * Fields without a custom schema key are dropped; if two fields share a key, the merge
     * function keeps the first one listed.
     */
    private Map<String, FieldType> getCustomFields() {
        return Arrays.stream(target.path(FIELD_TYPES_URL_TEMPLATE)
                .request().get(FieldType[].class))
                .filter(fieldType -> fieldType.customTypeKey != null)
                .collect(Collectors.toMap(fieldType -> fieldType.customTypeKey, fieldType -> fieldType, (left, right) -> left));
    }

    /**
     * Get Jira generated IDs of custom fields.
     * @param schemaTypeKey custom schema type key of the field
     * @return the field id, or null if no such custom field exists
     */
    public String getCustomFieldId(String schemaTypeKey) {
        // An empty map, left when the constructor's field fetch failed, makes every lookup return
        // null.
        FieldType fieldType = customFieldType.get(schemaTypeKey);
        if (fieldType != null) {
            return fieldType.id;
        }
        return null;
    }

    // Jira transition json short definition

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Transitions {
        /**
         * Filled from the "transitions" array of the transitions GET response; unknown properties
         * are ignored.
         */
        public Transition[] transitions;
    }

    /**
     * Serves both as a GET response item, reading id and name, and inside the POST body, where
     * only id is set.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Transition {
        public Transition() {}
        public Transition(String id) {
            this.id = id;
        }
        public String id;
        public String name;
    }

    private static class Update {
    }
    /**
     * POST body for a transition: it wraps the chosen Transition, and update is never set by this
     * class.
     */
    private static class TransitionIssue {
        public TransitionIssue() {}
        public TransitionIssue(Transition t) {
            this.transition = t;
        }
        public Transition transition;
        public Update update;
    }

    // Jira custom field schema type importer/reader

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class FieldType {
        public String id;
        public String customTypeKey;

        /**
         * Jackson passes the "schema" object here; only its "custom" member becomes customTypeKey,
         * so non-custom fields keep null and getCustomFields filters them out.
         */
        public void setSchema(JsonNode schemaNode) {
            JsonNode customNode = schemaNode.get("custom");
            if (customNode != null) {
                this.customTypeKey = customNode.asText();
            }
        }
    }
}
