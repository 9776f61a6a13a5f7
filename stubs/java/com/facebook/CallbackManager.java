/* Stand-in for the Facebook login SDK, a sign-in service that cannot be reached here: a plain stand-in that lets the code run; every login ends in an error and nobody is signed in. */
package com.facebook;

import android.content.Intent;

/** Takes the results of the sign-in screens; none is ever started here, so no result is ours. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
