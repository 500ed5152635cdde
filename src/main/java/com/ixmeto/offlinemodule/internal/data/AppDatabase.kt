/*
 * One SQLite helper owns two tables and hands out one DAO for each. Every row stores the whole
 * manifest as Gson JSON alongside key columns used for lookups, and query turns column 0 of each
 * row back into an object. The app-manifest DAO keeps a LiveData list that it refreshes after
 * every insert. The module DAO has no live list, so its callers query again themselves.
 */
package com.ixmeto.offlinemodule.internal.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest

/**
 * The module's SQLite database. Each row keeps its manifest as JSON beside the columns queried;
 * lists come newest first, and an insert replaces the row with the same key.
 */
internal class AppDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "offline_module.db", null, 1) {

    /**
     * Both DAOs are built with the helper and use its connections.
     */
    private val appManifestDao = AppManifestDao(this)
    private val mppManifestDao = MppManifestDao(this)

    fun appManifestDao() = appManifestDao

    fun mppManifestDao() = mppManifestDao

    override fun onCreate(db: SQLiteDatabase) {
        // version is the key, so inserting a manifest with an existing version replaces that row.
        db.execSQL("CREATE TABLE app_manifest (version TEXT PRIMARY KEY, json TEXT NOT NULL)")
        // The key is module, env and md5, not version. Two packages of the same version with
        // different md5 values are therefore kept as separate rows.
        db.execSQL(
            "CREATE TABLE mpp_manifest (module_id TEXT NOT NULL, env TEXT NOT NULL, version TEXT NOT NULL," +
                " md5 TEXT NOT NULL, built_in INTEGER NOT NULL, json TEXT NOT NULL, PRIMARY KEY (module_id, env, md5))"
        )
    }

    /**
     * Schema version 1 has nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Reads column 0 of each row as JSON of the given type. generateSequence stops at the first
     * null, which comes when moveToNext returns false. toList draws all rows before use closes the
     * cursor.
     */
    fun <T> query(type: Class<T>, sql: String, vararg args: String?): List<T> =
        readableDatabase.rawQuery(sql, args).use { cursor ->
            generateSequence { if (cursor.moveToNext()) gson.fromJson(cursor.getString(0), type) else null }.toList()
        }

    companion object {
        /**
         * The single Gson used to write and read every JSON column.
         */
        val gson = Gson()
        /**
         * Built on first access from the module's application context, so one helper serves the
         * whole process.
         */
        val instance by lazy { AppDatabase(applicationContext) }
    }
}

internal class AppManifestDao(private val db: AppDatabase) {
    /**
     * Filled by a query on first access.
     */
    private val live by lazy { MutableLiveData(queryAll()) }

    /**
     * rowid DESC puts the newest rows first. INSERT OR REPLACE deletes and re-inserts, so a
     * replaced row gets a new rowid and moves to the top.
     */
    fun queryAll(): List<AppManifest> =
        db.query(AppManifest::class.java, "SELECT json FROM app_manifest ORDER BY rowid DESC")

    fun queryAllLive(): LiveData<List<AppManifest>> = live

    fun insert(manifest: AppManifest) {
        db.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO app_manifest (version, json) VALUES (?, ?)",
            arrayOf(manifest.version, AppDatabase.gson.toJson(manifest))
        )
        // postValue can be called from a background thread. The whole table is queried again
        // rather than patching the current list.
        live.postValue(queryAll())
    }
}

internal class MppManifestDao(private val db: AppDatabase) {
    /**
     * where is pasted into the SQL text, so only the fixed clauses below are passed here; values
     * are bound as ? arguments.
     */
    private fun select(where: String, vararg args: String?) =
        db.query(MppManifest::class.java, "SELECT json FROM mpp_manifest WHERE $where ORDER BY rowid DESC", *args)

    fun getSpecifiedModule(moduleId: String, env: String) = select("module_id = ? AND env = ?", moduleId, env)

    /**
     * A null version binds NULL, and version = NULL never matches, so the result is an empty list.
     */
    fun getSpecifiedModuleByVersion(moduleId: String, env: String, version: String?) =
        select("module_id = ? AND env = ? AND version = ?", moduleId, env, version)

    fun getSpecifiedModuleByMd5(moduleId: String, env: String, md5: String) =
        select("module_id = ? AND env = ? AND md5 = ?", moduleId, env, md5)

    /**
     * Deletes only rows flagged as built in, leaving downloaded packages in place.
     */
    fun deleteBuiltInModule() {
        db.writableDatabase.execSQL("DELETE FROM mpp_manifest WHERE built_in = 1")
    }

    fun insert(manifest: MppManifest) {
        db.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO mpp_manifest (module_id, env, version, md5, built_in, json) VALUES (?, ?, ?, ?, ?, ?)",
            arrayOf(manifest.moduleId, manifest.env, manifest.version, manifest.md5, if (manifest.builtIn) 1 else 0, AppDatabase.gson.toJson(manifest))
        )
    }

    /**
     * Each insert is its own statement with no shared transaction, so a failure partway leaves the
     * earlier rows saved.
     */
    fun insert(manifests: List<MppManifest>) = manifests.forEach { insert(it) }
}
