package logging

import org.junit.Assert.assertEquals
import org.junit.Test

class LoggerTest {
    @Test fun handsEachCallToDelegate() {
        val calls = mutableListOf<String>()
        val field = Logger::class.java.getDeclaredField("delegate").apply { isAccessible = true }
        field.set(null, object : LogDelegate {
            override fun setPrefix(prefix: String) { calls += prefix }
            override fun debug(tag: String, message: String) { calls += "d$tag$message" }
            override fun error(tag: String, message: String) { calls += "e$tag$message" }
            override fun info(tag: String, message: String) { calls += "i$tag$message" }
        })
        Logger.setPrefix("P")
        Logger.debug("T", "a")
        Logger.error("T", "b")
        Logger.info("T", "c")
        Logger.debugWithException("T", Exception("x"))
        Logger.errorWithException("T", Exception())
        field.set(null, NoOpLogger())
        assertEquals(listOf("P", "dTa", "eTb", "iTc", "dTx", "eTUnknown Exception"), calls)
    }
}
