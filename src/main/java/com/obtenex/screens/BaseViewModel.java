package com.obtenex.screens;

import androidx.lifecycle.ViewModel;

/**
 * Base view model class.
 */
public class BaseViewModel extends ViewModel {
}
