package com.obtenex;

/**
 * Progress dialog of the host activity.
 */
public interface IBaseActivity {

    void showProgressDialog(String message);

    void dismissProgressDialog();
}
