/*
 * Checks that a StoreViewModel made through FACTORY for a bare ViewModelStoreOwner empties its
 * store when the owner's ViewModelStore is cleared: size drops from 2 to 0, and all three slots of
 * items become null.
 */
package app.viewmodel

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class StoreViewModelTest {
    @Test
    fun clearingTheOwnersStoreEmptiesTheModelsStore() {
        val owner = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }
        val model = ViewModelProvider(owner, StoreViewModel.FACTORY)[StoreViewModel::class.java]
        model.store.items = arrayOf("a", "b", null)
        model.store.size = 2
        owner.viewModelStore.clear()
        assertEquals(0, model.store.size)
        assertArrayEquals(arrayOfNulls(3), model.store.items)
    }
}
