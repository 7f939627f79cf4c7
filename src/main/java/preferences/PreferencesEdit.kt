package preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Fonction d'extension pour simplifier les mises à jour de preferences
 */
suspend fun DataStore<Preferences>.edit(transform: suspend (MutablePreferences) -> Unit): Preferences {
    // updateData applies edits one at a time to the latest data; if transform throws, nothing is
    // written.
    return this.updateData { preferences ->
        preferences.toMutablePreferences().apply { transform(this) }
    }
}
