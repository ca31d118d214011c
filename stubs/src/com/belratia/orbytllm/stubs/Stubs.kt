package com.belratia.orbytllm.stubs

/**
 * STAND-IN facade that tests and RunApp call: `Stubs.start()` before the first use of an API
 * object, then `reset()` and `control(...)` to read or steer the stand-in backends' state.
 *
 * Robolectric loads test classes anew in each sandbox, so this loads [StubBackend] through JUnit's
 * class loader (outside every sandbox, the same in each): one server serves the whole JVM.
 */
object Stubs {
    /** the key the stand-in accepts for moderation, support and code */
    const val KEY = StubBackend.DEFAULT_KEY

    private val backend: Class<*> by lazy {
        Class.forName(StubBackend::class.java.name, true, org.junit.Test::class.java.classLoader)
    }

    private fun call(name: String, vararg args: Any?): Any? = try {
        backend.methods.single { it.name == name }.invoke(null, *args)
    } catch (e: java.lang.reflect.InvocationTargetException) {
        throw e.targetException
    }

    /** Starts the server if this JVM has none yet (idempotent); returns its port (443). */
    fun start(): Int = call("start") as Int
    fun reset() { call("reset") }
    /** Runs a control command such as "chat.feedback" or "key"; see each Area's control(). */
    fun control(cmd: String, arg: String? = null): String? = call("control", cmd, arg) as String?
    @Suppress("UNCHECKED_CAST")
    fun requests(): List<String> = call("requests") as List<String>
}
