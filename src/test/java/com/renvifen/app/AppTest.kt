package com.renvifen.app

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.renvifen.app.data.QuoteDatabase
import com.renvifen.app.data.QuoteRepository
import com.renvifen.app.data.widgetDataStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests: the app under Robolectric, a Compose screen read and driven through its
 * semantics (the Compose test library is not served), and the singletons that Robolectric would
 * otherwise carry from one test into the next cleared after each.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Runs the main looper in small steps until [done] holds, while other threads finish their work;
     * some of it (a snackbar's timeout) waits in real time.
     */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** The screen's semantics nodes in drawing order; none before its content is set. */
    fun Activity.nodes(): List<SemanticsNode> {
        val root = window.decorView.composeRoot() ?: return emptyList()
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        return all
    }

    fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun Activity.texts() = nodes().flatMap { it.texts() }

    /** Clicks the first clickable element that shows [label]. */
    fun Activity.click(label: String) {
        nodes().first { label in it.texts() && SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.composeRoot(): ViewRootForTest? =
        this as? ViewRootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.composeRoot() }

    /** Android creates the manifest's content providers as the app starts; Robolectric leaves that to the test. */
    @Before
    fun startProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    @After
    fun resetSingletons() {
        runBlocking { app.widgetDataStore.edit { it.clear() } }
        for ((owner, name) in listOf(
            QuoteDatabase::class.java to "INSTANCE",
            QuoteRepository::class.java to "INSTANCE",
            WorkManagerImpl::class.java to "sDelegatedInstance",
            WorkManagerImpl::class.java to "sDefaultInstance",
            ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
            AppInitializer::class.java to "sInstance",
        )) {
            val field = owner.getDeclaredField(name).apply { isAccessible = true }
            (field.get(null) as? QuoteDatabase)?.close()
            field.set(null, null)
        }
    }
}
