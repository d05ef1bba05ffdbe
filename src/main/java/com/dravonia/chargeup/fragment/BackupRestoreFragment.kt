/*
 * Backs up, restores or merges the app's chargeup.db SQLite database from a small dialog. Backup
 * encrypts the database into a file in the backup directory. Restore and merge first decrypt a
 * chosen backup into the cache directory. Restore then copies the decrypted file over the live
 * database. Merge opens the decrypted file and runs importEvents before importRecords, because
 * records get their event ids remapped through eventIdMap, which importEvents fills. Results go to
 * resultListener as one of the companion codes; on restore or merge with no listener set, a toast
 * is shown and the process is killed.
 */
package com.dravonia.chargeup.fragment

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import com.dravonia.utils.permission.PermissionHelper
import com.dravonia.chargeup.App
import com.dravonia.chargeup.R
import com.dravonia.chargeup.common.prefs.AesUtils
import com.dravonia.chargeup.data.ChargeUpRecord
import com.dravonia.chargeup.data.ChargeUpRecordDao
import com.dravonia.chargeup.data.EventRecord
import com.dravonia.chargeup.data.EventRecordDao
import com.dravonia.chargeup.data.GreenDaoManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat

/**
 * Dialog fragment whose host may set resultListener to receive outcome codes and closeListener to
 * learn when the fragment is destroyed.
 */
class BackupRestoreFragment : DialogFragment() {
    /**
     * When null, backup results are dropped, and a successful restore or merge shows a toast and
     * kills the process instead.
     */
    var resultListener : BackupResultListener? = null
    var closeListener : CloseListener? = null

    // maps event ids of the imported database to the ids of the newly inserted events
    private val eventIdMap = HashMap<Long,Long>()

    /**
     * Copies every EVENT_RECORD row of the opened backup into the current database through the
     * greenDAO event DAO, which assigns fresh ids. The map is cleared first so ids from an earlier
     * merge cannot leak into this one.
     */
    private fun importEvents(database: SQLiteDatabase) {
        eventIdMap.clear()
        val result = database.rawQuery("select * from EVENT_RECORD", null)
        // A null cursor skips the import silently, leaving the map empty.
        if (result != null) {
            while (result.moveToNext()){
                val eventRecord = EventRecord().apply {
                    startTime = result.getLong(result.getColumnIndex(EventRecordDao.Properties.startTime.columnName))
                    endTime = result.getLong(result.getColumnIndex(EventRecordDao.Properties.endTime.columnName))
                    expectSpent = result.getFloat(result.getColumnIndex(EventRecordDao.Properties.expectSpent.columnName))
                    title = result.getString(result.getColumnIndex(EventRecordDao.Properties.title.columnName))
                    note = result.getString(result.getColumnIndex(EventRecordDao.Properties.note.columnName))
                }
                // Key is the row's id inside the backup, value is the id returned by insert; for
                // example, backup event 5 stored as row 12 gives eventIdMap[5] = 12.
                eventIdMap[result.getLong(result.getColumnIndex(EventRecordDao.Properties.id.columnName))] = GreenDaoManager.getInstance().daoSession.eventRecordDao.insert(eventRecord)
            }
            result.close()
        }
    }

    /**
     * Reads every CHARGE_UP_RECORD row into a list and inserts them all in one transaction.
     * Depends on importEvents having run on the same database first.
     */
    private fun importRecords(database: SQLiteDatabase) {
        val result = database.rawQuery("select * from CHARGE_UP_RECORD", null)
        if (result != null) {
            val recordList = ArrayList<ChargeUpRecord>()
            while (result.moveToNext()){
                val record = ChargeUpRecord().apply {
                    // Translates the backup's event id to the newly inserted id; an old id with no
                    // entry in the map yields null.
                    eventId = eventIdMap[result.getLong(result.getColumnIndex(ChargeUpRecordDao.Properties.eventId.columnName))]
                    dateTime = result.getLong(result.getColumnIndex(ChargeUpRecordDao.Properties.dateTime.columnName))
                    // The isNull check keeps a NULL column as null instead of reading it as a
                    // number; incomeType below does the same.
                    spentType = result.getColumnIndex(ChargeUpRecordDao.Properties.spentType.columnName).let { if (result.isNull(it)) null else result.getInt(it) }
                    incomeType = result.getColumnIndex(ChargeUpRecordDao.Properties.incomeType.columnName).let { if (result.isNull(it)) null else result.getInt(it) }
                    money = result.getFloat(result.getColumnIndex(ChargeUpRecordDao.Properties.money.columnName))
                    note = result.getString(result.getColumnIndex(ChargeUpRecordDao.Properties.note.columnName))
                }
                recordList.add(record)
            }
            result.close()
            // The insert happens only after the cursor is closed, as a single batch for all
            // collected records.
            GreenDaoManager.getInstance().daoSession.chargeUpRecordDao.insertInTx(recordList)
        }
    }

    /**
     * onSuccess receives codeBackup, codeRestore or codeInsert; onFailure receives codeBackup when
     * encryption fails or codeFailed when there are no backups to choose from.
     */
    interface BackupResultListener{
        fun onSuccess(code : Int)
        fun onFailure(code : Int)
    }

    interface CloseListener{
        fun onClosed(fragment : DialogFragment)
    }

    /**
     * With replace true the chosen backup overwrites the database file; with false its rows are
     * added to the current data.
     */
    private fun showBackupChooser(replace : Boolean){
        val path = App.AppConfig.backupPath
        val dir = File(path)
        // listFiles gives null for a missing directory, so both a missing and an empty directory
        // take the failure branch.
        if (dir.listFiles() != null && dir.listFiles().isNotEmpty()) {
            val files = File(path).listFiles()
            // Sorting by path puts the timestamp-named backups in time order, oldest first.
            files.sort()
            val names = files.map { i -> i.name }.toTypedArray()
            val selectDialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar)
                    .setCancelable(true)
                    .setSingleChoiceItems(names, 0) { dialog, i ->
                        val file = files[i]
                        // Decrypts with the app key into the cache directory; an empty or null
                        // result is treated as a failed decryption.
                        val restoreFileName = AesUtils.decryptFile(file, App.self().cacheDir.absolutePath, App.AppConfig.appKey)
                        if (!TextUtils.isEmpty(restoreFileName)) {
                            if (replace) {
                                // replace the current database with the restored one
                                val dbFile = File("${App.self().applicationInfo.dataDir}/databases/chargeup.db")
                                // The old file is deleted before the copy, and reload is called
                                // only once the new file is in place.
                                dbFile.delete()
                                copyFile(File(restoreFileName), dbFile)
                                GreenDaoManager.getInstance().reload()
                                if (resultListener != null) {
                                    resultListener!!.onSuccess(codeRestore)
                                }else{
                                    Toast.makeText(App.self(),"COVER SUCCESS, RESTART",Toast.LENGTH_SHORT).show()
                                    // Ending the process makes the next launch open the replaced
                                    // database, as the toast tells the user.
                                    Process.killProcess(Process.myPid())
                                }
                            } else {
                                // add the restored records to the current database
                                val db = SQLiteDatabase.openDatabase(restoreFileName,null,SQLiteDatabase.OPEN_READWRITE)
                                importEvents(db)
                                importRecords(db)
                                db.close()
                                if (resultListener != null) {
                                    resultListener!!.onSuccess(codeInsert)
                                }else{
                                    Toast.makeText(App.self(),"INSERT SUCCESS, RESTART",Toast.LENGTH_SHORT).show()
                                    Process.killProcess(Process.myPid())
                                }
                            }
                            // The decrypted temporary file is removed after either branch, and
                            // only then is the chooser dismissed.
                            File(restoreFileName).delete()
                            dialog.dismiss()
                        }else{
                            Toast.makeText(App.self(),R.string.z,Toast.LENGTH_SHORT).show()
                        }
                    }
                    .create()
            selectDialog.show()
            // Attributes are changed after show: the window is centred and its height is a third
            // of the configured screen height.
            val attr = selectDialog.window.attributes
            attr.gravity = Gravity.CENTER
            attr.height = App.AppConfig.screenHeight / 3
            selectDialog.window.attributes = attr
        }else{
            if (resultListener != null) {
                resultListener!!.onFailure(codeFailed)
            }else{
                Toast.makeText(context,R.string.aw,Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Checks both external storage permissions through PermissionHelper with request code 11.
     * Every button acts only when this returns true.
     */
    fun requestStoragePermission(): Boolean {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        return PermissionHelper.checkPermissions(activity, permissions, R.string.b4, 11)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.aj, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.e6)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<LinearLayout>(R.id.da).scheduleLayoutAnimation()
        dialog.setCanceledOnTouchOutside(true)
        val progress = ProgressDialog(context)
        view.findViewById<View>(R.id.db)
                .setOnClickListener({
                    if (requestStoragePermission()) {
                        progress.show()
                        // Disabling the button blocks a second tap while the backup is running.
                        it.isEnabled = false
                        // The file is named after the current local time in the yyyy-MM-dd
                        // HH:mm:ss pattern, so name order matches time order in the chooser.
                        val backupResult = AesUtils.encryptFile(
                                File("${activity.applicationInfo.dataDir}/databases/chargeup.db"),
                                File(App.AppConfig.backupPath, SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis())),
                                App.AppConfig.appKey)
                        if (backupResult) {
                            if (resultListener != null) {
                                resultListener!!.onSuccess(codeBackup)
                            }
                        } else {
                            if (resultListener != null) {
                                resultListener!!.onFailure(codeBackup)
                            }
                        }
                        progress.dismiss()
                        dismiss()
                    }
                })
        view.findViewById<View>(R.id.dc)
                .setOnClickListener({
                    // Restore path; the button below uses the same steps with replace false to
                    // merge.
                    if (requestStoragePermission()) {
                        progress.show()
                        showBackupChooser(true)
                        progress.dismiss()
                        dismiss()
                    }
                })

        view.findViewById<View>(R.id.aa)
                .setOnClickListener({
                    if (requestStoragePermission()) {
                        progress.show()
                        showBackupChooser(false)
                        progress.dismiss()
                        dismiss()
                    }
                })
        // From API 23, permissions are requested at runtime, so they are asked for as soon as the
        // view exists rather than on the first tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            requestStoragePermission()
        }
    }



    /**
     * Recreates dest, then streams src into it in 1 KB chunks; a 2500-byte file is written as
     * 1024, 1024 and 452 bytes. use closes both streams even if a read or write throws.
     */
    fun copyFile(src : File, dest : File) {
        if (!dest.exists()) dest.createNewFile() else {
            dest.delete()
            dest.createNewFile()
        }
        FileInputStream(src).use { fis ->
            FileOutputStream(dest).use { fos ->
                val buffer = ByteArray(1024)
                var length = 0
                // also stores the count before it is compared, and read returns -1 only at end of
                // file.
                while ((fis.read(buffer).also { length = it }) != -1) {
                    fos.write(buffer, 0, length)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The close callback fires on destroy, so the host is told however the dialog went away.
        closeListener?.onClosed(this)
    }

    companion object {
        /**
         * Outcome codes handed to BackupResultListener.
         */
        val codeBackup = 1
        val codeRestore = 2
        val codeInsert = 3
        val codeFailed = 4
    }
}
