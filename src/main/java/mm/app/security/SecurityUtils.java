package mm.app.security;

import mm.application.ApplicationUser;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityUtils {

    /**
     * The ApplicationUser of the current authentication, or null when nobody is signed in.
     */
    public static ApplicationUser getLogin() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !(auth.getPrincipal() instanceof ApplicationUser)) return null;
        return (ApplicationUser) auth.getPrincipal();
    }
}
