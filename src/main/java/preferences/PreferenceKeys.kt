package preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.byteArrayPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

/**
 * Définition des clés typées pour DataStore
 */
object PreferenceKeys {
    
    /**
     * Crée une clé boolean avec le nom spécifié
     */
    fun booleanKey(name: String): Preferences.Key<Boolean> {
        // Keys are matched by name alone, so one name must keep one value type everywhere; reading
        // an entry through a key of a different type fails with a cast error.
        return booleanPreferencesKey(name)
    }
    
    /**
     * Crée une clé byte array avec le nom spécifié
     */
    fun bytesKey(name: String): Preferences.Key<ByteArray> {
        return byteArrayPreferencesKey(name)
    }
    
    /**
     * Crée une clé double avec le nom spécifié
     */
    fun doubleKey(name: String): Preferences.Key<Double> {
        return doublePreferencesKey(name)
    }
    
    /**
     * Crée une clé float avec le nom spécifié
     */
    fun floatKey(name: String): Preferences.Key<Float> {
        return floatPreferencesKey(name)
    }
    
    /**
     * Crée une clé int avec le nom spécifié
     */
    fun intKey(name: String): Preferences.Key<Int> {
        return intPreferencesKey(name)
    }
    
    /**
     * Crée une clé long avec le nom spécifié
     */
    fun longKey(name: String): Preferences.Key<Long> {
        return longPreferencesKey(name)
    }
    
    /**
     * Crée une clé string avec le nom spécifié
     */
    fun stringKey(name: String): Preferences.Key<String> {
        return stringPreferencesKey(name)
    }
    
    /**
     * Crée une clé string set avec le nom spécifié
     */
    fun stringSetKey(name: String): Preferences.Key<Set<String>> {
        return stringSetPreferencesKey(name)
    }
}
