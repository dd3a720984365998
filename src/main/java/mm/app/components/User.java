/*
 * Holds one users-table row as immutable strings and serves it both to the page code, as
 * ApplicationUser, and to Spring Security's sign-in, as UserDetails. UserDAO.getUser builds it
 * from the eight columns in constructor order, and loadUserByUsername hands it to the
 * authentication, whose principal SecurityUtils.getLogin later reads back. The four account-state
 * checks each return true, so no user is ever reported expired, locked or disabled.
 */
package mm.app.components;

import java.util.Collection;
import java.util.Collections;

import mm.application.ApplicationUser;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A row of the users table. It is both the ApplicationUser of the pages and the UserDetails of the
 * sign-in, its uid being the user name.
 */
public class User implements ApplicationUser, UserDetails {
    /**
     * UserDetails extends Serializable; a fixed id keeps serialized instances readable after
     * compatible recompiles.
     */
    private static final long serialVersionUID = 1L;

    private final String type;
    private final String role;
    private final String huid;
    private final String uid;
    private final String name;
    private final String img;
    private final String lang;
    private final String password;

    /**
     * The argument order matches UserDAO.COLUMNS (type, role, huid, uid, name, img, lang,
     * password). All are strings, so a swap compiles and silently misplaces values.
     */
    public User(String type, String role, String huid, String uid, String name, String img, String lang, String password) {
        this.type = type;
        this.role = role;
        this.huid = huid;
        this.uid = uid;
        this.name = name;
        this.img = img;
        this.lang = lang;
        this.password = password;
    }

    public String getType() { return type; }

    public String getRole() { return role; }

    public String getHuid() { return huid; }

    public String getUid() { return uid; }

    public String getName() { return name; }

    public String getImg() { return img; }

    public String getLang() { return lang; }

    public String getPassword() { return password; }

    /**
     * Spring's user name is the uid, the same key loadUserByUsername looks up, so the two must
     * stay on the same field.
     */
    public String getUsername() { return uid; }

    /**
     * The role is the one authority; a user with no role has none.
     */
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // The role string is used verbatim with no prefix added, so "ROLE_USER" yields exactly one
        // authority "ROLE_USER".
        if (role == null) return Collections.<GrantedAuthority>emptyList();
        return Collections.singletonList(new SimpleGrantedAuthority(role));
    }

    public boolean isAccountNonExpired() { return true; }

    public boolean isAccountNonLocked() { return true; }

    public boolean isCredentialsNonExpired() { return true; }

    public boolean isEnabled() { return true; }

    /**
     * Only uid and name are printed, which keeps the password out of logs.
     */
    public String toString() {
        return uid + ":" + name;
    }
}
