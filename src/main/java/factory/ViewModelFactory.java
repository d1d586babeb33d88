/*
 * A ViewModelProvider.Factory that returns a new StoreViewModel for every request, whatever the
 * type or the requested class; the cast is unchecked.
 */
package factory;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.viewmodel.StoreViewModel;

/**
 * Makes the view models a ViewModelProvider asks for: 1 a StoreViewModel.
 */
public final class ViewModelFactory implements ViewModelProvider.Factory {
    public final int type;

    public ViewModelFactory(int type) {
        this.type = type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T) new StoreViewModel();
    }
}
