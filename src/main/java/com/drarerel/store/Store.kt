package com.drarerel.store

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// General preferences DataStore
val Context.ds by preferencesDataStore(name = "drarerel")
