/*
 * Keeps a TagStore for the ViewModel's lifetime and empties it when the ViewModel is cleared.
 */
package app.viewmodel;

import factory.ViewModelFactory;

import androidx.lifecycle.ViewModel;

import collection.TagStore;

public class StoreViewModel extends ViewModel {
    public static final ViewModelFactory FACTORY = new ViewModelFactory(1);
    public final TagStore store = new TagStore();

    @Override // androidx.lifecycle.ViewModel
    public final void onCleared() {
        TagStore tagStore = this.store;
        int i = tagStore.size;
        Object[] objArr = tagStore.items;
        // Nulls only the first size slots so the array drops its references to those items. Size
        // is then reset to 0, and the array's capacity is kept.
        for (int i2 = 0; i2 < i; i2++) {
            objArr[i2] = null;
        }
        tagStore.size = 0;
    }
}
