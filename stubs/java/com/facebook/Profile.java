/* Stand-in for the Facebook login SDK, a sign-in service that cannot be reached here: a plain stand-in that lets the code run; every login ends in an error and nobody is signed in. */
package com.facebook;

public class Profile {
    private String name;

    /** Nobody is signed in here, so there is no current profile. */
    public static Profile getCurrentProfile() {
        return null;
    }

    public String getName() {
        return name;
    }
}
