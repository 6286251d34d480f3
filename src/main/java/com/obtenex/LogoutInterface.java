/*
 * Declares the single call that asks a screen to exit the app.
 */
package com.obtenex;

public interface LogoutInterface {

    void exitFromApp();
}
