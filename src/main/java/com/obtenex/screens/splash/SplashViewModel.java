/*
 * Keeps splash-screen state: one LiveData for whether the core finished initializing and one for
 * the user's auth status, plus presenter objects created along with the view model.
 */
package com.obtenex.screens.splash;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obtenex.core.ContactsPresenter;
import com.obtenex.core.CorePresenter;
import com.obtenex.core.UserPresenter;
import com.obtenex.core.constants.UserAuthStatus;
import com.obtenex.screens.BaseViewModel;
import com.obtenex.screens.SingleLiveEvent;

public class SplashViewModel extends BaseViewModel {

  /**
   * Backed by SingleLiveEvent but typed as MutableLiveData so this class can set values, while the
   * package-private getters hand observers only the read-only LiveData.
   */
  private final MutableLiveData<Boolean> coreInitData = new SingleLiveEvent<>();
  private final MutableLiveData<UserAuthStatus> userAuthStatusData = new SingleLiveEvent<>();

  private CorePresenter corePresenter;
  private UserPresenter userPresenter;
  private ContactsPresenter contactsPresenter;

  public SplashViewModel () {
    corePresenter = new CorePresenter();
    userPresenter = new UserPresenter();
    contactsPresenter = new ContactsPresenter();
  }

  LiveData<Boolean> getCoreInitData () {
    return coreInitData;
  }

  LiveData<UserAuthStatus> getUserAuthStatusData () {
    return userAuthStatusData;
  }

  void initializeCore () {
  }
}
