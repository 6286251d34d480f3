package com.obtenex.settings.security;

import com.pelravex.core.KryptCoreService;

/**
 * Host of the PIN screens: gives the core's PIN rules and keeps the pending PIN action
 * (1 turn off, 2 set, 4 change) between the security screen and the PIN change screen.
 */
public interface IPin {
    KryptCoreService getPinCore();

    void setPinAction(int action);

    int getPinAction();
}
