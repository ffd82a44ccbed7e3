/*
 * Checks, under Robolectric, the pieces the app needs at start, each on its own: the service
 * registry that binds IDataTracker, the tracker's site recording into BaseDT, the MMKV-backed
 * key-value store read back through a second manager, and the storage folders with the file log
 * written into them. The store test calls MMKV.initialize itself before any manager is made.
 */
package me.vd.lib.log

import com.tencent.mmkv.MMKV
import me.dt.libbase.mmkv.MmkvManager
import me.godap.lib.storage.StorageManager
import me.vd.lib.base.Marker
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.api.model.BaseDT
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.util.get
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartPartsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun registryGivesOneBoundInstanceAndNullWithoutBinding() {
        val tracker = ServiceLoader.load(IDataTracker::class.java)
        // ServiceLoader, ServiceLocator.getService and the get extension must all hand back this
        // one DTUtil instance, not separate ones.
        assertTrue(tracker is DTUtil)
        assertSame(tracker, ServiceLocator.getService(IDataTracker::class.java))
        assertSame(tracker, IDataTracker::class.java.get())
        // A type with no binding comes back as null from findService.
        assertNull(ServiceLocator.findService(Marker::class.java))
    }

    @Test
    fun videoEventFromAPageWithASpaceInItsAddressRecordsTheSite() {
        val base = BaseDT()
        // The tracker writes into the BaseDT passed here, so the recorded site can be read back
        // from it.
        DTUtil.initBaseData(base)
        ServiceLoader.load(IDataTracker::class.java)!!
            .onDTEvent("video_found", "https://v.example/a.mp4", "https://www.example.com/a b", null, null)
        assertEquals("www.example.com", base.websiteType)
    }

    @Test
    fun keyValueStoreKeepsValuesForANewManager() {
        MMKV.initialize(app)
        // The constructor is made accessible by reflection to build a second manager; a value read
        // through it has to come from the store, not from the first manager's memory.
        val newManager = { MmkvManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance() }
        val manager = newManager()
        manager.put("KEY_OPEN_TIME", 3)
        manager.put("KEY_APPFLYER_INFO", JSONObject().put("af_status", "Organic"))
        // After null is put for KEY_HOST, no value is read back, so the default none is returned
        // below.
        manager.put("KEY_HOST", null)

        val fresh = newManager()
        assertEquals(3, fresh.getInt("KEY_OPEN_TIME"))
        assertEquals("Organic", JSONObject(fresh.getString("KEY_APPFLYER_INFO", "{}")).getString("af_status"))
        assertEquals("none", fresh.getString("KEY_HOST", "none"))
        assertEquals(7L, fresh.getLong("", 7L))
    }

    @Test
    fun storageCreatesItsFoldersAndLogWritesThere() {
        val storage = StorageManager.init(app)
        assertTrue(File(storage.logDir).isDirectory && File(storage.downloadDir).isDirectory)
        // downloadDir ends in a slash, so file names can be appended to it directly.
        assertTrue(storage.downloadDir.endsWith("/"))

        // Built before the two calls below so they land under logDir plus log/, in a file whose
        // name starts with AppLog.
        GLog.Builder().logPath(storage.logDir + "log/").filePrefix("AppLog").debug(false).build()
        GLog.w("HookWebview", "context is null")
        GLog.e("failed", IllegalStateException("boom"))
        val files = File(storage.logDir + "log/").listFiles()!!
        // single requires exactly one AppLog file in the folder.
        val text = files.single { it.name.startsWith("AppLog") }.readText()
        assertTrue(text.contains("W/HookWebview: context is null"))
        // GLog.e with a message and a throwable logs under the tag GLog and includes the
        // throwable's message.
        assertTrue(text.contains("E/GLog: failed") && text.contains("boom"))
    }
}
