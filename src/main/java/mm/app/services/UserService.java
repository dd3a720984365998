package mm.app.services;

import mm.app.components.User;
import mm.app.security.UserDAO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserService {
    static Logger LOG = LoggerFactory.getLogger(UserService.class);

    /**
     * The user with that uid, or null when there is none or it cannot be read.
     */
    public static User getUser(UserDAO dao, String uid) {
        try {
            return dao.getUser(uid);
        } catch (Exception e) {
            LOG.warn("Can not read user " + uid, e);
            return null;
        }
    }
}
