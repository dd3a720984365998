/*
 * Spring controller with no handler methods; it holds only a static logger.
 */
package mm.servlets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

@Controller
public class API {

	static Logger LOG = LoggerFactory.getLogger(API.class);

}
