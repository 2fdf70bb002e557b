/*
 * Defines a fluent contract for building one emulator rule and sending it. Each prepare method
 * picks a protocol, with an optional rule name, and returns a stage type. Each stage method
 * returns the next stage, so only calls that fit at that point are offered. A chain runs from
 * request matching (path, body, headers, single fields or captures) through the reply to reply
 * options, and ends with send, which returns the remote response. HTTP GET rules start at the
 * body-template stage.
 */
package cz.melranor.pn5.remote.emulator;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.SessionManager;

import org.openqa.selenium.remote.Response;

public interface EmulatorApplication extends CoreAccessor, SessionManager<EmulatorApplication> {

    WithProtocol prepareJsonRule();
    WithProtocol prepareXmlRule();
    WithProtocol prepareHttpFormRule();
    WithBodyTemplate prepareHttpGetRule();

    WithProtocol prepareJsonRule(String ruleName);
    WithProtocol prepareXmlRule(String ruleName);
    WithProtocol prepareHttpFormRule(String ruleName);
    WithBodyTemplate prepareHttpGetRule(String ruleName);

    interface WithProtocol {

        WithBodyTemplate whenPathMatches(String path);

        WithBodyTemplate whenBodyMatches(String template);

        Field whenRequestField(String field);

        /**
         * Capture field with specified name, use placeholder #{fieldName} in reply template to use captured value in the reply.
         * @param field name of the path in the request
         * @return fluent API
         */
        Captor capturingRequestField(String field);
    }

    interface WithBodyTemplate extends WithProtocol {

        @Override
        WithBodyTemplate whenPathMatches(String path);

        WithBodyTemplate whenHeadersContain(String key, String value);

        WithReply reply(String template);

        WithReply replyWithFile(String path);
    }

    interface Field {
        WithBodyTemplate hasValue(String value);
        WithBodyTemplate hasValue(int value);
        WithBodyTemplate hasValue(float value);
        WithBodyTemplate hasValue(boolean value);
    }

    interface Captor {
        WithBodyTemplate into(String name);
    }

    /**
     * Options apply to the reply already given; send is the only method here that does not return
     * a stage, so it ends the chain.
     */
    interface WithReply {

        WithReply asSignedSOAP(String certPath, String pkeyPath);

        WithReply withStatus(int status);

        WithReply afterWaitingFor(int milliseconds);

        Response send();
    }

}
