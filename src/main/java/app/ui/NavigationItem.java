/*
 * Pairs a drawer title and id with an activity class, and decides whether a running activity
 * belongs to that entry.
 */
package app.ui;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.ProfileActivity;

public class NavigationItem {
    private String title;
    private int id;
    private Class type;

    public NavigationItem(String title, int id, Class type) {
        this.title = title;
        this.id = id;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Class getType() {
        return type;
    }

    /**
     * A ProfileActivity whose profileEnabled flag is false never matches, even when it is an
     * instance of type.
     */
    public boolean matches(BaseActivity a) {
        return (type.isInstance(a) && !((a instanceof ProfileActivity && !a.profileEnabled)));
    }
}
