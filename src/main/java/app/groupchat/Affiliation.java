/*
 * Defines named affiliation values that are compared only by their string name. There are five
 * shared constants and a lookup that maps a name back to its constant. equals, hashCode and
 * toString all use only the name, so a separately built instance with the same name can stand in
 * for the constant.
 */
package app.groupchat;

public class Affiliation {

    private String name;

    public static final Affiliation OWNER = new Affiliation("owner");
    public static final Affiliation ADMIN = new Affiliation("admin");
    public static final Affiliation MEMBER = new Affiliation("member");
    public static final Affiliation NONE = new Affiliation("none");
    public static final Affiliation OUTCAST = new Affiliation("outcast");


    public Affiliation(String name) {
        this.name = name;
    }

    /**
     * Returns the shared constant whose name matches exactly, case included. An unknown name or
     * null yields null, since equals on a constant's name string is false for null.
     */
    public static Affiliation fromName(String name) {
        if (OUTCAST.name.equals(name)) {
            return OUTCAST;
        }
        else if (NONE.name.equals(name)) {
            return NONE;
        }
        else if(MEMBER.name.equals(name)) {
            return MEMBER;
        }
        else if(ADMIN.name.equals(name)) {
            return ADMIN;
        }
        else if(OWNER.name.equals(name)) {
            return OWNER;
        }
        return null;
    }
    @Override
    public boolean equals(Object comparedObject) {
        if (comparedObject == null) {
            return false;
        }
        if (!(comparedObject instanceof Affiliation)) {
            return false;
        }

        return name.equals(((Affiliation) comparedObject).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
