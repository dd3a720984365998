/*
 * Read-only view of a signed-in user's type, role, ids, name, image and language.
 */
package mm.application;

import java.io.Serializable;

public interface ApplicationUser extends Serializable {
    long serialVersionUID = 0l;
    String getType();

    String getRole();

    String getHuid();

    String getUid();

    String getName();

    String getImg();

    String getLang();
}
