/*
 * Common result contract for REST and SOAP calls: raw body, typed mapping and status assertions.
 */
package cz.melranor.pn5.remote.rest;

import org.assertj.core.api.ObjectAssert;

public interface Response {

    String getBody();

    <RESULT> RESULT as(Class<RESULT> resultType);

    Response assertStatus(int status);

    <RESULT> ObjectAssert<RESULT> assertThatResponse(Class<RESULT> resultType);
}
