/* Stand-in for the Facebook login SDK, a sign-in service that cannot be reached here: a plain stand-in that lets the code run; every login ends in an error and nobody is signed in. */
package com.facebook;

public class AccessToken {
}
