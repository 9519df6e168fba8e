// Stand-in for Firebase Authentication's com.google.firebase.auth.AuthResult: the result of a
// successful sign-in. The project reads nothing from it.
package com.google.firebase.auth;

public final class AuthResult
{
    AuthResult()
    {
    }
}
