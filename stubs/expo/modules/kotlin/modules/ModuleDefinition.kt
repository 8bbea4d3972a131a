// Stand-in for Expo's module runtime: the ModuleDefinition { } builder and what it records.
package expo.modules.kotlin.modules

import android.content.Intent

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

/** What a module defined: the host calls its functions by name and hands it new Intents. */
class ModuleDefinitionData(
    val name: String?,
    private val functions: Map<String, (List<Any?>) -> Any?>,
    private val newIntentHandler: ((Intent) -> Unit)?,
) {
    /** Calls function [name]; a missing trailing argument is passed as null. */
    fun call(name: String, args: List<Any?> = emptyList()): Any? =
        (functions[name] ?: throw IllegalArgumentException("no function '$name' in module ${this.name}"))(args)

    fun onNewIntent(intent: Intent) {
        newIntentHandler?.invoke(intent)
    }
}

class ModuleDefinitionBuilder {
    private var name: String? = null
    private var newIntentHandler: ((Intent) -> Unit)? = null
    @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    fun Name(name: String) {
        this.name = name
    }

    /** Declares the module's events; this stand-in passes every sent event to the host unchecked. */
    @Suppress("UNUSED_PARAMETER")
    fun Events(vararg names: String) {}

    fun OnNewIntent(body: (Intent) -> Unit) {
        newIntentHandler = body
    }

    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) {
        functions[name] = { args -> body(args.getOrNull(0) as P0) }
    }

    inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) {
        functions[name] = { args -> body(args.getOrNull(0) as P0, args.getOrNull(1) as P1) }
    }

    inline fun <reified P0, reified P1, reified P2, reified P3, R> Function(
        name: String,
        crossinline body: (P0, P1, P2, P3) -> R,
    ) {
        functions[name] = { args ->
            body(args.getOrNull(0) as P0, args.getOrNull(1) as P1, args.getOrNull(2) as P2, args.getOrNull(3) as P3)
        }
    }

    fun build() = ModuleDefinitionData(name, functions.toMap(), newIntentHandler)
}
