/*
 * Thrown from handlers to make Spring answer with HTTP 404 Not Found.
 */
package mm.spring;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public final class HttpStatus_404_Exception extends RuntimeException {
}
