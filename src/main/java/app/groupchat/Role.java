/*
 * Defines named participant roles that are compared only by their string name, with four shared
 * constants and fromName to look a constant up.
 */
package app.groupchat;

public class Role {

    public static final Role NONE = new Role("none");
    public static final Role VISITOR = new Role("vistor");
    public static final Role PARTICIPANT = new Role("participant");
    public static final Role MODERATOR = new Role("moderator");
    private String name;

    public Role (String name) {
        this.name = name;
    }

    /**
     * Returns the matching shared constant by exact string comparison against each constant's
     * stored name, or null for null or any other string.
     */
    public static Role fromName(String name) {
        if (NONE.name.equals(name)) {
            return NONE;
        }
        else if (VISITOR.name.equals(name)) {
            return VISITOR;
        }
        else if (PARTICIPANT.name.equals(name)) {
            return PARTICIPANT;
        }
        else if(MODERATOR.name.equals(name)) {
            return MODERATOR;
        }
        return null;
    }

    @Override
    public boolean equals(Object comparedObject) {
        if (comparedObject == null) {
            return false;
        }
        if (!(comparedObject instanceof Role)) {
            return false;
        }

        // Compares by name only, so new Role("moderator") equals MODERATOR and has the same
        // hashCode.
        return name.equals(((Role) comparedObject).name);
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
