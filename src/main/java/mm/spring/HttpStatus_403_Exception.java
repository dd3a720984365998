/*
 * Thrown from handlers to make Spring answer with HTTP 403 Forbidden.
 */
package mm.spring;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public final class HttpStatus_403_Exception extends RuntimeException {
}
